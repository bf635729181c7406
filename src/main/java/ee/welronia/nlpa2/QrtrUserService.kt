/*
 * Runs inside a binder service and offers two things: a thin JNI bridge to native bus sockets, and
 * a guarded path for sending eUICC APDUs through the platform secure element HAL of SIM1 or SIM2.
 * Every HAL operation first selects the slot and drops sessions that the invalidation tracker
 * reports. Commands then go through halCall, which rewrites them for the owned logical channel,
 * and downloadResponse, which stitches GET RESPONSE chunks together. Operations that change the
 * card (download, switch, rename, delete, notification removal) snapshot the EID and profile
 * states, check that snapshot again just before sending, and verify the state afterwards where the
 * card reports success. A download needs halBeginDownload before halStageDownload and halDownload,
 * and clearDownload resets that approval whenever a step fails.
 */
package ee.welronia.nlpa2

import android.os.IBinder
import android.os.Parcel
import android.util.Log

import java.math.BigInteger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.system.exitProcess

class QrtrUserService : IQrtrService.Stub() {

    companion object {
        private const val TAG = "QrtrUserService"
        private const val LIBRARY = "librust_lib_nlpa2.so"
        private const val IDLE_CLOSE_MS = 3000L
        private const val IFACE = "android.hardware.secure_element.ISecureElement"
        /**
         * Set only after load succeeds, so a prepare that throws can be tried again.
         */
        @Volatile private var loaded = false
        private val ISD_R = hex("A0000005591010FFFFFFFF8900000100")
        // ES10 requests in one STORE DATA block: GetEID, and GetProfilesInfo for ICCID and state.
        private val GET_EID = hex("81E2910006BF3E035C015A")
        private val GET_PROFILE_STATES = hex("81E2910008BF2D055C035A9F70")

        /**
         * Turns each pair of hex digits into one byte; for example "9000" becomes 0x90, 0x00. An
         * odd trailing digit is dropped because the length is halved with integer division.
         */
        private fun hex(digits: String) = ByteArray(digits.length / 2) {
            digits.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }

        /** The EID as GetEID answers it: BF3E { 5A EID } and status 90 00. */
        private fun eidResponse(eid: ByteArray) = halTlv(0xBF3E, halTlv(0x5A, eid)) + hex("9000")

        /** One final STORE DATA block carrying [request]. */
        internal fun storeData(request: ByteArray) = halDownloadBlocks(request, intArrayOf(request.size)).single()
    }

    /**
     * Closes every recorded bus socket under the socket lock. Then, under the service lock, it
     * invalidates sessions, applies that invalidation and drops any download approval. Finally it
     * ends the process, so the call never returns normally.
     */
    override fun destroy() {
        Log.i(TAG, "destroy")
        synchronized(sockets) {
            sockets.forEach(::nativeCloseBus)
            sockets.clear()
        }
        synchronized(this) {
            invalidation.invalidate(0)
            abandonInvalidatedSessions()
            clearDownload()
        }
        exitProcess(0)
    }

    /**
     * Loads the native library at most once per process. The external bus functions below can only
     * be used after this has succeeded.
     */
    override fun prepare(libraryDir: String, apkPath: String, abi: String) {
        if (loaded) return
        load(libraryDir, apkPath, abi)
        loaded = true
    }

    /**
     * Each descriptor is recorded so that destroy can close any the caller leaves open.
     */
    override fun openBus(): Int = nativeOpenBus().also { synchronized(sockets) { sockets.add(it) } }
    override fun busNode(fd: Int): Int = nativeBusNode(fd)
    override fun send(fd: Int, node: Int, port: Int, data: ByteArray) {
        nativeSend(fd, node, port, data)
    }
    override fun receive(fd: Int, timeoutMs: Int): ByteArray = nativeReceive(fd, timeoutMs)
    override fun closeBus(fd: Int) {
        // Removed from the set before closing, so a later destroy does not close the same
        // descriptor a second time.
        synchronized(sockets) { sockets.remove(fd) }
        nativeCloseBus(fd)
    }

    /**
     * Tries the candidate paths in order and stops at the first one that loads. Throwable is
     * caught so that link errors also fall through to the next path; when both fail, the exception
     * names both paths.
     */
    private fun load(libraryDir: String, apkPath: String, abi: String) {
        // Extracted app library first, then the copy inside the APK for this ABI.
        val candidates = buildList {
            add("$libraryDir/$LIBRARY")
            add("$apkPath!/lib/$abi/$LIBRARY")
        }
        for (candidate in candidates) {
            try {
                System.load(candidate)
                Log.i(TAG, "loaded $candidate")
                return
            } catch (e: Throwable) {
                Log.w(TAG, "could not load $candidate", e)
            }
        }
        throw IllegalStateException(
            "the modem library is not where the package says it is: ${candidates.joinToString()}"
        )
    }

    /**
     * Only tells the tracker about the invalidation and takes no lock. The effect lands at the
     * next abandonInvalidatedSessions or hasChanged check made by the call that holds the lock.
     */
    override fun halInvalidateSessions(slot: Int) {
        invalidation.invalidate(slot)
    }

    /**
     * Hands the three slot collections for slots 1 and 2 to the tracker. When it reports a change
     * for the slot the HAL is currently on, the download approval belonged to the lost session and
     * is cleared.
     */
    private fun abandonInvalidatedSessions() {
        for (slot in 1..2) {
            if (invalidation.apply(slot, ownedChannels, borrowedSlots, parkedSlots) && slot == halSlot) {
                clearDownload()
            }
        }
    }

