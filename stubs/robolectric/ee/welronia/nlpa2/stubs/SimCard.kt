// Stand-in for a SIM with an eUICC (a device). One card keeps its EID, ATR, profiles
// (ICCID -> enabled or disabled, nickname) and notifications, and answers the APDUs it is sent:
// SELECT and logical channels, GET RESPONSE, and STORE DATA blocks carrying SGP.22 ES10
// requests, which it answers from its own state. It is reached through TelephonyManager
// (ShadowSimTelephonyManager) and as the SE HAL binder (SecureElementHal).
package ee.welronia.nlpa2.stubs

import ee.welronia.nlpa2.halBerFields as fields
import ee.welronia.nlpa2.halTlv as tlv
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom

class SimCard(val eid: ByteArray, val atr: ByteArray) {

    class Profile(var enabled: Boolean, var nickname: String)

    /** ICCID (its ten BCD bytes, as hex) -> profile. */
    val profiles = linkedMapOf<String, Profile>()

    /** Sequence number -> notification metadata (BF2F). */
    val notifications = sortedMapOf<Int, ByteArray>()

    private class Channel(val isdR: Boolean) {
        var blocks = ByteArrayOutputStream()
        var nextBlock = 0
        var pending: ByteArray? = null
        var pendingStatus = 0x9000
        var boundPackage: ByteArrayOutputStream? = null
        var boundPackageSize = 0
    }

    private val channels = mutableMapOf(0 to Channel(isdR = false))
    private val random = SecureRandom()
    private var nextSequence = 1

    fun addProfile(iccid: String, enabled: Boolean, nickname: String = "") {
        profiles[iccid.lowercase()] = Profile(enabled, nickname)
    }

    /** Opens a logical channel on [aid]: its number and the SELECT response, or null. */
    @Synchronized
    fun openChannel(aid: ByteArray): Pair<Int, ByteArray>? {
        // Any AID but ISD-R is refused, whereas a real UICC would also open its other
        // applications.
        if (!aid.contentEquals(ISD_R)) return null
        val number = (1..19).firstOrNull { it !in channels } ?: return null
        channels[number] = Channel(isdR = true)
        return number to tlv(0x6F, tlv(0x84, aid)) + status(0x9000)
    }

    @Synchronized
    fun closeChannel(number: Int): Boolean = number != 0 && channels.remove(number) != null

    @Synchronized
    fun transmit(apdu: ByteArray): ByteArray {
        if (apdu.size < 4) return status(0x6700)
        val cla = apdu[0].toInt() and 0xFF
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        val number = if (cla and 0x40 != 0) 4 + (cla and 0x0F) else cla and 0x03
        val channel = channels[number] ?: return status(0x6881)
        val lc = if (apdu.size > 5) apdu[4].toInt() and 0xFF else 0
        if (apdu.size > 5 && apdu.size < 5 + lc) return status(0x6700)
        val data = apdu.copyOfRange(minOf(5, apdu.size), minOf(5, apdu.size) + lc)
        return when (ins) {
            0xC0 -> channel.pending?.let { respond(channel, it, channel.pendingStatus) } ?: status(0x6985)
            // Only SELECT by AID of ISD-R is known, so a file SELECT, the MF included, gives 6A82
            // where a real UICC would find the file.
            0xA4 -> if (p1 == 0x04 && data.contentEquals(ISD_R)) {
                channels[number] = Channel(isdR = true)
                tlv(0x6F, tlv(0x84, data)) + status(0x9000)
            } else status(0x6A82)
            0xE2 -> if (channel.isdR) storeData(channel, p1, p2, data) else status(0x6985)
            else -> status(0x6D00)
        }
    }

    // --- STORE DATA: blocks numbered from 0, P1 0x11 while more follow, 0x91 on the last ------

