/*
 * Drives the whole bridge end to end on two simulated SIM cards and prints every answer through
 * show. The Flutter part goes through FlutterHost, which must attach and start listening before
 * any call. After that the shell helper is started, and the test waits for the hub to report a
 * connection before using any SIM method. The second part calls QrtrUserService directly through
 * IQrtrService: a bus round trip, then a SE HAL session on slot 1 that downloads a profile,
 * switches, renames and deletes profiles, and removes one notification. The companion builds the
 * cards and the ES10b requests that the tests reuse.
 */
package ee.welronia.nlpa2.example

import android.content.Context
import android.os.Build
import android.os.ServiceManager
import android.telephony.TelephonyManager
import ee.welronia.nlpa2.AdbBridgeHub
import ee.welronia.nlpa2.IQrtrService
import ee.welronia.nlpa2.QrtrUserService
import ee.welronia.nlpa2.halNotificationRequest
import ee.welronia.nlpa2.halTlv as tlv
import ee.welronia.nlpa2.stubs.ProcessExit
import ee.welronia.nlpa2.stubs.SecureElementHal
import ee.welronia.nlpa2.stubs.SimCard
import ee.welronia.nlpa2.stubs.SimCard.Companion.fromHex
import ee.welronia.nlpa2.stubs.SimCard.Companion.toHex
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the hosts' part (Flutter's calls, the adb shell helper, the privileged helper
 * process) on the stand-in SIMs, and prints each answer. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The card in slot 0 is kept so that the later profile and notification dumps can read its
        // state directly.
        val card = insertCards(app)

        // Flutter's part: pairing with a computer and SIM access.
        val flutter = FlutterHost(app)
        // Attaching registers the plugin's handlers on the host, and both listen and call look
        // those handlers up, so this order is required.
        flutter.attach()
        flutter.listen()
        show("getConnectCommand", flutter.call("getConnectCommand"))
        show("beginConnect", flutter.call("beginConnect", mapOf("timeoutMs" to 60_000)))
        startShellHelper(app.packageName)
        // The helper registers from its own thread, so the main looper is pumped until the hub
        // sees it; the wait fails after ten seconds.
        flutter.idleUntil { AdbBridgeHub.isConnected() }
        show("isConnected", flutter.call("isConnected"))
        show("listSlots", flutter.call("listSlots"))
        // The answer is a map whose connectionId addresses the later transmit and close on this
        // ISD-R channel.
        val opened = flutter.call("connectLogicalChannel", mapOf("slotId" to "0", "aids" to listOf(ISD_R)))
        show("connectLogicalChannel", opened)
        val connectionId = (opened as Map<*, *>)["connectionId"]
        show("transmitLogical GetEID", flutter.call("transmitLogical",
            mapOf("connectionId" to connectionId, "apdu" to "80E2910006BF3E035C015A")))
        show("closeLogicalChannel", flutter.call("closeLogicalChannel", mapOf("connectionId" to connectionId)))
        // transmitBasic is addressed by slot id and has no channel to open or close first.
        show("transmitBasic SELECT", flutter.call("transmitBasic",
            mapOf("slotId" to "0", "apdu" to "00A4040010$ISD_R")))
        // Disconnect: the helper is asked to shut down; its exit is read, not taken.
        show("disconnect, helper exit", ProcessExit.read { flutter.call("disconnect") })
        // After disconnect the hub no longer reports a connection, and events holds every
        // connection change streamed so far.
        show("isConnected", flutter.call("isConnected"))
        show("events", flutter.events)

        // The privileged helper process's part: QrtrUserService through IQrtrService.
        val service = IQrtrService.Stub.asInterface(QrtrUserService())
        // prepare must run before the bus calls; it receives the native library directory from a
        // system property, the APK path and the first supported ABI.
        service.prepare(System.getProperty("nlpa2.nativeDir"), app.packageCodePath, Build.SUPPORTED_ABIS[0])
        // A datagram from port a is addressed to b by b's bus node and port number, and receive
        // waits up to 1000 ms for it.
        val (a, b) = service.openBus() to service.openBus()
        service.send(a, service.busNode(b), b, "hello bus".toByteArray())
        show("receive", String(service.receive(b, 1_000)))
        service.closeBus(a)
        service.closeBus(b)

        // SE HAL slot numbers start at 1, so slot 1 is the SIM1 service that insertCards
        // registered for the card in slot 0.
        service.halOpenOwned(1)
        show("halAtr", service.halAtr(1).toHex())
        show("halRead GetEID", service.halRead(1, GET_EID.fromHex()).toHex())

        // halBeginDownload approves the download; without it halDownload is refused, and
        // HalProfileTest shows that a failed request uses the approval up.
        service.halBeginDownload(1)
        for (step in downloadSteps("0102030405060708".fromHex())) {
            // Each step is sent as one segment of its full size, and the label keeps its first two
            // bytes, which are the request's tag.
            show("halDownload ${step.toHex().take(4)}", service.halDownload(1, step, intArrayOf(step.size)).toHex())
        }
        val (segment1, segment2) = boundProfilePackage(NEW_ICCID)
        val bpp = segment1 + segment2
        // The package is staged in two pieces, with true passed only on the first call. The final
        // halDownload adds an empty last piece and gives the real segment sizes, so the staging
        // cut at byte 40 need not fall on a segment boundary.
        service.halStageDownload(1, bpp.copyOf(40), true)
        service.halStageDownload(1, bpp.copyOfRange(40, bpp.size), false)
        show("halDownload", service.halDownload(1, ByteArray(0), intArrayOf(segment1.size, segment2.size)).toHex())
        service.halEndDownload(1)
        showProfiles(card)

        val eid = card.eid
        // The EID is passed for the card-changed check, and switching works here because
        // DISABLED_ICCID is not yet enabled; enabling an already enabled profile is refused.
        show("halSwitchProfile enable", service.halSwitchProfile(1, DISABLED_ICCID.fromHex(), eid, true).toHex())
        // A fresh owned channel is opened before the next commands, as the tests also do after
        // every switch.
        service.halOpenOwned(1)
        show("halRenameProfile", service.halRenameProfile(1, ENABLED_ICCID.fromHex(), eid, "Travel".toByteArray()).toHex())
        // Deleting ENABLED_ICCID succeeds only because the switch just disabled it; deleting an
        // enabled profile is refused.
        show("halDeleteProfile", service.halDeleteProfile(1, ENABLED_ICCID.fromHex(), eid).toHex())
        showProfiles(card)
        // firstKey gives the lowest sequence number among the notifications the card holds after
        // these changes.
        val sequence = card.notifications.firstKey()
        val notification = service.halRead(1, QrtrUserService.storeData(halNotificationRequest(0xBF2B, sequence)))
        show("halRead notification $sequence", notification.toHex())
        // The notification bytes go back exactly as read, minus the two trailing status bytes; a
        // notification that has changed or is missing is refused.
        show("halRemoveNotification", service.halRemoveNotification(1, sequence, eid,
            notification.copyOf(notification.size - 2)).toHex())
        show("notifications left", card.notifications.keys)
        service.halCloseOwned(1)
        // destroy ends the helper process, and ProcessExit.read returns its exit code.
        show("destroy, helper exit", ProcessExit.read { service.destroy() })
    }

    private fun show(what: String, answer: Any?) = println("$what -> $answer")

    private fun showProfiles(card: SimCard) =
        show("profiles", card.profiles.mapValues { (_, p) -> if (p.enabled) "enabled" else "disabled" })

    companion object {
        const val ISD_R = "A0000005591010FFFFFFFF8900000100"
        const val GET_EID = "81E2910006BF3E035C015A"
        const val EID = "89049032123451234512345678901235"
        const val ENABLED_ICCID = "98440000000000000010"
        const val DISABLED_ICCID = "98440000000000000020"
        const val NEW_ICCID = "98440000000000000030"

        /** A SIM in each of two slots, reached through TelephonyManager and as SE HAL SIM1/SIM2. */
        fun insertCards(context: Context): SimCard {
            for (slot in 0..1) {
                // Both slots get cards with the same EID, the same ATR and the same two profiles,
                // only the first of them enabled.
                val card = SimCard(EID.fromHex(), "3B9F968011".fromHex())
                card.addProfile(ENABLED_ICCID, enabled = true, nickname = "Home")
                card.addProfile(DISABLED_ICCID, enabled = false)
                SimCard.inSlot[slot] = card
                // The SE HAL service name adds 1 to the slot, so slot 0 becomes SIM1 and slot 1
                // becomes SIM2.
                ServiceManager.addService("${SecureElementHal.DESCRIPTOR}/SIM${slot + 1}", SecureElementHal(card))
            }
            // Two active modems let TelephonyManager report both slots.
            shadowOf(context.getSystemService(TelephonyManager::class.java)).setActiveModemCount(2)
            // Only the card in slot 0 is returned, and the tests and the example act on it through
            // SE HAL slot 1.
            return SimCard.inSlot.getValue(0)
        }

        /** The ES10b requests before the package: GetEuiccChallenge, AuthenticateServer, PrepareDownload. */
        fun downloadSteps(transactionId: ByteArray) = listOf(
            "BF2E00".fromHex(),
            tlv(0xBF38, tlv(0x30, tlv(0x80, transactionId) + tlv(0x83, "smdp.test".toByteArray()) +
                tlv(0x84, ByteArray(16))) + tlv(0x5F37, ByteArray(64))),
            tlv(0xBF21, tlv(0x30, tlv(0x80, transactionId) + tlv(0x01, byteArrayOf(0))) + tlv(0x5F37, ByteArray(64))),
        )

        /** A plain bound profile package in two segments: its header with BF23, then the rest. */
        fun boundProfilePackage(iccid: String): Pair<ByteArray, ByteArray> {
            val initialise = tlv(0xBF23, tlv(0x80, "0102030405060708".fromHex()))
            // The rest carries the new profile's ICCID and the nickname "New" under BF25; every
            // other field is zero-filled.
            val rest = tlv(0xA0, tlv(0x87, ByteArray(8))) +
                tlv(0xA1, tlv(0x88, tlv(0xBF25, tlv(0x5A, iccid.fromHex()) + tlv(0x92, "New".toByteArray())))) +
                tlv(0xA3, tlv(0x86, ByteArray(32)))
            val whole = tlv(0xBF36, initialise + rest)
            // Segment one is everything before rest: the BF36 tag and length followed by the BF23
            // element. With the one-byte lengths used here, rest is 72 bytes and the header is 16
            // bytes (3 + 13), which makes 88 bytes in all.
            return whole.copyOf(whole.size - rest.size) to rest
        }
    }
}