    /**
     * File descriptors returned by openBus that have not been closed yet.
     */
    private val sockets = mutableSetOf<Int>()
    /**
     * Slots whose APDUs go unchanged to the HAL instance looked up by hal(), with no owned
     * channel.
     */
    private val borrowedSlots = mutableSetOf<Int>()
    /**
     * Maps a slot to the HAL binder that opened its ISD-R channel and to the logical channel
     * number, which is always in 1..19.
     */
    private val ownedChannels = mutableMapOf<Int, Pair<IBinder, Int>>()
    /**
     * Slots whose owned channel was closed for inactivity; halCall opens them again before the
     * next APDU.
     */
    private val parkedSlots = mutableSetOf<Int>()
    /**
     * Set by selectHalSlot at the start of each HAL entry point; hal(), halCall and the download
     * checks all read it.
     */
    private var halSlot = 1    // SE HAL instance SIM1/SIM2
    private val invalidation = HalSessionInvalidation()
    /**
     * A single daemon thread, so a pending idle timer does not keep the process alive.
     */
    private val idleTimer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "").apply { isDaemon = true }
    }
    private var idleClose: ScheduledFuture<*>? = null
    /**
     * Holds a System.nanoTime reading of the most recent touch(); it is only compared as a
     * difference.
     */
    private var lastUse = 0L

    /**
     * Restarts the idle countdown. cancel(false) does not interrupt a park that is already
     * running, which is why parkIdleChannels checks lastUse again itself.
     */
    private fun touch() {
        lastUse = System.nanoTime()
        idleClose?.cancel(false)
        idleClose = idleTimer.schedule({ parkIdleChannels() },
            IDLE_CLOSE_MS, TimeUnit.MILLISECONDS)
    }

    /** Closes owned ISD-R channels after [IDLE_CLOSE_MS] without a card
     *  operation. The next APDU reopens a parked channel. */
    @Synchronized
    private fun parkIdleChannels() {
        // Example: a touch at 0 ms schedules a park for 3000 ms, and a touch at 2000 ms cancels
        // it. If the old task still runs at 3000 ms, only 1000 ms have passed, so it returns
        // without closing anything.
        if (System.nanoTime() - lastUse < TimeUnit.MILLISECONDS.toNanos(IDLE_CLOSE_MS)) return
        abandonInvalidatedSessions()
        // An approved download needs the channel it was approved on, so nothing is parked while
        // one exists.
        if (downloadEid != null) return
        for (slot in ownedChannels.keys.toList()) {
            // The invalidation count is taken before the close, so an invalidation that arrives
            // during releaseOwned can be detected afterwards.
            val expected = invalidation.observed(slot)
            try {
                releaseOwned(slot)
            } catch (t: Throwable) {
                Log.w(TAG, "SIM$slot idle close failed; ownership abandoned without retry", t)
            }
            // A slot invalidated while closing is not parked.
            if (invalidation.observed(slot) == expected) parkedSlots.add(slot)
        }
    }

    /**
     * Rejects slots outside 1..2 and a change of slot while another slot holds a download
     * approval. If it throws, halSlot keeps its previous value.
     */
    private fun selectHalSlot(slot: Int) {
        require(slot in 1..2) { "Invalid SIM slot" }
        abandonInvalidatedSessions()
        if (downloadEid != null && slot != halSlot) {
            throw IllegalStateException("Another SIM slot has an active download session")
        }
        halSlot = slot
    }

    /**
     * Looks up the per-slot secure element HAL through the hidden ServiceManager.getService by
     * reflection. A missing service comes back as null and becomes an error.
     */
    private fun hal(): IBinder {
        val sm = Class.forName("android.os.ServiceManager")
        val name = "android.hardware.secure_element.ISecureElement/SIM$halSlot"
        return sm.getMethod("getService", String::class.java).invoke(null, name) as? IBinder
            ?: error("SIM$halSlot HAL is unavailable")
    }

    /**
     * Lets the slot send APDUs without an owned channel. It is refused while an owned or parked
     * channel exists for that slot.
     */
    @Synchronized
    override fun halUseBorrowed(slot: Int) {
        selectHalSlot(slot)
        if (slot in ownedChannels || slot in parkedSlots) {
            throw IllegalStateException("Disconnect owned channel first")
        }
        borrowedSlots.add(slot)
    }

    /**
     * Opens a new ISD-R channel only when the slot holds no channel of any kind. touch() then
     * starts the idle countdown.
     */
    @Synchronized
    override fun halOpenOwned(slot: Int) {
        selectHalSlot(slot)
        if (slot in ownedChannels || slot in parkedSlots || slot in borrowedSlots) {
            throw IllegalStateException("Channel already connected; disconnect first")
        }
        openIsdR(slot)
        touch()
    }

    /**
     * Uses HAL transaction 6 with the ISD-R AID and a zero byte. The reply is read as an exception
     * header, a non-null marker of 1, a size-prefixed structure whose first field read is the
     * channel number, and then the select response.
     */
    private fun openIsdR(slot: Int) {
        val b = hal()
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IFACE)
            data.writeByteArray(ISD_R)
            data.writeByte(0)
            if (!b.transact(6, data, reply, 0)) error("SE HAL rejected channel open")
            reply.readException()
            if (reply.readInt() != 1) error("Missing logical channel response")
            // The position of the size field. The declared size must be at least 12 and must fit
            // in the bytes from here to the end of the reply.
            val responseEnd = reply.dataPosition()
            val responseSize = reply.readInt()
            if (responseSize < 12 || responseSize > reply.dataSize() - responseEnd) {
                error("Invalid logical channel response")
            }
            val ch = reply.readByte().toInt() and 0xFF
            // Reject impossible logical-channel numbers before they are
            // interpolated into CLA values or close APDUs.
            if (ch !in 1..19) error("Invalid owned channel number")
            // The channel is recorded before the invalidation check so that
            // abandonInvalidatedSessions can drop it; the membership test below then detects that
            // drop.
            ownedChannels[slot] = b to ch
            abandonInvalidatedSessions()
            if (invalidation.hasChanged(slot) || slot !in ownedChannels) {
                throw IllegalStateException("SIM changed while opening channel; reconnect reader")
            }
            val selectResponse = reply.createByteArray()
            if (selectResponse == null || !successful(selectResponse)) {
                error("ISD-R selection did not succeed")
            }
        } catch (t: Throwable) {
            if (slot in ownedChannels) {
                try { halCloseOwned(slot) } catch (cleanup: Throwable) {
                    t.addSuppressed(cleanup)
                }
            }
            throw t
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Drops every kind of state for the slot, including the download approval that depended on the
     * channel, before closing the channel itself.
     */
    @Synchronized
    override fun halCloseOwned(slot: Int) {
        selectHalSlot(slot)
        clearDownload()
        borrowedSlots.remove(slot)
        parkedSlots.remove(slot)
        releaseOwned(slot)
    }

    private fun releaseOwned(slot: Int) {
        // Ownership is removed first, so even a close that fails or is skipped leaves the slot
        // unowned. A slot that is not owned returns at once.
        val (b, ch) = ownedChannels.remove(slot) ?: return
        if (invalidation.hasChanged(slot)) {
            // Old binder/channel number belongs to a destroyed session. Never
            // send it CLOSE and possibly hit a different reader's channel.
            abandonInvalidatedSessions()
            return
        }
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IFACE)
            data.writeByte(ch.toByte())
            if (invalidation.hasChanged(slot)) {
                // Invalidated while preparing the close; skip it.
                abandonInvalidatedSessions()
                return
            }
            // Transaction 1 carries the channel number to close.
            if (!b.transact(1, data, reply, 0)) error("SE HAL rejected channel close")
            reply.readException()
        } catch (t: RuntimeException) {
            // A ServiceSpecificException with error code 1 leaves the close
            // unconfirmed; forget local ownership after logging, without retry.
            val isCardCommandError = t.javaClass.name ==
                    "android.os.ServiceSpecificException" &&
                    t.javaClass.getField("errorCode").getInt(t) == 1
            // Any other runtime exception propagates, but local ownership has already been given
            // up.
            if (!isCardCommandError) throw t
            Log.w(TAG, "SIM$slot channel $ch close unconfirmed; ownership abandoned without retry", t)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Transaction 2 carries no APDU, so halCall neither needs an owned or borrowed channel nor
     * clears state when it fails.
     */
    @Synchronized
    override fun halAtr(slot: Int): ByteArray {
        selectHalSlot(slot)
        return halCall(2, null)
    }

    /**
     * Ends the approval without touching the card, and restarts the idle countdown.
     */
    @Synchronized
    override fun halEndDownload(slot: Int) {
        selectHalSlot(slot)
        clearDownload()
        touch()
    }

    /**
     * Only the filtered shapes get through. The reply is returned as a single transaction result
     * with no GET RESPONSE stitching, so the caller issues GET RESPONSE itself, which the filter
     * allows.
     */
    @Synchronized
    override fun halRead(slot: Int, apdu: ByteArray): ByteArray {
        selectHalSlot(slot)
        require(isAllowedHalReadApdu(apdu)) {
            "SE HAL is read-only: profile changes and channel management are blocked"
        }
        return halCall(8, apdu)
    }

    // --- Download state --------------------------------------------------
    private var downloadEid: ByteArray? = null
    /**
     * Maps each ICCID byte list to its state, 0 or 1, as read when the download was approved.
     */
    private var downloadProfiles: Map<List<Byte>, Int>? = null
    /**
     * Chunks received so far from halStageDownload; halDownload joins them with its final payload.
     */
    private var stagedDownload: java.io.ByteArrayOutputStream? = null

    /**
     * The EID reply must be 23 bytes: a 5-byte header, 16 EID bytes and a 2-byte status. The whole
     * reply, status included, is stored as the approval, and it is assigned last so that a failure
     * before then leaves nothing approved.
     */
    @Synchronized
    override fun halBeginDownload(slot: Int) {
        selectHalSlot(slot)
        clearDownload()

        val eid = downloadResponse(GET_EID)
        require(eid.size == 23 && eid.take(5) == listOf<Byte>(
            0xBF.toByte(), 0x3E, 0x12, 0x5A, 16)) { "ISD-R is no longer selected; no download started" }
        require(successful(eid)) { "ISD-R is no longer selected; no download started" }
        downloadProfiles = readProfileStates()
        downloadEid = eid
    }

    /**
     * Synchronized locks are reentrant, so the synchronized callers can call this without blocking
     * themselves.
     */
    @Synchronized private fun clearDownload() {
        downloadEid = null
        downloadProfiles = null
        stagedDownload = null
    }

    /**
     * Each chunk must be 1 to 131072 bytes. first=true throws away any earlier staging, and the
     * total may not pass 16 MiB. Any failure drops the whole approval, not just the staged bytes.
     */
    @Synchronized
    override fun halStageDownload(slot: Int, chunk: ByteArray, first: Boolean) {
        selectHalSlot(slot)
        check(downloadEid != null) { "Download is not approved" }
        try {
            require(chunk.size in 1..128 * 1024) { "Invalid staging chunk size" }
            if (first) stagedDownload = java.io.ByteArrayOutputStream()
            val payload = checkNotNull(stagedDownload) { "No download package was started" }
            require(payload.size() + chunk.size <= 16 * 1024 * 1024) {
                "Download package too large"
            }
            payload.write(chunk)
        } catch (t: Throwable) {
            clearDownload()
            throw t
        }
    }

    // --- Download ----------------------------------------------------------
    @Synchronized
    override fun halDownload(slot: Int, payload: ByteArray, segmentLengths: IntArray): ByteArray {
        selectHalSlot(slot)
        // The approval snapshot set by halBeginDownload; without it nothing is sent.
        val expectedEid = downloadEid ?: error("Download is not approved; open preview again")
        try {
            // Staged bytes and the final payload share the same 16 MiB cap; for example, 16 MiB
            // already staged plus a 1-byte payload is rejected.
            val complete = stagedDownload?.let { partial ->
                require(partial.size().toLong() + payload.size <= 16 * 1024 * 1024) {
                    "Download package too large"
                }
                partial.toByteArray() + payload
            } ?: payload
            // Staging is cleared before validation, so a failed attempt cannot reuse the joined
            // package.
            stagedDownload = null
            validateHalDownload(complete, segmentLengths)

            // Recheck the card immediately before sending.
            check(downloadResponse(GET_EID).contentEquals(expectedEid)) {
                "Card or channel changed; download stopped without retry"
            }
            // The second byte of the command tag; validateHalDownload has already limited it to
            // 0x2E, 0x38, 0x21 or 0x36.
            val kind = complete[1].toInt() and 0xFF
            val expectedProfiles = checkNotNull(downloadProfiles) { "No approved profile snapshot" }
            // For commands 0x21 and 0x36, the profile states must still match the snapshot taken
            // at approval.
            if (kind in listOf(0x21, 0x36)) {
                check(readProfileStates() == expectedProfiles) { "Profiles changed during preview; no write sent" }
            }
            var response = ByteArray(0)
            // Sends the blocks in order and stops at the first reply that is not 90 00, returning
            // that reply after clearing the approval.
            for (block in halDownloadBlocks(complete, segmentLengths)) {
                response = downloadResponse(block)
                if (!successful(response)) {
                    clearDownload()
                    return response
                }
            }
            // After 0x36, exactly one new disabled profile must appear and the approval ends. For
            // the other kinds the approval stays for further halDownload calls.
            if (kind == 0x36) {
                checkHalAddedProfile(expectedProfiles, readProfileStates())
                clearDownload()
            }
            return response
        } catch (t: Throwable) {
            clearDownload()
            throw t
        }
    }

    /**
     * Sends the profile-state request, stitches the reply and parses it strictly; any malformed
     * reply throws.
     */
    private fun readProfileStates(): Map<List<Byte>, Int> =
        halProfileStates(downloadResponse(GET_PROFILE_STATES))

    @Synchronized
    override fun halSwitchProfile(
        slot: Int,
        iccid: ByteArray,
        expectedEid: ByteArray,
        enable: Boolean,
    ): ByteArray {
        // The request is built first, so a malformed ICCID or EID fails before any card traffic.
        selectHalSlot(slot)
        clearDownload()
        val request = halSwitchRequest(iccid, expectedEid, enable)
        val eid = downloadResponse(GET_EID)
        // Compares the full GetEID reply, including 90 00, against the one expected for the
        // caller's EID.
        check(eid.contentEquals(eidResponse(expectedEid))) { "Card changed; no switch sent" }

        val profiles = readProfileStates()
        // Enabling requires current state 0 and disabling requires state 1. A missing ICCID gives
        // null and fails.
        val accepted = profiles[iccid.toList()] == if (enable) 0 else 1
        check(accepted) { "Target profile is missing or not in the expected state; no switch sent" }

        // Second read of the EID and the profiles right before sending, so a change after the
        // first check still stops the switch.
        val beforeSwitch = downloadResponse(GET_EID)
        check(beforeSwitch.contentEquals(eid) && readProfileStates() == profiles) {
            "Card or profiles changed; no switch sent"
        }

        val switchTag = if (enable) 0xBF31 else 0xBF32
        // When the send throws, the card may already have switched, so the channel is dropped and
        // the failure is marked uncertain.
        val switchResponse = try {
            downloadResponse(storeData(request))
        } catch (e: Throwable) {
            ownedChannels.remove(slot)
            throw IllegalStateException("SE HAL switch reply uncertain; do not retry", e)
        }
        // A recognised failure result means the card refused the switch.
        val knownFailure = runCatching {
            if (halResultOk(switchResponse, switchTag)) {
                false
            } else {
                val category = switchResponse[switchResponse.size - 3].toInt() and 0xFF
                category in when (switchTag) {
                    0xBF31 -> listOf(1, 2, 3, 4, 5, 6, 7, 9, 10)
                    0xBF32 -> listOf(1, 2, 3, 5, 6, 7, 9)
                    else -> emptyList()
                }
            }
        }.getOrDefault(false)
        val explicitlyProven = runCatching {
            halResultOk(switchResponse, switchTag)
        }.getOrDefault(false)
        // SW1 0x91: the card has a pending proactive command.
        val refreshRequested =
            switchResponse.size >= 2 && switchResponse[switchResponse.size - 2] == 0x91.toByte()
        // Unless the switch was refused, the owned channel is no longer reliable.
        if (!knownFailure) ownedChannels.remove(slot)
        // A reply proven neither refused, nor successful, nor carrying SW1 0x91 is uncertain; the
        // channel is already gone at this point.
        if (!knownFailure && !explicitlyProven && !refreshRequested) {
            throw IllegalStateException("SE HAL switch reply uncertain; do not retry")
        }
        return switchResponse
    }

    /**
     * The EID must be 16 bytes whose two nibbles are each in 0..9. The stitched reply must then
     * equal the expected GetEID reply exactly.
     */
    private fun readCheckedEid(expectedEid: ByteArray): ByteArray {
        require(expectedEid.size == 16 && expectedEid.all {
            (it.toInt() and 0x0F) <= 9 && ((it.toInt() and 0xFF) ushr 4) <= 9
        }) { "" }
        val eid = downloadResponse(GET_EID)
        check(eid.contentEquals(eidResponse(expectedEid))) { "Card changed; no mutation sent" }
        return eid
    }

    @Synchronized
    override fun halRenameProfile(
        slot: Int,
        iccid: ByteArray,
        expectedEid: ByteArray,
        nickname: ByteArray,
    ): ByteArray {
        selectHalSlot(slot)
        // Renaming places no limit on the profile's state, unlike deletion.
        return mutateProfile(iccid, expectedEid, halRenameRequest(iccid, expectedEid, nickname), false)
    }

    @Synchronized
    override fun halDeleteProfile(slot: Int, iccid: ByteArray, expectedEid: ByteArray): ByteArray {
        selectHalSlot(slot)
        return mutateProfile(iccid, expectedEid, halDeleteRequest(iccid, expectedEid), true)
    }

    /**
     * Checks the EID and profile states twice around the decision and then sends the request as
     * one segment, split into 120-byte blocks. A non-90 00 block reply is returned at once,
     * unverified.
     */
    private fun mutateProfile(
        iccid: ByteArray,
        expectedEid: ByteArray,
        request: ByteArray,
        delete: Boolean,
    ): ByteArray {
        clearDownload()
        readCheckedEid(expectedEid)
        val profiles = readProfileStates()
        val state = profiles[iccid.toList()]
        // The target must be listed. Deletion additionally needs state 0; rename accepts either
        // state.
        check(iccid.toList() in profiles && (!delete || state == 0)) {
            "Target missing or enabled; no mutation sent"
        }
        readCheckedEid(expectedEid)
        check(readProfileStates() == profiles) { "Profiles changed; no mutation sent" }

        var response = ByteArray(0)
        for (block in halDownloadBlocks(request, intArrayOf(request.size))) {
            response = downloadResponse(block)
            if (!successful(response)) return response
        }
        // Only a result of 0 is verified. A delete expects the ICCID gone and every other entry
        // unchanged, while a rename expects an identical map. Any other result is returned without
        // verification.
        if (halResultOk(response, if (delete) 0xBF33 else 0xBF29)) {
            val expected = if (delete) profiles - setOf(iccid.toList()) else profiles
            check(readProfileStates() == expected) { "Mutation state not verified; do not retry" }
        }
        return response
    }

    @Synchronized
    override fun halRemoveNotification(
        slot: Int,
        sequence: Int,
        expectedEid: ByteArray,
        expectedResponse: ByteArray,
    ): ByteArray {
        // The expected notification reply must parse as BF2B holding one A0 that holds exactly one
        // element, and must be 7 to 131072 bytes long.
        selectHalSlot(slot)
        val request = halNotificationRequest(0xBF30, sequence)
        require(expectedResponse.size in 7..131072) { "Invalid notification snapshot" }
        val lone = halBerFields(expectedResponse).single()
        require(lone.first == 0xBF2B) { "Invalid notification response root" }
        val payload = halBerFields(lone.second).single()
        require(payload.first == 0xA0 &&
            halBerFields(payload.second).size == 1) { "Require one backed-up notification" }

        clearDownload()
        readCheckedEid(expectedEid)
        val beforeProfiles = readProfileStates()
        // Reads the notification list for this sequence number; it must equal the caller's
        // snapshot plus 90 00 byte for byte before the removal is sent.
        val beforeNotification =
            downloadResponse(storeData(halNotificationRequest(0xBF2B, sequence)))
        check(beforeNotification.contentEquals(expectedResponse + hex("9000"))) {
            "Notification changed or missing; no removal sent"
        }
        readCheckedEid(expectedEid)
        // The removal reply is returned without parsing its result; only the unchanged profile
        // states are checked afterwards.
        val response = downloadResponse(storeData(request))
        check(readProfileStates() == beforeProfiles) {
            "Profile state changed during notification removal; do not retry"
        }
        return response
    }

    /**
     * True only when the last two bytes are 90 00; shorter replies are false.
     */
    private fun successful(r: ByteArray) =
        r.size >= 2 && r[r.size - 2] == 0x90.toByte() && r.last() == 0.toByte()

    /** GET RESPONSE stitching. */
    private fun downloadResponse(apdu: ByteArray): ByteArray {
        // Each reply's data, minus its status, is appended. SW1 0x61 means SW2 more bytes are
        // waiting; any other status is appended and ends the loop. The loop is capped at 2048
        // rounds and roughly 1 MiB.
        var next = apdu
        val out = java.io.ByteArrayOutputStream()
        repeat(2048) {
            val r = halCall(8, next)
            check(r.size >= 2) { "Short SE HAL reply; download stopped without retry" }
            out.write(r, 0, r.size - 2)
            val sw1 = r[r.size - 2].toInt() and 0xFF
            val sw2 = r.last().toInt() and 0xFF
            if (sw1 != 0x61) {
                out.write(sw1)
                out.write(sw2)
                return out.toByteArray()
            }
            check(out.size() <= 1024 * 1024) { "SE HAL response too large" }
            // GET RESPONSE on the owned channel for the SW2 bytes that wait.
            next = byteArrayOf(0x01, 0xC0.toByte(), 0, 0, sw2.toByte())
        }
        error("Too many GET RESPONSEs; download stopped without retry")
    }

    /**
     * Runs one HAL transaction. Code 8 is the APDU path, which reopens parked channels, requires
     * an owned or borrowed channel and checks for invalidation both before and after the send.
     */
    private fun halCall(code: Int, apdu: ByteArray?): ByteArray {
        abandonInvalidatedSessions()
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            // remove() returns true only when the slot was parked, so the reopen happens once and
            // the slot then counts as owned.
            if (code == 8 && halSlot !in ownedChannels && parkedSlots.remove(halSlot)) {
                // Rebuild the channel after the inactivity close. The command
                // is not sent until it is selected again.
                openIsdR(halSlot)
            }
            data.writeInterfaceToken(IFACE)
            val owned = ownedChannels[halSlot]
            if (code == 8 && owned == null && halSlot !in borrowedSlots) {
                // Never invent success after an invalidation; force a user reconnect.
                throw IllegalStateException("SE HAL channel session lost; reconnect reader (no APDU sent)")
            }
            if (apdu != null) {
                data.writeByteArray(if (code == 8 && owned != null)
                    halOwnedApdu(apdu, owned.second) else apdu)
            }

            if (code == 8 && invalidation.hasChanged(halSlot)) {
                throw IllegalStateException("SIM changed; reconnect reader (no APDU sent)")
            }
            // An owned channel's APDUs go to the binder that opened it, not to a fresh lookup.
            val b = owned?.first ?: hal()
            if (!b.transact(code, data, reply, 0)) error("SE HAL rejected the request")
            reply.readException()
            if (code == 8 && invalidation.hasChanged(halSlot)) {
                throw IllegalStateException("SIM changed during APDU; reply uncertain, do not retry")
            }
            return reply.createByteArray()
                ?: error("SE HAL returned no data")
        } catch (t: Throwable) {
            // Only APDU failures drop the slot's channel, borrowed mark and download; a failed ATR
            // read leaves them in place.
            if (code == 8) {
                // A failed APDU drops the session and any pending download.
                ownedChannels.remove(halSlot)
                borrowedSlots.remove(halSlot)
                clearDownload()
            }
            throw t
        } finally {
            data.recycle()
            reply.recycle()
            // Runs even after a failure, so each call restarts the idle countdown.
            touch()
        }
    }

    /**
     * JNI functions that resolve in the library loaded by prepare; calling them before a
     * successful prepare throws UnsatisfiedLinkError.
     */
    private external fun nativeOpenBus(): Int
    private external fun nativeBusNode(fd: Int): Int
    private external fun nativeSend(fd: Int, node: Int, port: Int, data: ByteArray): Int
    private external fun nativeReceive(fd: Int, timeoutMs: Int): ByteArray
    private external fun nativeCloseBus(fd: Int)
}