    private fun storeData(channel: Channel, p1: Int, p2: Int, data: ByteArray): ByteArray {
        if (p2 != channel.nextBlock || (p1 != 0x11 && p1 != 0x91)) {
            channel.blocks = ByteArrayOutputStream()
            channel.nextBlock = 0
            return status(0x6A86)
        }
        channel.blocks.write(data)
        channel.nextBlock++
        if (p1 == 0x11) return status(0x9000)
        val request = channel.blocks.toByteArray()
        channel.blocks = ByteArrayOutputStream()
        channel.nextBlock = 0
        channel.boundPackage?.let { return loadBoundPackage(channel, it, request) }
        if (request.size > 3 && request[0] == 0xBF.toByte() && request[1] == 0x36.toByte()) {
            // A bound profile package comes in segments, each a STORE DATA sequence of its own.
            channel.boundPackage = ByteArrayOutputStream()
            channel.boundPackageSize = declaredSize(request)
            return loadBoundPackage(channel, channel.boundPackage!!, request)
        }
        val (tag, body) = runCatching { fields(request).single() }.getOrNull() ?: return status(0x6A80)
        val inner = runCatching { fields(body) }.getOrNull() ?: return status(0x6A80)
        // ES10 requests not listed here, GetEuiccInfo1 and GetEuiccInfo2 among them, get 6A88,
        // though a real eUICC answers them.
        val answer = runCatching<ByteArray?> { when (tag) {
            0xBF3E -> tlv(0xBF3E, tlv(0x5A, eid))
            0xBF2D -> profilesInfo(inner)
            0xBF31, 0xBF32 -> return switchProfile(channel, tag, inner)
            0xBF33 -> tlv(tag, tlv(0x80, byteArrayOf(deleteProfile(iccidOf(inner)).toByte())))
            0xBF29 -> tlv(tag, tlv(0x80, byteArrayOf(setNickname(iccidOf(inner), inner).toByte())))
            0xBF2B -> retrieveNotifications(inner)
            0xBF30 -> {
                val removed = notifications.remove(sequenceOf(inner.find(0x80))) != null
                tlv(tag, tlv(0x80, byteArrayOf(if (removed) 0 else 1)))
            }
            0xBF2E -> tlv(tag, tlv(0x80, ByteArray(16).also(random::nextBytes)))
            0xBF38 -> inner.signedPart().let { part ->
                signed(tag, part, tlv(0x83, part.find(0x83) ?: ByteArray(0)) + tlv(0x84, part.find(0x84) ?: ByteArray(0)))
            }
            // The one-time public key is 64 random bytes after 04: it has the form of an
            // uncompressed point but does not come from a generated key pair.
            0xBF21 -> signed(tag, inner.signedPart(),
                tlv(0x5F49, byteArrayOf(0x04) + ByteArray(64).also(random::nextBytes)))
            else -> return status(0x6A88)
        } }.getOrNull() ?: return status(0x6A80)
        return respond(channel, answer, 0x9000)
    }

    /** The fields of the signed part (30) of an AuthenticateServer or PrepareDownload request. */
    private fun List<Pair<Int, ByteArray>>.signedPart() = fields(find(0x30) ?: ByteArray(0))

    /** Answers AuthenticateServer / PrepareDownload with the transaction id they carry. */
    private fun signed(tag: Int, signedPart: List<Pair<Int, ByteArray>>, rest: ByteArray): ByteArray? {
        val transactionId = signedPart.find(0x80) ?: return null
        val euiccSigned = tlv(0x30, tlv(0x80, transactionId) + rest)
        // The signature is a SHA-256 digest over the EID and the signed data, not an ECDSA
        // signature made with an eUICC key, and no eUICC or EUM certificate is added as a real
        // card would add.
        val signature = MessageDigest.getInstance("SHA-256").digest(eid + euiccSigned)
        return tlv(tag, tlv(0xA0, euiccSigned + tlv(0x5F37, signature)))
    }

    /** The whole size (tag, length, value) of the field with a two-byte tag that [data] starts. */
    private fun declaredSize(data: ByteArray): Int {
        var pos = 2
        var length = data[pos++].toInt() and 0xFF
        if (length > 0x80) {
            length = (0 until (length and 0x7F)).fold(0) { n, _ -> (n shl 8) or (data[pos++].toInt() and 0xFF) }
        }
        return pos + length
    }

    private fun loadBoundPackage(channel: Channel, buffer: ByteArrayOutputStream, segment: ByteArray): ByteArray {
        buffer.write(segment)
        if (buffer.size() < channel.boundPackageSize) return status(0x9000)
        channel.boundPackage = null
        val (_, body) = runCatching { fields(buffer.toByteArray()).single() }.getOrNull()
            ?: return status(0x6A80)
        // The package is neither verified nor decrypted: only the ICCID is read from its metadata,
        // and the result carries no eUICC signature, unlike a real ProfileInstallationResult.
        val iccid = findIccid(body)?.toHex()
        if (iccid == null || iccid in profiles) return status(0x6A80)
        profiles[iccid] = Profile(enabled = false, nickname = "")
        val metadata = notify(0, iccid)
        return respond(channel, tlv(0xBF37, tlv(0xBF27, metadata + tlv(0xA2, tlv(0xA0, ByteArray(0))))), 0x9000)
    }

    /** The ICCID of the profile metadata (BF25) a bound profile package carries. */
    private fun findIccid(data: ByteArray): ByteArray? {
        for ((tag, value) in runCatching { fields(data) }.getOrDefault(emptyList())) {
            if (tag == 0xBF25) return fields(value).find(0x5A)
            val constructed = (if (tag > 0xFF) tag ushr 8 else tag) and 0x20 != 0
            if (constructed || tag == 0x88) {
                findIccid(value)?.let { return it }
            }
        }
        return null
    }

    // --- ES10 profile and notification requests -------------------------------------------

    private fun profilesInfo(inner: List<Pair<Int, ByteArray>>): ByteArray {
        // Search criteria are ignored and every profile is listed; without a tag list only ICCID,
        // state and nickname are given, fewer fields than a real eUICC returns.
        val wanted = inner.find(0x5C)?.let(::tagList) ?: listOf(0x5A, 0x9F70, 0x90)
        val entries = profiles.map { (iccid, profile) ->
            tlv(0xE3, wanted.fold(ByteArray(0)) { out, tag ->
                out + when (tag) {
                    0x5A -> tlv(0x5A, iccid.fromHex())
                    0x9F70 -> tlv(0x9F70, byteArrayOf(if (profile.enabled) 1 else 0))
                    0x90 -> tlv(0x90, profile.nickname.toByteArray())
                    else -> ByteArray(0)
                }
            })
        }
        return tlv(0xBF2D, tlv(0xA0, entries.fold(ByteArray(0)) { out, e -> out + e }))
    }

