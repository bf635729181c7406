package ee.welronia.nlpa2

/**
 * What an [OmapiSafetyStore] holds: nothing (kind null), an armed record with the boot identity
 * and time it was armed at, or a poison record with its poison info.
 */
internal data class PersistedOmapiSafetyState(
    val kind: PersistedOmapiSafetyKind?,
    val bootIdentity: OmapiBootIdentity? = null,
    val recordedAtEpochMillis: Long = 0L,
    val poison: OmapiPoisonInfo? = null,
)