/**
 * Reads byte i as an unsigned value from 0 to 255.
 */
private fun u(bs: ByteArray, i: Int) = bs[i].toInt() and 0xFF

/**
 * Accepts two shapes only. The first is a 5-byte GET RESPONSE with class 01 or 81 and P1 and P2
 * both zero. The second is a final STORE DATA, 81 E2 91 00, carrying one short TLV whose tag is BF
 * followed by one of six listed bytes. For example, GET_EID (11 bytes, Lc 6, inner length 3)
 * passes.
 */
fun isAllowedHalReadApdu(apdu: ByteArray): Boolean {
    if (apdu.size < 5) return false
    if (u(apdu, 1) == 0xC0)
        return apdu.size == 5 && listOf(0x01, 0x81).contains(u(apdu, 0)) &&
            u(apdu, 2) == 0 && u(apdu, 3) == 0

    if (apdu.size < 8 || u(apdu, 0) != 0x81 || u(apdu, 1) != 0xE2 ||
        u(apdu, 2) != 0x91 || u(apdu, 3) != 0x00) return false

    val n = u(apdu, 4)
    // Lc must cover the rest of the APDU exactly, with or without one trailing Le byte.
    if (apdu.size != n + 5 && apdu.size != n + 6) return false
    // The inner length must be a single byte below 0x80, and Lc must equal that length plus the 3
    // header bytes, so no second TLV can follow.
    return u(apdu, 5) == 0xBF && listOf(0x20, 0x22, 0x28, 0x2B, 0x2D, 0x3E).contains(u(apdu, 6)) &&
        u(apdu, 7) < 0x80 && n == u(apdu, 7) + 3
}

