/*
 * Tests reading through QrtrUserService: the datagram bus, owned SE HAL channels and their
 * read-only filter, GET RESPONSE stitching of long replies, the class-byte rewrite for the owned
 * channel number, and per-slot session invalidation. Each test gets fresh simulated cards from
 * insertCards and a new service.
 */
package ee.welronia.nlpa2

import android.os.Build
import ee.welronia.nlpa2.example.Example
import ee.welronia.nlpa2.stubs.ProcessExit
import ee.welronia.nlpa2.stubs.SimCard
import ee.welronia.nlpa2.stubs.SimCard.Companion.fromHex
import ee.welronia.nlpa2.stubs.SimCard.Companion.toHex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HalReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val card: SimCard = Example.insertCards(app)
    private val service = IQrtrService.Stub.asInterface(QrtrUserService())

    @Test
    fun busCarriesDatagramsBetweenPorts() {
        service.prepare(System.getProperty("nlpa2.nativeDir"), app.packageCodePath, Build.SUPPORTED_ABIS[0])
        val a = service.openBus()
        val b = service.openBus()
        // Port b is addressed by its bus node and its port number.
        service.send(a, service.busNode(b), b, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), service.receive(b, 1_000))
        val started = System.nanoTime()
        // Nothing is waiting on a, so receive returns an empty array after its 50 ms wait; the
        // one-second bound catches a hang.
        assertEquals(0, service.receive(a, 50).size)
        assertTrue(System.nanoTime() - started < 1_000_000_000)
        service.closeBus(a)
        // destroy exits with code 0, and any bus use afterwards throws IllegalStateException.
        assertEquals(0, ProcessExit.read { service.destroy() })
        assertThrows(IllegalStateException::class.java) { service.send(b, service.busNode(b), b, byteArrayOf(1)) }
    }

    @Test
    fun eidReadsOverAnOwnedChannelOnTheSeHal() {
        service.halOpenOwned(1)
        assertEquals("3b9f968011", service.halAtr(1).toHex())
        // The reply is BF3E holding tag 5A with the 16-byte EID, followed by 9000.
        assertEquals("bf3e125a10${Example.EID.lowercase()}9000", service.halRead(1, GET_EID).toHex())
        // The read-only filter refuses a switch request even though it is well formed.
        fails("read-only") { service.halRead(1, "81E2910014".fromHex() + halSwitchRequest(ICCID, ByteArray(16), true)) }
        // A borrowed channel cannot be used on a slot that still has an owned one, and slot 3 is
        // refused.
        fails("Disconnect owned channel first") { service.halUseBorrowed(1) }
        fails("Invalid SIM slot") { service.halAtr(3) }

        Thread.sleep(3_500)
        // After a 3.5 s pause the owned channel still answers, while the same APDU sent straight
        // to the card on channel 1 gets 6881; owned traffic goes out on the number that
        // halOwnedApdu writes into the class byte.
        assertEquals("6881", card.transmit(GET_EID).toHex())
        assertEquals("bf3e125a10${Example.EID.lowercase()}9000", service.halRead(1, GET_EID).toHex())

        service.halInvalidateSessions(1)
        // After invalidation, reads ask for a reconnect, and opening and then closing the channel
        // leaves the slot in the same state.
        fails("reconnect reader") { service.halRead(1, GET_EID) }
        service.halOpenOwned(1)
        service.halCloseOwned(1)
        fails("reconnect reader") { service.halRead(1, GET_EID) }
        // Channel 2, sent straight to the card, also answers 6881 after the close.
        assertEquals("6881", card.transmit("82E2910006BF3E035C015A".fromHex()).toHex())
    }

    @Test
    fun longRepliesComeWholeThroughGetResponse() {
        // Fifteen profiles with 60-character nicknames make the profile list too long for a single
        // reply.
        repeat(15) { card.addProfile("984400000000000001%02d".format(it), false, "x".repeat(60)) }
        service.halOpenOwned(1)
        var reply = service.halRead(1, "81E2910003BF2D00".fromHex())
        var whole = ByteArray(0)
        // A reply ending in 61 xx holds 256 data bytes plus two status bytes; GET RESPONSE on
        // channel 1 asks for the rest, with Le set to xx.
        while (reply[reply.size - 2] == 0x61.toByte()) {
            assertEquals(258, reply.size)
            whole += reply.copyOf(256)
            reply = service.halRead(1, byteArrayOf(0x01, 0xC0.toByte(), 0, 0, reply.last()))
        }
        // The stitched data parses to all 17 profiles: the two from insertCards plus the fifteen
        // added here.
        assertEquals(17, halProfileStates(whole + reply).size)
        // halBeginDownload reads the 306 bytes of profile states through its own stitching.
        service.halBeginDownload(1)
    }

    @Test
    fun readFilterAdmitsOnlyReadRequestsAndGetResponse() {
        // Admitted are class 81 with INS E2, P1 91 and one BF3E element whose length matches Lc,
        // optionally followed by Le 00, and GET RESPONSE 01 C0 00 00 with Le alone. Refused are
        // class 02 or 80, P1 11, tag BF33, a byte after GET RESPONSE's Le, data longer than its
        // element, and an element length that disagrees with Lc.
        assertTrue(isAllowedHalReadApdu(GET_EID))
        assertTrue(isAllowedHalReadApdu("81E2910006BF3E035C015A00".fromHex()))
        assertTrue(isAllowedHalReadApdu("01C0000010".fromHex()))
        assertFalse(isAllowedHalReadApdu("02C0000010".fromHex()))
        assertFalse(isAllowedHalReadApdu("01C000001000".fromHex()))
        assertFalse(isAllowedHalReadApdu("81E2110006BF3E035C015A".fromHex()))
        assertFalse(isAllowedHalReadApdu("80E2910006BF3E035C015A".fromHex()))
        assertFalse(isAllowedHalReadApdu("81E2910006BF33035C015A".fromHex()))
        assertFalse(isAllowedHalReadApdu("81E2910007BF3E035C015A00".fromHex()))
        assertFalse(isAllowedHalReadApdu("81E2910006BF3E045C015A".fromHex()))
    }

    @Test
    fun ownedChannelRewritesTheVirtualChannelInTheClassByte() {
        // Virtual channel 1 in the class byte is replaced by the given channel. Channels up to 3
        // go into the low two bits (81 becomes 83). Channels 4 to 19 set bit 40, carry the channel
        // minus 4 in the low nibble and keep bit 80, so 5 gives C1 and 19 gives 4F. Class 80 and
        // channel 20 are rejected.
        assertEquals("83e2", halOwnedApdu("81E2910000".fromHex(), 3).toHex().take(4))
        assertEquals("03c0", halOwnedApdu("01C0000010".fromHex(), 3).toHex().take(4))
        assertEquals("c1e2", halOwnedApdu("81E2910000".fromHex(), 5).toHex().take(4))
        assertEquals("4fc0", halOwnedApdu("01C0000010".fromHex(), 19).toHex().take(4))
        assertThrows(IllegalArgumentException::class.java) { halOwnedApdu("80E2910000".fromHex(), 1) }
        assertThrows(IllegalArgumentException::class.java) { halOwnedApdu("81E2910000".fromHex(), 20) }
    }

    @Test
    fun invalidationMovesEachSlotsGenerationOnce() {
        // invalidate marks one slot, and 0 marks all slots. apply clears that slot's owned and
        // borrowed entries and returns true once per mark, then false until the next invalidate.
        // Slot 3 is rejected.
        val invalidation = HalSessionInvalidation()
        val owned = mutableMapOf<Int, Any>(1 to "ch", 2 to "ch")
        val borrowed = mutableSetOf(1, 2)
        invalidation.invalidate(2)
        assertFalse(invalidation.apply(1, owned, borrowed))
        assertTrue(invalidation.apply(2, owned, borrowed))
        assertFalse(invalidation.apply(2, owned, borrowed))
        assertEquals(setOf(1), owned.keys)
        assertEquals(setOf(1), borrowed)
        invalidation.invalidate(0)
        assertTrue(invalidation.hasChanged(1) && invalidation.hasChanged(2))
        assertTrue(invalidation.apply(1, owned, borrowed))
        assertThrows(IllegalArgumentException::class.java) { invalidation.invalidate(3) }
    }

    private companion object {
        val GET_EID = Example.GET_EID.fromHex()
        val ICCID = Example.DISABLED_ICCID.fromHex()
    }
}

/** Asserts that [block] fails with a message containing [message]. */
internal fun fails(message: String, block: () -> Unit) =
    assertTrue(assertThrows(RuntimeException::class.java, block).message!!.contains(message))
