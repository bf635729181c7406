/*
 * Describes a poisoned reader and whether its operation may have succeeded.
 */
package ee.welronia.nlpa2

data class OmapiPoisonInfo(
    val readerName: String?,
    val reason: String,
    val operationMayHaveSucceeded: Boolean,
    val persistenceConfirmed: Boolean = true,
)