// The slot's channel is released unless the reply reports an error from before the operation started.
inline fun halRefreshOperation(
    ownedChannels: MutableMap<Int, *>,
    slot: Int,
    responseTag: Int,
    transmit: () -> ByteArray
): ByteArray {
    // When transmit throws, the outcome is unknown, so the channel is dropped.
    val r = try { transmit() } catch (t: Throwable) {
        ownedChannels.remove(slot)
        throw IllegalStateException("SE HAL switch reply uncertain; do not retry", t)
    }
    // Applies the same refusal lists as halSwitchProfile: a parsed non-zero result whose byte at
    // size-3 is listed counts as refused; a parse failure does not.
    val preoperation = runCatching {
        !halResultOk(r, responseTag) && (when (responseTag) {
            0xBF31 -> listOf(1, 2, 3, 4, 5, 6, 7, 9, 10)
            0xBF32 -> listOf(1, 2, 3, 5, 6, 7, 9)
            else -> emptyList()
        }).contains(r[r.size - 3].toInt() and 255)
    }.getOrDefault(false)
    val completed = runCatching { halResultOk(r, responseTag) }.getOrDefault(false)
    val swComplete = r.size >= 2 && r[r.size - 2] == 0x91.toByte()
    if (!preoperation && !completed && !swComplete) {
        ownedChannels.remove(slot)
        throw IllegalStateException("SE HAL switch reply uncertain; do not retry")
    }
    // The channel survives only when the card refused the operation before it began.
    if (!preoperation) ownedChannels.remove(slot)
    return r
}

