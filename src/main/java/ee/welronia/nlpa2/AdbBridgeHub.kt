/*
 * Keeps at most one registered helper binder for the process and lets a helper register only with
 * a short-lived random nonce. openWindow sets the nonce and deadline, currentNonce drops it once
 * the deadline passes, and register consumes it, links a death recipient and notifies the
 * listener. disconnect and the death callback both clear binder and recipient through
 * clearBinderLocked. All state except listener is read and written under the object's monitor.
 */
package ee.welronia.nlpa2

import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import java.security.SecureRandom

/**
 * Process-wide holder for the one possible connection to the local adb helper.
 *
 * A helper may only register while a connect window is open and it presents
 * that window's nonce.
 */
object AdbBridgeHub {

    const val PROTOCOL_VERSION = 1
    const val SHELL_UID = 2000

    interface Listener {
        fun onBridgeConnected()
        fun onBridgeDisconnected()
    }

    @Volatile
    var listener: Listener? = null

    private val random = SecureRandom()
    private var windowNonce: String? = null
    private var windowExpiresAt = 0L

    private var binder: IBinder? = null
    private var deathRecipient: IBinder.DeathRecipient? = null

    @Synchronized
    fun openWindow(timeoutMs: Long): String {
        // Each of the 24 random bytes becomes two lowercase hex digits, giving a 48-character
        // nonce. A byte of -1 prints as ff because %02x formats a Byte as unsigned.
        val raw = ByteArray(24)
        random.nextBytes(raw)
        val nonce = raw.joinToString("") { "%02x".format(it) }
        // Opening again replaces any earlier nonce, so only the newest one can register.
        windowNonce = nonce
        windowExpiresAt = SystemClock.elapsedRealtime() + timeoutMs
        Log.i(TAG, "connection window open for ${timeoutMs}ms")
        return nonce
    }

    @Synchronized
    fun closeWindow() {
        windowNonce = null
        windowExpiresAt = 0L
    }

    @Synchronized
    fun currentNonce(): String? {
        // Expiry is checked only on read. For a window opened at elapsed 1000 with timeout 120000,
        // a read at 121000 still returns the nonce and a read at 121001 clears it.
        if (windowNonce != null && SystemClock.elapsedRealtime() > windowExpiresAt) {
            Log.i(TAG, "connection window expired")
            windowNonce = null
        }
        return windowNonce
    }

    /** Accept a helper binder only if the caller holds the open window's nonce. */
    @Synchronized
    fun register(nonce: String, candidate: IBinder): Boolean {
        val expected = currentNonce()
        if (expected == null || nonce != expected) {
            Log.w(TAG, "register refused: no matching open window")
            return false
        }
        // Any earlier helper is unlinked and dropped before the new one is linked, and no
        // disconnect callback fires for it.
        clearBinderLocked()
        val recipient = IBinder.DeathRecipient { onDeath(candidate) }
        try {
            candidate.linkToDeath(recipient, 0)
        } catch (t: Throwable) {
            Log.w(TAG, "helper was already gone", t)
            // The old binder is already cleared here, but the window stays open, so the same nonce
            // can be tried again.
            return false
        }
        binder = candidate
        deathRecipient = recipient
        // A nonce works once: a successful register closes the window.
        windowNonce = null
        windowExpiresAt = 0L
        Log.i(TAG, "helper registered")
        listener?.onBridgeConnected()
        return true
    }

    @Synchronized
    fun bridge(): IBinder? = binder

    @Synchronized
    fun isConnected(): Boolean = binder?.isBinderAlive == true

    @Synchronized
    fun disconnect() {
        val hadBinder = binder != null
        clearBinderLocked()
        if (hadBinder) listener?.onBridgeDisconnected()
    }

    private fun onDeath(dead: IBinder) {
        synchronized(this) {
            // The identity check ignores late death notices from a helper that was replaced or
            // disconnected.
            if (binder !== dead) return
            clearBinderLocked()
        }
        Log.i(TAG, "helper process ended")
        listener?.onBridgeDisconnected()
    }

    private fun clearBinderLocked() {
        val b = binder
        val r = deathRecipient
        // Unlink failures are swallowed so the fields are reset in every case.
        if (b != null && r != null) {
            try {
                b.unlinkToDeath(r, 0)
            } catch (_: Throwable) {
            }
        }
        binder = null
        deathRecipient = null
    }

    private const val TAG = "AdbBridgeHub"
}
