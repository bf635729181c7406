/*
 * Supplies the current physical-boot identity through a single-method, lambda-implementable
 * interface.
 */
package ee.welronia.nlpa2

fun interface OmapiBootIdentityProvider {
    fun currentBootIdentity(): OmapiBootIdentity
}
