package ee.welronia.nlpa2

import android.os.IBinder
import android.os.Parcel
import android.util.Log

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class QrtrUserService : IQrtrService.Stub() {

    companion object {
        private const val TAG = "QrtrUserService"
        private const val LIBRARY = "librust_lib_nlpa2.so"
        private const val IDLE_CLOSE_MS = 3000L
        private const val IFACE = "android.hardware.secure_element.ISecureElement"
        @Volatile private var loaded = false
    }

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

    override fun prepare(libraryDir: String, apkPath: String, abi: String) {
        if (loaded) return
        load(libraryDir, apkPath, abi)
        loaded = true
    }

    override fun openBus(): Int = nativeOpenBus().also { synchronized(sockets) { sockets.add(it) } }
    override fun busNode(fd: Int): Int = nativeBusNode(fd)
    override fun send(fd: Int, node: Int, port: Int, data: ByteArray) {
        nativeSend(fd, node, port, data)
    }
    override fun receive(fd: Int, timeoutMs: Int): ByteArray = nativeReceive(fd, timeoutMs)
    override fun closeBus(fd: Int) {
        synchronized(sockets) { sockets.remove(fd) }
        nativeCloseBus(fd)
    }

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

    override fun halInvalidateSessions(slot: Int) {
        invalidation.invalidate(slot)
    }

    private fun abandonInvalidatedSessions() {
        for (slot in 1..2) {
            if (invalidation.apply(slot, ownedChannels, borrowedSlots, parkedSlots) && slot == halSlot) {
                clearDownload()
            }
        }
    }

    private val sockets = mutableSetOf<Int>()
    private val borrowedSlots = mutableSetOf<Int>()
    private val ownedChannels = mutableMapOf<Int, Pair<IBinder, Int>>()
    private val parkedSlots = mutableSetOf<Int>()
    private var halSlot = 1    // SE HAL instance SIM1/SIM2
    private val invalidation = HalSessionInvalidation()
    private val idleTimer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "").apply { isDaemon = true }
    }
    private var idleClose: ScheduledFuture<*>? = null
    private var lastUse = 0L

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
        if (System.nanoTime() - lastUse < TimeUnit.MILLISECONDS.toNanos(IDLE_CLOSE_MS)) return
        abandonInvalidatedSessions()
        if (downloadEid != null) return
        for (slot in ownedChannels.keys.toList()) {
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

    private fun selectHalSlot(slot: Int) {
        require(slot in 1..2) { "Invalid SIM slot" }
        abandonInvalidatedSessions()
        if (downloadEid != null && slot != halSlot) {
            throw IllegalStateException("Another SIM slot has an active download session")
        }
        halSlot = slot
    }

    private fun hal(): IBinder {
        val sm = Class.forName("android.os.ServiceManager")
        val name = "android.hardware.secure_element.ISecureElement/SIM$halSlot"
        val b = sm.getMethod("getService", String::class.java).invoke(null, name) as? IBinder
            ?: error("SIM$halSlot HAL is unavailable")
        return b
    }

    @Synchronized
    override fun halUseBorrowed(slot: Int) {
        selectHalSlot(slot)
        if (slot in ownedChannels || slot in parkedSlots) {
            throw IllegalStateException("Disconnect owned channel first")
        }
        borrowedSlots.add(slot)
    }

    @Synchronized
    override fun halOpenOwned(slot: Int) {
        selectHalSlot(slot)
        if (slot in ownedChannels || slot in parkedSlots || slot in borrowedSlots) {
            throw IllegalStateException("Channel already connected; disconnect first")
        }
        openIsdR(slot)
        touch()
    }

    private fun openIsdR(slot: Int) {
        val b = hal()
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IFACE)
            data.writeByteArray(ByteArray(0))
            data.writeByte(0)
            if (!b.transact(6, data, reply, 0)) error("SE HAL rejected channel open")
            reply.readException()
            if (reply.readInt() != 1) error("Missing logical channel response")
            val responseEnd = reply.dataPosition()
            val responseSize = reply.readInt()
            if (responseSize < 12 || responseSize > reply.dataSize() - responseEnd) {
                error("Invalid logical channel response")
            }
            val ch = reply.readByte().toInt() and 0xFF
            // Reject impossible logical-channel numbers before they are
            // interpolated into CLA values or close APDUs.
            if (ch !in 1..19) error("Invalid owned channel number")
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

    @Synchronized
    override fun halCloseOwned(slot: Int) {
        selectHalSlot(slot)
        clearDownload()
        borrowedSlots.remove(slot)
        parkedSlots.remove(slot)
        releaseOwned(slot)
    }

    private fun releaseOwned(slot: Int) {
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
            if (!b.transact(1, data, reply, 0)) error("SE HAL rejected channel close")
            reply.readException()
        } catch (t: RuntimeException) {
            // A ServiceSpecificException with error code 1 leaves the close
            // unconfirmed; forget local ownership after logging, without retry.
            val isCardCommandError = t.javaClass.name ==
                    "android.os.ServiceSpecificException" &&
                    t.javaClass.getField("errorCode").getInt(t) == 1
            if (!isCardCommandError) throw t
            Log.w(TAG, "SIM$slot channel $ch close unconfirmed; ownership abandoned without retry", t)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    @Synchronized
    override fun halAtr(slot: Int): ByteArray {
        selectHalSlot(slot)
        return halCall(2, null)
    }

    @Synchronized
    override fun halEndDownload(slot: Int) {
        selectHalSlot(slot)
        clearDownload()
        touch()
    }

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
    private var downloadProfiles: Map<List<Byte>, Int>? = null
    private var stagedDownload: java.io.ByteArrayOutputStream? = null

    @Synchronized
    override fun halBeginDownload(slot: Int) {
        selectHalSlot(slot)
        clearDownload()

        val eid = downloadResponse(ByteArray(0))
        require(eid.size == 23 && eid.take(5) == listOf<Byte>(
            0xBF.toByte(), 0x3E, 0x12, 0x5A, 16)) { "ISD-R is no longer selected; no download started" }
        require(successful(eid)) { "ISD-R is no longer selected; no download started" }
        downloadProfiles = readProfileStates()
        downloadEid = eid
    }

    @Synchronized private fun clearDownload() {
        downloadEid = null
        downloadProfiles = null
        stagedDownload = null
    }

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
        val expectedEid = downloadEid ?: error("Download is not approved; open preview again")
        try {
            val complete = stagedDownload?.let { partial ->
                require(partial.size().toLong() + payload.size <= 16 * 1024 * 1024) {
                    "Download package too large"
                }
                partial.toByteArray() + payload
            } ?: payload
            stagedDownload = null
            validateHalDownload(complete, segmentLengths)

            // Recheck the card immediately before sending.
            check(downloadResponse(ByteArray(0)).contentEquals(expectedEid)) {
                "Card or channel changed; download stopped without retry"
            }
            val kind = complete[1].toInt() and 0xFF
            val expectedProfiles = checkNotNull(downloadProfiles) { "No approved profile snapshot" }
            if (kind in listOf(0x21, 0x36)) {
                check(readProfileStates() == expectedProfiles) { "Profiles changed during preview; no write sent" }
            }
            var response = ByteArray(0)
            for (block in halDownloadBlocks(complete, segmentLengths)) {
                response = downloadResponse(block)
                if (!successful(response)) {
                    clearDownload()
                    return response
                }
            }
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

    private fun readProfileStates(): Map<List<Byte>, Int> =
        halProfileStates(downloadResponse(ByteArray(0)))

    @Synchronized
    override fun halSwitchProfile(
        slot: Int,
        iccid: ByteArray,
        expectedEid: ByteArray,
        enable: Boolean,
    ): ByteArray {
        selectHalSlot(slot)
        clearDownload()
        val afterEid = halSwitchRequest(iccid, expectedEid, enable)
        val afterEidResponse = downloadResponse(ByteArray(0))
        val expectedAfterEid = byteArrayOf() + expectedEid + byteArrayOf()
        check(afterEidResponse.contentEquals(expectedAfterEid)) { "Card changed; no switch sent" }

        val profiles = readProfileStates()
        val accepted = profiles[iccid.toList()] == if (enable) 0 else 1
        check(accepted) { "Target profile is missing or not in the expected state; no switch sent" }

        val beforeSwitch = downloadResponse(ByteArray(0))
        check(beforeSwitch.contentEquals(afterEidResponse) && readProfileStates() == profiles) {
            "Card or profiles changed; no switch sent"
        }

        val switchTag = if (enable) 0xBF31 else 0xBF32
        val switchResponse = try {
            downloadResponse(byteArrayOf() + afterEid)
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
        if (!knownFailure && !explicitlyProven && !refreshRequested) {
            throw IllegalStateException("SE HAL switch reply uncertain; do not retry")
        }
        return switchResponse
    }

    private fun readCheckedEid(expectedEid: ByteArray): ByteArray {
        require(expectedEid.size == 16 && expectedEid.all {
            (it.toInt() and 0x0F) <= 9 && ((it.toInt() and 0xFF) ushr 4) <= 9
        }) { "" }
        val eid = downloadResponse(ByteArray(0))
        check(eid.contentEquals(byteArrayOf() + expectedEid + byteArrayOf())) { "Card changed; no mutation sent" }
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
        return mutateProfile(iccid, expectedEid, halRenameRequest(iccid, expectedEid, nickname), false)
    }

    @Synchronized
    override fun halDeleteProfile(slot: Int, iccid: ByteArray, expectedEid: ByteArray): ByteArray {
        selectHalSlot(slot)
        return mutateProfile(iccid, expectedEid, halDeleteRequest(iccid, expectedEid), true)
    }

    private fun mutateProfile(
        iccid: ByteArray,
        expectedEid: ByteArray,
        request: ByteArray,
        delete: Boolean,
    ): ByteArray {
        clearDownload()
        readCheckedEid(expectedEid)
        val profiles = readProfileStates()
        val enabled = profiles[iccid.toList()]
        check(iccid.toList() in profiles && (!delete || enabled == 0)) {
            "Target missing or enabled; no mutation sent"
        }
        readCheckedEid(expectedEid)
        check(readProfileStates() == profiles) { "Profiles changed; no mutation sent" }

        var response = ByteArray(0)
        for (block in halDownloadBlocks(request, intArrayOf(request.size))) {
            response = downloadResponse(block)
            if (!successful(response)) return response
        }
        if (halResultOk(response, if (delete) 0xBF33 else 0xBF29)) {
            val expected = if (delete) profiles - iccid.toList() else profiles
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
        val beforeNotification =
            downloadResponse(byteArrayOf() + halNotificationRequest(0xBF2B, sequence))
        check(beforeNotification.contentEquals(expectedResponse + byteArrayOf())) {
            "Notification changed or missing; no removal sent"
        }
        readCheckedEid(expectedEid)
        val response = downloadResponse(byteArrayOf() + request)
        check(readProfileStates() == beforeProfiles) {
            "Profile state changed during notification removal; do not retry"
        }
        return response
    }

    private fun successful(r: ByteArray) =
        r.size >= 2 && r[r.size - 2] == 0x90.toByte() && r.last() == 0.toByte()

    /** GET RESPONSE stitching. */
    private fun downloadResponse(apdu: ByteArray): ByteArray {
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
            next = byteArrayOf()
        }
        error("Too many GET RESPONSEs; download stopped without retry")
    }

    private fun halCall(code: Int, apdu: ByteArray?): ByteArray {
        abandonInvalidatedSessions()
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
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
            val b = owned?.first ?: hal()
            if (!b.transact(code, data, reply, 0)) error("SE HAL rejected the request")
            reply.readException()
            if (code == 8 && invalidation.hasChanged(halSlot)) {
                throw IllegalStateException("SIM changed during APDU; reply uncertain, do not retry")
            }
            val response = reply.createByteArray()
                ?: error("SE HAL returned no data")
            return response
        } catch (t: Throwable) {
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
            touch()
        }
    }

    private external fun nativeOpenBus(): Int
    private external fun nativeBusNode(fd: Int): Int
    private external fun nativeSend(fd: Int, node: Int, port: Int, data: ByteArray): Int
    private external fun nativeReceive(fd: Int, timeoutMs: Int): ByteArray
    private external fun nativeCloseBus(fd: Int)
}
