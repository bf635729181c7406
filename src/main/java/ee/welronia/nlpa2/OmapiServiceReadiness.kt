/*
 * A one-shot latch released by onConnected backs awaitConnected, which rechecks the live
 * connection state.
 */
package ee.welronia.nlpa2

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Lets callers wait, with a timeout, until the service connection callback has fired.
 */
internal class OmapiServiceReadiness {
    private val connected = CountDownLatch(1)

    fun onConnected() {
        connected.countDown()
    }

    fun awaitConnected(
        isConnected: () -> Boolean,
        timeoutMillis: Long = 3_000,
    ): Boolean {
        // Skips waiting when already connected; after the latch fires isConnected is checked
        // again, so a dropped connection still gives false.
        if (isConnected()) return true
        return try {
            connected.await(timeoutMillis, TimeUnit.MILLISECONDS) && isConnected()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }
}
