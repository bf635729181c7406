package ee.welronia.nlpa2

/**
 * Physical-boot identity. Identical or unavailable identities mean "cannot prove reboot".
 */
data class OmapiBootIdentity(
    val bootCount: Long?,
    val kernelBootId: String?,
) {
    /**
     * Either marker alone makes it usable.
     */
    val isUsable: Boolean
        get() = bootCount != null || kernelBootId != null

    /** Both identities carry at least one marker of the same kind. */
    fun isComparableWith(previous: OmapiBootIdentity?): Boolean =
        previous != null && (
            (bootCount != null && previous.bootCount != null) ||
                (kernelBootId != null && previous.kernelBootId != null)
            )

    /**
     * Fail closed: true only when at least one marker is comparable and every comparable marker
     * differs.
     */
    fun definitelyChangedSince(previous: OmapiBootIdentity?): Boolean {
        previous ?: return false
        val observations = buildList {
            // With boot counts 5 and 6 but the same kernel id, the list is [true, false], giving
            // false.
            if (bootCount != null && previous.bootCount != null) add(bootCount != previous.bootCount)
            if (kernelBootId != null && previous.kernelBootId != null) {
                add(kernelBootId != previous.kernelBootId)
            }
        }
        // An empty list means nothing was comparable, so this gives false.
        return observations.isNotEmpty() && observations.all { it }
    }
}
