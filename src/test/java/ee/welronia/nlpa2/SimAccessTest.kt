/*
 * Runs the bridge end to end under Robolectric: FlutterHost sends the method calls Dart would, and
 * each answer is read as a map. Each test starts by dropping the bridge, inserting Example's
 * cards, attaching the plugin, beginning a connection, starting the shell helper and idling until
 * AdbBridgeHub is connected, and the plugin is detached after it. The tests then check slots,
 * channels and APDUs, error maps and Apdu.parse.
 */
package ee.welronia.nlpa2

import ee.welronia.nlpa2.example.Example
import ee.welronia.nlpa2.example.FlutterHost
import ee.welronia.nlpa2.example.startShellHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SimAccessTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flutter = FlutterHost(app)

    @Before
    fun connect() {
        AdbBridgeHub.disconnect()
        Example.insertCards(app)
        flutter.attach()
        flutter.call("beginConnect")
        startShellHelper(app.packageName)
        flutter.idleUntil { AdbBridgeHub.isConnected() }
    }

    @After
    fun detach() = flutter.detach()

    /**
     * An answer that is not a map fails the test with ClassCastException.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        flutter.call(method, mapOf(*arguments)) as Map<*, *>

    @Test
    fun simAccessRunsThroughTheShellHelper() {
        val slots = call("listSlots")["slots"] as List<*>
        assertEquals(listOf("SIM slot 1", "SIM slot 2"), slots.map { (it as Map<*, *>)["displayName"] })

        // The empty AID is skipped, and ISD-R opens on the card's lowest free channel, 1, hence
        // the id 1:1.
        val opened = call("connectLogicalChannel", "slotId" to "1", "aids" to listOf("", Example.ISD_R))
        assertEquals(true, opened["ok"])
        assertEquals("1:1", opened["connectionId"])
        assertEquals(Example.ISD_R, opened["selectedAid"])
        // This is STORE DATA as the last block (P1 91) with Lc 6, and its data BF3E 03 5C 01 5A
        // asks GetEuiccData for tag 5A; the reply BF3E 12 holds 5A 10 and the 16-byte EID.
        val eid = call("transmitLogical", "connectionId" to "1:1", "apdu" to "80E2910006BF3E035C015A")
        assertEquals("BF3E125A10${Example.EID}9000", eid["responseApdu"])
        assertEquals(true, call("closeLogicalChannel", "connectionId" to "1:1")["ok"])
        // Channel 1 is now gone on the card, which answers 6881.
        val closed = call("transmitLogical", "connectionId" to "1:1", "apdu" to "80E2910006BF3E035C015A")
        assertEquals("6881", closed["responseApdu"])
        // The card knows SELECT only for ISD-R by AID, so selecting the MF gives 6A82.
        val basic = call("transmitBasic", "slotId" to "0", "apdu" to "00A4000C023F00")
        assertEquals("6A82", basic["responseApdu"])
    }

    @Test
    fun channelOpeningFallsBackAndKeepsTheLastStatus() {
        // The card opens ISD-R only, so the first AID fails and the second is used.
        val fallback = call("connectLogicalChannel", "slotId" to "0", "aids" to listOf("A000000087", Example.ISD_R))
        assertEquals(Example.ISD_R, fallback["selectedAid"])
        val failed = call("connectLogicalChannel", "slotId" to "0", "aids" to listOf("A000000087"))
        assertEquals("CHANNEL_OPEN_FAILED", failed["errorCode"])
        assertTrue((failed["errorMessage"] as String).endsWith("(status 3)"))
        assertEquals("NO_AID", call("connectLogicalChannel", "slotId" to "0", "aids" to listOf(" ", ""))["errorCode"])
    }

    @Test
    fun failuresComeBackAsErrorMaps() {
        val missing = call("transmitBasic", "apdu" to "00A4000C023F00")
        // Comparing the values in order also fixes the key order.
        assertEquals(listOf(false, "BRIDGE_CALL_FAILED", "slotId is missing"), missing.values.toList())
        val badId = call("transmitLogical", "connectionId" to "x", "apdu" to "00A4000C023F00")
        assertEquals("IllegalArgumentException", badId["errorCode"])
        assertEquals("Bad connection id x", badId["errorMessage"])
        val noCard = call("transmitBasic", "slotId" to "5", "apdu" to "00A4000C023F00")
        assertEquals("TRANSMIT_FAILED", noCard["errorCode"])
        AdbBridgeHub.disconnect()
        assertEquals("NO_BRIDGE", call("listSlots")["errorCode"])
    }

    @Test
    fun apduParsingSplitsHeaderP3AndData() {
        val header = Apdu.parse("00 A4 04 0C")
        assertEquals(listOf(0, 0xA4, 4, 0x0C, 0, ""), listOf(header.cla, header.ins, header.p1, header.p2, header.p3, header.data))
        // The odd trailing nibble is dropped, and data comes back in lower case.
        val odd = Apdu.parse("80E2910006BF3E035C015A0")
        assertEquals(6, odd.p3)
        assertEquals("bf3e035c015a", odd.data)
        // P3 says 8 bytes though none follow, yet parse gives empty data without failing.
        assertEquals("", Apdu.parse("00A4040C08").data)
        assertThrows(IllegalArgumentException::class.java) { Apdu.parse("00A404") }
        assertThrows(NumberFormatException::class.java) { Apdu.parse("00A4ZZ0C") }
    }
}
