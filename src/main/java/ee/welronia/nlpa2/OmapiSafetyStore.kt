/*
 * Persists armed and poisoned safety state; each save or clear reports success as a Boolean.
 */
package ee.welronia.nlpa2

internal interface OmapiSafetyStore {
    val processScopeKey: Any?
        get() = null

    fun load(): PersistedOmapiSafetyState
    fun saveArmed(bootIdentity: OmapiBootIdentity, recordedAtEpochMillis: Long): Boolean
    fun savePoison(poison: PersistedOmapiSafetyState): Boolean
    fun clear(): Boolean
}