/**
 * Accepts a package of 3 bytes to 16 MiB that is a single BF tag (0x2E, 0x38, 0x21 or 0x36) whose
 * BER length covers the rest exactly. Only 0x36 may be split into several segments, and the
 * segment lengths must sum to the package size.
 */
fun validateHalDownload(p: ByteArray, segments: IntArray) {
    require(p.size in 3..0x1000000 && p[0] == 0xBF.toByte()) { "Invalid ES10b request" }
    val c = u(p, 1).also { require(it in listOf(0x2E, 0x38, 0x21, 0x36)) { "Only ES10b download commands are allowed" } }
    var i = 2
    // Long-form lengths use 1 to 3 bytes. For example, BF 36 82 01 F4 gives n = 500 and i = 5, so
    // the package must be exactly 505 bytes.
    var n = u(p, i++)
    if ((n and 0x80) != 0) {
        val b = n and 127
        require(b in 1..3 && p.size >= b + 3) { "Invalid BER length" }
        n = (0 until b).fold(0) { a, k -> (a shl 8) or u(p, i + k) }
        i += b
    }
    // 0x2E must carry an empty value, while every other command needs a non-empty one.
    require(i + n == p.size && (if (c == 0x2E) n == 0 else n > 0)) { "Incomplete or trailing ES10b data" }
    require(segments.isNotEmpty() && segments.size <= 65536 && segments.all { it > 0 } &&
        segments.sumOf { it.toLong() } == p.size.toLong()) { "Invalid BPP segmentation" }
    require(c == 0x36 || (segments.size == 1 && segments[0] == p.size)) { "Only BPP may have multiple segments" }
}

