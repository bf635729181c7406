/*
 * Reports a cleanup outcome: success, or a required reboot with poison details.
 */
package ee.welronia.nlpa2

sealed class OmapiCleanupResult {
    data object Success : OmapiCleanupResult()

    data class RebootRequired(
        val info: OmapiPoisonInfo,
    ) : OmapiCleanupResult()
}