    /** Enable (BF31) or disable (BF32); with refreshFlag set, a done switch resets the card. */
    private fun switchProfile(channel: Channel, tag: Int, inner: List<Pair<Int, ByteArray>>): ByteArray {
        val iccid = inner.find(0xA0)?.let { fields(it).find(0x5A) }?.toHex()
        val target = profiles[iccid]
        val enable = tag == 0xBF31
        val result = when {
            target == null -> 1
            target.enabled == enable -> 2
            else -> 0
        }
        if (result != 0) return respond(channel, tlv(tag, tlv(0x80, byteArrayOf(result.toByte()))), 0x9000)
        if (enable) profiles.values.forEach { it.enabled = false }
        target!!.enabled = enable
        notify(if (enable) 1 else 2, iccid!!)
        val refresh = inner.find(0x81)?.firstOrNull() == 0xFF.toByte()
        val answer = tlv(tag, tlv(0x80, byteArrayOf(0)))
        if (!refresh) return respond(channel, answer, 0x9000)
        // The REFRESH proactive command now waits (SW 91 xx) and the reset closes every channel.
        channels.keys.removeAll { it != 0 }
        return answer + status(0x9100 or REFRESH_COMMAND_LENGTH)
    }

    private fun deleteProfile(iccid: String?): Int {
        val target = profiles[iccid] ?: return 1
        if (target.enabled) return 2
        profiles.remove(iccid)
        notify(3, iccid!!)
        return 0
    }

    private fun setNickname(iccid: String?, inner: List<Pair<Int, ByteArray>>): Int {
        val target = profiles[iccid] ?: return 1
        target.nickname = String(inner.find(0x90) ?: ByteArray(0), Charsets.UTF_8)
        return 0
    }

    private fun retrieveNotifications(inner: List<Pair<Int, ByteArray>>): ByteArray {
        // Only a sequence-number filter is read and a filter by operation is ignored; each entry
        // is bare metadata with no signature or certificates, unlike a real
        // OtherSignedNotification.
        val wanted = inner.find(0xA0)?.let { fields(it).find(0x80) }?.let(::sequenceOf)
        val list = notifications.filterKeys { wanted == null || it == wanted }.values
            .fold(ByteArray(0)) { out, metadata -> out + tlv(0x30, metadata) }
        return tlv(0xBF2B, tlv(0xA0, list))
    }

    /** Records a notification; [event] is the NotificationEvent bit (install 0 … delete 3). */
    private fun notify(event: Int, iccid: String): ByteArray {
        // The metadata here has no notification address, which a real eUICC puts in every
        // notification.
        val sequence = nextSequence++
        val metadata = tlv(0xBF2F, tlv(0x80, byteArrayOf(sequence.toByte())) +
            tlv(0x81, byteArrayOf((7 - event).toByte(), (0x80 ushr event).toByte())) +
            tlv(0x5A, iccid.fromHex()))
        notifications[sequence] = metadata
        return metadata
    }

    private fun iccidOf(inner: List<Pair<Int, ByteArray>>) = inner.find(0x5A)?.toHex()

    private fun sequenceOf(value: ByteArray?) =
        value?.fold(0) { out, b -> (out shl 8) or (b.toInt() and 0xFF) } ?: -1

    // --- replies: at most 256 bytes at a time, 61 xx while more waits for GET RESPONSE ----------

    private fun respond(channel: Channel, data: ByteArray, finalStatus: Int): ByteArray {
        if (data.size <= 256) {
            channel.pending = null
            return data + status(finalStatus)
        }
        val rest = data.copyOfRange(256, data.size)
        channel.pending = rest
        channel.pendingStatus = finalStatus
        return data.copyOf(256) + status(0x6100 or (minOf(rest.size, 256) and 0xFF))
    }

    companion object {
        val ISD_R = "A0000005591010FFFFFFFF8900000100".fromHex()

        /** Size of the REFRESH proactive command a done switch leaves pending. */
        private const val REFRESH_COMMAND_LENGTH = 0x0B

        /** Cards by zero-based slot, as TelephonyManager reaches them. */
        val inSlot = mutableMapOf<Int, SimCard>()

        fun status(word: Int) = byteArrayOf((word ushr 8).toByte(), word.toByte())

        private fun tagList(data: ByteArray): List<Int> = buildList {
            var pos = 0
            while (pos < data.size) {
                var tag = data[pos++].toInt() and 0xFF
                if (tag and 0x1F == 0x1F && pos < data.size) tag = (tag shl 8) or (data[pos++].toInt() and 0xFF)
                add(tag)
            }
        }

        private fun List<Pair<Int, ByteArray>>.find(tag: Int) = firstOrNull { it.first == tag }?.second

        fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
        fun String.fromHex() = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
