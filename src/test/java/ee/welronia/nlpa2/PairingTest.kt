/*
 * Tests pairing between the app and the adb shell helper, through FlutterHost and the app's
 * content provider. AdbBridgeHub is reached statically, so @Before disconnects it before
 * attaching, and each test starts with no helper registered. The tests cover the connect command
 * and window, a live connection and its events, shutdown on disconnect, the starter's exit codes,
 * and the provider's one-time nonce.
 */
package ee.welronia.nlpa2

import android.net.Uri
import android.os.Binder
import android.os.Bundle
import ee.welronia.nlpa2.example.FlutterHost
import ee.welronia.nlpa2.example.shellHelperExit
import ee.welronia.nlpa2.example.startShellHelper
import ee.welronia.nlpa2.stubs.ProcessExit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flutter = FlutterHost(app)
    private val provider = Uri.parse("content://ee.welronia.nlpa2.adbbridge")

    @Before
    fun attach() {
        AdbBridgeHub.disconnect()
        flutter.attach()
        flutter.listen()
    }

    @After
    fun detach() = flutter.detach()

    private fun connect(): Thread {
        val helper = startShellHelper(app.packageName)
        flutter.idleUntil { AdbBridgeHub.isConnected() }
        return helper
    }

    @Test
    fun pairingConnectsTheShellHelperThroughTheProvider() {
        // The command ends with the starter class and this app's package id, followed by a closing
        // quote.
        assertTrue((flutter.call("getConnectCommand") as String).endsWith("AdbBridgeStarter ee.welronia.nlpa2\""))
        // beginConnect answers with the window length in ms: the one given, or 120000 by default.
        assertEquals(60_000L, flutter.call("beginConnect", mapOf("timeoutMs" to 60_000)))
        val helper = connect()
        assertEquals(true, flutter.call("isConnected"))
        // The helper keeps running, so the binder the app holds stays alive.
        helper.join(500)
        assertTrue(helper.isAlive)
        flutter.idleUntil { flutter.events.size == 2 }
        // Listening streams the current state first, so the connection arrives as the second
        // event.
        assertEquals(listOf("disconnected", "connected"), flutter.events)
        assertEquals(120_000L, flutter.call("beginConnect"))
    }

    @Test
    fun disconnectShutsTheHelperDownAndStreamsDisconnected() {
        flutter.call("beginConnect")
        connect()
        // disconnect makes the helper exit with code 0 and streams a third event, disconnected.
        assertEquals(0, ProcessExit.read { flutter.call("disconnect") })
        assertEquals(false, flutter.call("isConnected"))
        flutter.idleUntil { flutter.events.last() == "disconnected" && flutter.events.size == 3 }
    }

    @Test
    fun starterExitCodesNameWhatWentWrong() {
        // The exit codes are 1 with no package argument, 3 when no provider answers, 4 when the
        // window was cancelled, and 6 when the caller's uid is not the shell's.
        assertEquals(1, shellHelperExit())
        // No provider answers for another package: a null reply fails the version check.
        assertEquals(3, shellHelperExit("com.example.not.installed"))
        flutter.call("beginConnect")
        flutter.call("cancelConnect")
        assertEquals(4, shellHelperExit(app.packageName))
        flutter.call("beginConnect")
        assertEquals(6, shellHelperExit(app.packageName, uid = 10_001))
        assertFalse(AdbBridgeHub.isConnected())
    }

    @Test
    fun windowHandsOutOneNonceUntilItExpiresOrRegisters() {
        val resolver = app.contentResolver
        fun acquire() = resolver.call(provider, "acquire", null, null)!!
        fun register(nonce: String?) = resolver.call(provider, "register", null, Bundle().apply {
            putString("nonce", nonce)
            putBinder("binder", Binder())
        })!!.getBoolean("ok")

        // With no window open, acquire gives no nonce but still reports protocol 1; a 1000 ms
        // window is closed after 1001 ms of clock time.
        assertNull(acquire().getString("nonce"))
        assertEquals(1, acquire().getInt("protocol"))
        flutter.call("beginConnect", mapOf("timeoutMs" to 1_000))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_001))
        assertNull(acquire().getString("nonce"))

        // A second openWindow replaces the first one, and its nonce is 48 characters long.
        val first = AdbBridgeHub.openWindow(1_000)
        val second = AdbBridgeHub.openWindow(1_000)
        assertEquals(48, second.length)
        ShadowBinder.setCallingUid(AdbBridgeHub.SHELL_UID)
        // Only the current nonce registers, and only once.
        assertFalse(register(first))
        assertTrue(register(second))
        assertFalse(register(second))

        AdbBridgeHub.openWindow(1_000)
        val nonce = acquire().getString("nonce")
        // A wrong uid and a null nonce are refused without using up the nonce, which still
        // registers afterwards.
        ShadowBinder.setCallingUid(10_001)
        assertFalse(register(nonce))
        ShadowBinder.setCallingUid(AdbBridgeHub.SHELL_UID)
        assertFalse(register(null))
        assertTrue(register(nonce))
    }
}