// Blocks carry at most 120 bytes; the last block of each segment is flagged and numbering restarts per segment.
fun halDownloadBlocks(p: ByteArray, segments: IntArray): Sequence<ByteArray> = sequence {
    // The offset carries across segments, and numbering restarts at 0 in each one. A 250-byte
    // segment gives blocks of 120 (P1 11, P2 0), 120 (11, 1) and 10 (91, 2).
    var offset = 0
    segments.forEach { segment ->
        val segmentEnd = offset + segment
        var sequenceNumber: Byte = 0
        while (offset < segmentEnd) {
            val n = min(120, segmentEnd - offset)
            val last = offset + n == segmentEnd
            // Each block is class 81, STORE DATA E2, P1, a sequence number, and Lc followed by the
            // data; no Le is added.
            yield(byteArrayOf(0x81.toByte(), 0xE2.toByte(),
                if (last) 0x91.toByte() else 0x11.toByte(), sequenceNumber++, n.toByte()) +
                p.copyOfRange(offset, offset + n))
            offset += n
        }
    }
}

/**
 * The ICCID must be 10 BCD bytes that start with 0x98, and only the last byte's high nibble may be
 * F. The EID must be 16 BCD bytes. The outer length 0x11 = 17 counts A0 0C, then 5A 0A with 10
 * ICCID bytes, then 81 01 FF.
 */
