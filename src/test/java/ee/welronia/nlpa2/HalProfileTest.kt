/*
 * Tests the SE HAL profile operations of QrtrUserService against the simulated card in slot 0,
 * together with the request builders and parsers they rely on. Each test gets fresh cards from
 * insertCards and an owned channel on HAL slot 1, opened in @Before. The download test walks
 * through the approval, the ES10b steps and a staged bound profile package. The other tests cover
 * switching, renaming and deleting with their guards, notification removal by exact snapshot,
 * request validation, block numbering, and refusal of malformed profile lists, nicknames and
 * ICCIDs.
 */
package ee.welronia.nlpa2

import ee.welronia.nlpa2.halTlv as tlv
import ee.welronia.nlpa2.example.Example
import ee.welronia.nlpa2.example.Example.Companion.DISABLED_ICCID
import ee.welronia.nlpa2.example.Example.Companion.ENABLED_ICCID
import ee.welronia.nlpa2.example.Example.Companion.NEW_ICCID
import ee.welronia.nlpa2.stubs.SimCard
import ee.welronia.nlpa2.stubs.SimCard.Companion.fromHex
import ee.welronia.nlpa2.stubs.SimCard.Companion.toHex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HalProfileTest {
    /**
     * insertCards replaces the cards held in SimCard.inSlot, so each test starts with the two
     * profiles and only ENABLED_ICCID enabled.
     */
    private val card: SimCard = Example.insertCards(RuntimeEnvironment.getApplication())
    private val service = IQrtrService.Stub.asInterface(QrtrUserService())
    private val eid = card.eid

    @Before
    fun open() = service.halOpenOwned(1)

    private fun states() = card.profiles.mapValues { it.value.enabled }

    @Test
    fun downloadInstallsOneDisabledProfile() {
        fails("Download is not approved") { service.halDownload(1, ByteArray(3), intArrayOf(3)) }
        service.halBeginDownload(1)
        val answers = Example.downloadSteps("0A0B".fromHex()).map { service.halDownload(1, it, intArrayOf(it.size)).toHex() }
        // The GetEuiccChallenge answer is 23 bytes long, status included.
        assertEquals(23, answers[0].length / 2)
        // Each later answer is a BF element that echoes the transaction id back as 80 02 0A 0B and
        // ends in 9000.
        assertTrue(answers.drop(1).all { it.startsWith("bf") && "80020a0b" in it && it.endsWith("9000") })
        val (header, rest) = Example.boundProfilePackage(NEW_ICCID)
        val bpp = header + rest
        // The package is cut at byte 10 and at size minus 20, neither of which is the segment
        // boundary. The last 20 bytes arrive with halDownload itself, together with the real
        // segment sizes.
        service.halStageDownload(1, bpp.copyOf(10), true)
        service.halStageDownload(1, bpp.copyOfRange(10, bpp.size - 20), false)
        val result = service.halDownload(1, bpp.copyOfRange(bpp.size - 20, bpp.size), intArrayOf(header.size, rest.size))
        assertTrue(result.toHex().startsWith("bf37") && result.toHex().endsWith("9000"))
        // The downloaded profile is added disabled, next to the two existing ones.
        assertEquals(false, states()[NEW_ICCID])
        assertEquals(3, card.profiles.size)

        service.halBeginDownload(1)
        // This malformed request uses up the new approval, so the valid package sent next is
        // refused as unapproved.
        fails("Invalid BER length") { service.halDownload(1, "BF3685000001".fromHex(), intArrayOf(6)) }
        fails("Download is not approved") { service.halDownload(1, bpp, intArrayOf(bpp.size)) }
    }

    @Test
    fun profilesAreSwitchedRenamedAndDeleted() {
        // An EID of 16 zero bytes does not match the card, so the switch is refused before
        // anything changes.
        fails("Card changed") { service.halSwitchProfile(1, DISABLED_ICCID.fromHex(), ByteArray(16), true) }
        fails("not in the expected state") { service.halSwitchProfile(1, ENABLED_ICCID.fromHex(), eid, true) }
        val switched = service.halSwitchProfile(1, DISABLED_ICCID.fromHex(), eid, true)
        // The switch answer ends in 910B rather than 9000 and does not throw, and the two profiles
        // swap state.
        assertEquals("bf3103800100910b", switched.toHex())
        assertEquals(mapOf(ENABLED_ICCID to false, DISABLED_ICCID to true), states())

        // A new owned channel is opened before renaming, as after every switch in these tests.
        service.halOpenOwned(1)
        // The nickname is sent as UTF-8 bytes and stored as the decoded string.
        assertEquals("bf29038001009000", service.halRenameProfile(1, ENABLED_ICCID.fromHex(), eid, "Työ".toByteArray()).toHex())
        assertEquals("Työ", card.profiles.getValue(ENABLED_ICCID).nickname)
        // DISABLED_ICCID is now the enabled profile, so it cannot be deleted.
        fails("Target missing or enabled") { service.halDeleteProfile(1, DISABLED_ICCID.fromHex(), eid) }
        service.halDeleteProfile(1, ENABLED_ICCID.fromHex(), eid)
        assertEquals(mapOf(DISABLED_ICCID to true), states())
    }

    @Test
    fun notificationIsRemovedOnlyAsItWasRead() {
        // Disabling the enabled profile leaves a notification on the card; firstKey would throw on
        // an empty map.
        service.halSwitchProfile(1, ENABLED_ICCID.fromHex(), eid, false)
        service.halOpenOwned(1)
        val sequence = card.notifications.firstKey()
        val read = service.halRead(1, QrtrUserService.storeData(halNotificationRequest(0xBF2B, sequence)))
        // The snapshot is the read reply without its two status bytes, which is the form the
        // removal compares against.
        val snapshot = read.copyOf(read.size - 2)
        val element = tlv(0x30, card.notifications.getValue(sequence))
        fails("Card changed") { service.halRemoveNotification(1, sequence, ByteArray(16), snapshot) }
        // A backup holding the same element twice is refused, because exactly one notification
        // must be in it.
        fails("Require one backed-up notification") {
            service.halRemoveNotification(1, sequence, eid, tlv(0xBF2B, tlv(0xA0, element + element)))
        }
        assertEquals("bf30038001009000", service.halRemoveNotification(1, sequence, eid, snapshot).toHex())
        assertTrue(card.notifications.isEmpty())
        // Once the notification is removed, the same snapshot no longer matches anything.
        fails("Notification changed or missing") { service.halRemoveNotification(1, sequence, eid, snapshot) }
    }

    @Test
    fun downloadRequestsAreValidatedBeforeAnythingIsSent() {
        // validateHalDownload takes the request bytes and the segment sizes. The sizes must add up
        // to the request length, only a BF36 package may have more than one segment, and the
        // request must parse as a single element with nothing left over. In the last case, the
        // first segment is exactly the five-byte header BF36 82 0001 and the second is its one
        // value byte.
        validateHalDownload("BF2E00".fromHex(), intArrayOf(3))
        fails("Only ES10b download commands") { validateHalDownload("BF3300".fromHex(), intArrayOf(3)) }
        fails("Incomplete or trailing") { validateHalDownload("BF2E0100".fromHex(), intArrayOf(4)) }
        fails("Incomplete or trailing") { validateHalDownload("BF210100FF".fromHex(), intArrayOf(5)) }
        fails("Invalid BPP segmentation") { validateHalDownload("BF210100".fromHex(), intArrayOf(3)) }
        fails("Only BPP may have multiple segments") { validateHalDownload("BF210100".fromHex(), intArrayOf(2, 2)) }
        validateHalDownload("BF36820001".fromHex() + ByteArray(1), intArrayOf(5, 1))
    }

    @Test
    fun blocksAreNumberedFromZeroInEachSegment() {
        // For 250 bytes, blocks of 120, 120 and 10 bytes get P2 numbers 0, 1 and 2, with P1 set to
        // 11 except on the last block, which gets 91. The second segment's 10 bytes start again at
        // block 0. Each block is a 5-byte header plus the Lc held in byte 4.
        val blocks = halDownloadBlocks(ByteArray(250) + ByteArray(10), intArrayOf(250, 10)).toList()
        assertEquals(listOf("11 0 120", "11 1 120", "91 2 10", "91 0 10"), blocks.map {
            "%x %d %d".format(it[2], it[3], it[4]).also { _ -> assertEquals(it[4] + 5, it.size) }
        })
    }

    @Test
    fun malformedProfileListsAndRequestsAreRefused() {
        // list wraps the entries in BF2D/A0 and appends a 9000 status; entry pairs an ICCID with a
        // state byte under 9F70.
        fun list(vararg entries: ByteArray) = tlv(0xBF2D, tlv(0xA0, entries.fold(ByteArray(0)) { a, e -> a + e })) + "9000".fromHex()
        fun entry(iccid: String, state: Int) = tlv(0xE3, tlv(0x5A, iccid.fromHex()) + tlv(0x9F70, byteArrayOf(state.toByte())))
        assertEquals(2, halProfileStates(list(entry(ENABLED_ICCID, 1), entry(DISABLED_ICCID, 0))).size)
        // Two entries with the same ICCID, two enabled entries, or a state other than 0 or 1 are
        // refused.
        fails("Duplicate ICCID") { halProfileStates(list(entry(ENABLED_ICCID, 0), entry(ENABLED_ICCID, 0))) }
        fails("Multiple enabled") { halProfileStates(list(entry(ENABLED_ICCID, 1), entry(DISABLED_ICCID, 1))) }
        fails("Unknown profile state") { halProfileStates(list(entry(ENABLED_ICCID, 2))) }
        // The last two bytes are read as the status, so the whole list followed by 6A88 is
        // refused.
        fails("Invalid profile-list status") { halProfileStates(list(entry(ENABLED_ICCID, 0)).copyOf(25) + "6A88".fromHex()) }
        // 5A 05 promises five value bytes but only one follows; the length form 84 is refused
        // outright.
        fails("Truncated profile value") { halBerFields("5A0512".fromHex()) }
        fails("Invalid profile BER length") { halBerFields("5A8400000001".fromHex()) }

        val iccid = ENABLED_ICCID.fromHex()
        // Each é is two UTF-8 bytes, so 64 of them (128 bytes) are accepted and 65 are not; a lone
        // lead byte and a NUL are refused as well.
        halRenameRequest(iccid, eid, "é".repeat(64).toByteArray())
        fails("Invalid UTF-8") { halRenameRequest(iccid, eid, "é".repeat(65).toByteArray()) }
        fails("Invalid UTF-8") { halRenameRequest(iccid, eid, byteArrayOf(0xC3.toByte())) }
        fails("Invalid UTF-8") { halRenameRequest(iccid, eid, byteArrayOf(0x41, 0)) }
        // The nibble A in the ICCID is not valid BCD.
        fails("Invalid ICCID BCD") { halRenameRequest("98A40000000000000010".fromHex(), eid, ByteArray(0)) }

        // checkHalAddedProfile compares profile states before and after. It passes when exactly
        // one new ICCID appears in state 0 and every old entry is unchanged; a new enabled profile
        // or a changed old one fails.
        val before = mapOf(listOf<Byte>(1) to 1)
        checkHalAddedProfile(before, before + (listOf<Byte>(2) to 0))
        fails("not verified") { checkHalAddedProfile(before, before + (listOf<Byte>(2) to 1)) }
        fails("not verified") { checkHalAddedProfile(before, mapOf(listOf<Byte>(1) to 0, listOf<Byte>(2) to 0)) }
    }
}
