/*
 * Gathers channel-open errors to decide whether failures amount only to a permission refusal.
 */
package ee.welronia.nlpa2

import java.util.NoSuchElementException

internal class OmapiOpenFailures {
    var lastError: Exception? = null
        private set

    private var refusal: SecurityException? = null
    private var otherFailure = false

    fun record(error: Exception?) {
        if (error != null) lastError = error
        when (error) {
            is SecurityException -> refusal = error
            null, is NoSuchElementException -> Unit
            else -> otherFailure = true
        }
    }

    /**
     * True when a SecurityException was recorded and every other recorded error was a
     * NoSuchElementException.
     */
    val permissionDenied: Boolean
        get() = refusal != null && !otherFailure

    fun deniedMessage(): String? = refusal?.message
}