fun halSwitchRequest(iccid: ByteArray, eid: ByteArray, enable: Boolean): ByteArray {
    require(iccid.size == 10 && iccid[0] == 0x98.toByte()) { "Invalid ICCID" }
    require(iccid.withIndex().all { (i, b) ->
        val low = b.toInt() and 15
        val high = (b.toInt() and 255) ushr 4
        low <= 9 && (high <= 9 || (i == 9 && high == 15))
    }) { "Invalid ICCID BCD" }
    if (eid.size != 16 || eid.any { (it.toInt() and 15) > 9 || ((it.toInt() and 255) ushr 4) > 9 }) throw IllegalArgumentException("")
    val operation = (if (enable) 0x31 else 0x32).toByte()
    // Enable/DisableProfile { A0 { 5A ICCID } refreshFlag 81 01 FF }
    return byteArrayOf(0xBF.toByte(), operation, 0x11, 0xA0.toByte(), 0x0C, 0x5A, 0x0A) + iccid +
        byteArrayOf(0x81.toByte(), 0x01, 0xFF.toByte())
}

/**
 * Parses strictly: the reply must end in 90 00, the BF2D root must hold a single A0, and each E3
 * entry must carry exactly one 5A and one 9F70 with state 0 or 1. Duplicate ICCIDs and more than
 * one enabled profile are rejected. The minimal 7-byte reply BF 2D 02 A0 00 90 00 gives an empty
 * map.
 */
fun halProfileStates(response: ByteArray): Map<List<Byte>, Int> {
    require(response.size in 7..1048576 && response.takeLast(2) == listOf<Byte>(0x90.toByte(), 0.toByte())) {
        "Invalid profile-list status"
    }
    val root = halBerFields(response.copyOfRange(0, response.size - 2)).single()
    require(root.first == 0xBF2D) { "Wrong profile-list root" }
    val list = halBerFields(root.second).single()
    require(list.first == 0xA0) { "Profile list returned an error" }
    val out = mutableMapOf<List<Byte>, Int>()
    halBerFields(list.second).forEach { entry ->
        require(entry.first == 0xE3) { "Wrong profile tag" }
        val fields = halBerFields(entry.second)
        require(fields.count { it.first == 0x5A } == 1 && fields.count { it.first == 0x9F70 } == 1) {
            "Missing or duplicate profile fields"
        }
        val iccid = fields.single { it.first == 0x5A }.second
        // Called only for its ICCID checks; the request it builds is discarded.
        halSwitchRequest(iccid, ByteArray(16), true)
        val stateBytes = fields.single { it.first == 0x9F70 }.second
        require(stateBytes.size == 1 && stateBytes[0] in 0..1) { "Unknown profile state" }
        require(out.put(iccid.toList(), stateBytes[0].toInt()) == null) { "Duplicate ICCID" }
    }
    require(out.values.count { it == 1 } <= 1) { "Multiple enabled ports are not supported" }
    return out
}

/**
 * Passes only when exactly one key was added, with state 0, and every earlier entry kept its
 * state.
 */
fun checkHalAddedProfile(before: Map<List<Byte>, Int>, after: Map<List<Byte>, Int>) {
    check(after.size == before.size + 1 && before.all { after[it.key] == it.value } &&
        after.filterKeys { it !in before }.values.single() == 0) {
        "Installation state not verified or existing profiles changed; do not retry"
    }
}

/**
 * Parses a flat run of TLVs at one level without descending into values. Empty input gives an
 * empty list, and truncated input throws.
 */
fun halBerFields(data: ByteArray): List<Pair<Int, ByteArray>> {
    var pos = 0
    fun next(): Int { require(pos < data.size) { "Truncated profile TLV" }; return u(data, pos++) }
    return buildList {
        while (pos < data.size) {
            var tag = next()
            // A low tag part of 1F takes exactly one more byte, whose top bit must be clear; for
            // example, 9F 70 gives 0x9F70.
            if ((tag and 0x1F) == 0x1F) {
                val continuation = next(); require((continuation and 0x80) == 0) { "Unsupported profile tag" }
                tag = (tag shl 8) or continuation
            }
            var n = next()
            if (n >= 0x80) {
                val extra = n and 127; require(extra in 1..3) { "Invalid profile BER length" }
                // Example: 82 01 F4 reads two length bytes, giving 500.
                n = (0 until extra).fold(0) { a, _ -> (a shl 8) or next() }
            }
            require(n <= data.size - pos) { "Truncated profile value" }
            add(tag to data.copyOfRange(pos, pos + n)); pos += n
        }
    }
}

/**
 * Tags up to 255 take one byte and larger tags take two; lengths use short form, 81 or 82. For
 * example, a 200-byte value gets length 81 C8.
 */
fun halTlv(tag: Int, value: ByteArray): ByteArray {
    require(value.size <= 65535)
    val tagBytes = if (tag <= 255) byteArrayOf(tag.toByte()) else byteArrayOf((tag ushr 8).toByte(), tag.toByte())
    val length = when {
        value.size < 128  -> byteArrayOf(value.size.toByte())
        value.size < 256  -> byteArrayOf(0x81.toByte(), value.size.toByte())
        else              -> byteArrayOf(0x82.toByte(), (value.size ushr 8).toByte(), value.size.toByte())
    }
    return tagBytes + length + value
}

/**
 * halSwitchRequest runs only to validate the ICCID and EID; the result is BF33 holding 5A and the
 * ICCID.
 */
fun halDeleteRequest(iccid: ByteArray, eid: ByteArray) =
    halSwitchRequest(iccid, eid, true).let {
        halTlv(0xBF33, halTlv(0x5A, iccid))
    }

/**
 * The nickname must be at most 256 bytes and must come back byte for byte from a UTF-8 round trip,
 * which rules out malformed input. It may have at most 64 code points and no NUL.
 */
fun halRenameRequest(iccid: ByteArray, eid: ByteArray, nickname: ByteArray): ByteArray {
    halSwitchRequest(iccid, eid, true)
    require(nickname.size <= 256) { "Nickname too long" }
    val decoded = String(nickname, Charsets.UTF_8)
    val strictUtf8 = decoded.toByteArray(Charsets.UTF_8).contentEquals(nickname) &&
        decoded.codePointCount(0, decoded.length) <= 64 && '\u0000' !in decoded
    require(strictUtf8) { "Invalid UTF-8 nickname or more than 64 characters" }
    return halTlv(0xBF29, halTlv(0x5A, iccid) + halTlv(0x90, nickname))
}

fun halNotificationRequest(tag: Int, sequence: Int): ByteArray {
    require(tag in listOf(0xBF2B, 0xBF30) && sequence >= 0) {
        "Invalid notification operation or sequence"
    }
    // BigInteger gives the shortest signed big-endian form. For example, 5 gives 80 01 05, and 200
    // gives 80 02 00 C8, where the leading zero keeps the number positive.
    val requestedSequence = halTlv(0x80, BigInteger.valueOf(sequence.toLong()).toByteArray())
    return halTlv(tag, if (tag == 0xBF2B) halTlv(0xA0, requestedSequence) else requestedSequence)
}

/**
 * Requires 90 00, a single root with the given tag and a single one-byte 0x80 child, and returns
 * whether that byte is 0. Anything else throws, so some callers wrap it in runCatching.
 */
fun halResultOk(response: ByteArray, tag: Int): Boolean {
    require(response.size >= 2 && response.takeLast(2) == listOf<Byte>(0x90.toByte(), 0.toByte())) {
        "Invalid mutation status"
    }
    val root = halBerFields(response.copyOfRange(0, response.size - 2)).single()
    require(root.first == tag) { "Wrong mutation response" }
    val result = halBerFields(root.second).single()
    require(result.first == 0x80 && result.second.size == 1) { "Missing mutation result" }
    return result.second[0] == 0.toByte()
}

// Channels from 4 upwards use the extended channel encoding in the class byte.
fun halOwnedApdu(apdu: ByteArray, channel: Int): ByteArray {
    // Only class 01 or 81 is accepted, and the 0x80 bit is kept. Channel 2 with 81 gives 0x82, and
    // channel 5 with 81 gives 0x80 | 0x41 = 0xC1. The input array is copied, not changed.
    require(channel in 1..19 && apdu.size >= 5) { "Invalid owned-channel APDU" }
    val supplied = u(apdu, 0) and 0x80
    require((apdu[0].toInt() and 255) == 0x81 || (apdu[0].toInt() and 255) == 0x01) { "Expected virtual channel 1" }
    return apdu.copyOf().also { it[0] = (supplied or if (channel < 4) channel else 0x40 + channel - 4).toByte() }
}
