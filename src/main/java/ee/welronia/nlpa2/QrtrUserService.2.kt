package ee.welronia.nlpa2

import java.math.BigInteger
import kotlin.math.min

private fun u(bs: ByteArray, i: Int) = bs[i].toInt() and 0xFF

fun isAllowedHalReadApdu(apdu: ByteArray): Boolean {
    if (apdu.size < 5) return false
    if (u(apdu, 1) == 0xC0)
        return apdu.size == 5 && listOf(0x01, 0x81).contains(u(apdu, 0)) &&
            u(apdu, 2) == 0 && u(apdu, 3) == 0

    if (apdu.size < 8 || u(apdu, 0) != 0x81 || u(apdu, 1) != 0xE2 ||
        u(apdu, 2) != 0x91 || u(apdu, 3) != 0x00) return false

    val n = u(apdu, 4)
    if (apdu.size != n + 5 && apdu.size != n + 6) return false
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
    val r = try { transmit() } catch (t: Throwable) {
        ownedChannels.remove(slot)
        throw IllegalStateException("SE HAL switch reply uncertain; do not retry", t)
    }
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
    if (!preoperation) ownedChannels.remove(slot)
    return r
}

fun validateHalDownload(p: ByteArray, segments: IntArray) {
    require(p.size in 3..0x1000000 && p[0] == 0xBF.toByte()) { "Invalid ES10b request" }
    val c = u(p, 1).also { require(it in listOf(0x2E, 0x38, 0x21, 0x36)) { "Only ES10b download commands are allowed" } }
    var i = 2
    var n = u(p, i++)
    if ((n and 0x80) != 0) {
        val b = n and 127
        require(b in 1..3 && p.size >= b + 3) { "Invalid BER length" }
        n = (0 until b).fold(0) { a, k -> (a shl 8) or u(p, i + k) }
        i += b
    }
    require(i + n == p.size && (if (c == 0x2E) n == 0 else n > 0)) { "Incomplete or trailing ES10b data" }
    require(segments.isNotEmpty() && segments.size <= 65536 && segments.all { it > 0 } &&
        segments.sumOf { it.toLong() } == p.size.toLong()) { "Invalid BPP segmentation" }
    require(c == 0x36 || (segments.size == 1 && segments[0] == p.size)) { "Only BPP may have multiple segments" }
}

// Blocks carry at most 120 bytes; the last block of each segment is flagged and numbering restarts per segment.
fun halDownloadBlocks(p: ByteArray, segments: IntArray): Sequence<ByteArray> = sequence {
    var offset = 0
    segments.forEach { segment ->
        val segmentEnd = offset + segment
        var sequenceNumber: Byte = 0
        while (offset < segmentEnd) {
            val n = min(120, segmentEnd - offset)
            val last = offset + n == segmentEnd
            yield(byteArrayOf(0x81.toByte(), 0xE2.toByte(),
                if (last) 0x91.toByte() else 0x11.toByte(), sequenceNumber++, n.toByte()) +
                p.copyOfRange(offset, offset + n))
            offset += n
        }
    }
}

fun halSwitchRequest(iccid: ByteArray, eid: ByteArray, enable: Boolean): ByteArray {
    require(iccid.size == 10 && iccid[0] == 0x98.toByte()) { "Invalid ICCID" }
    require(iccid.withIndex().all { (i, b) ->
        val low = b.toInt() and 15
        val high = (b.toInt() and 255) ushr 4
        low <= 9 && (high <= 9 || (i == 9 && high == 15))
    }) { "Invalid ICCID BCD" }
    if (eid.size != 16 || eid.any { (it.toInt() and 15) > 9 || ((it.toInt() and 255) ushr 4) > 9 }) throw IllegalArgumentException("")
    val operation = (if (enable) 0x31 else 0x32).toByte()
    return byteArrayOf() + iccid + byteArrayOf()
}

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
        halSwitchRequest(iccid, ByteArray(16), true)
        val stateBytes = fields.single { it.first == 0x9F70 }.second
        require(stateBytes.size == 1 && stateBytes[0] in 0..1) { "Unknown profile state" }
        require(out.put(iccid.toList(), stateBytes[0].toInt()) == null) { "Duplicate ICCID" }
    }
    require(out.values.count { it == 1 } <= 1) { "Multiple enabled ports are not supported" }
    return out
}

fun checkHalAddedProfile(before: Map<List<Byte>, Int>, after: Map<List<Byte>, Int>) {
    check(after.size == before.size + 1 && before.all { after[it.key] == it.value } &&
        after.filterKeys { it !in before }.values.single() == 0) {
        "Installation state not verified or existing profiles changed; do not retry"
    }
}

fun halBerFields(data: ByteArray): List<Pair<Int, ByteArray>> {
    var pos = 0
    fun next(): Int { require(pos < data.size) { "Truncated profile TLV" }; return u(data, pos++) }
    return buildList {
        while (pos < data.size) {
            var tag = next()
            if ((tag and 0x1F) == 0x1F) {
                val continuation = next(); require((continuation and 0x80) == 0) { "Unsupported profile tag" }
                tag = (tag shl 8) or continuation
            }
            var n = next()
            if (n >= 0x80) {
                val extra = n and 127; require(extra in 1..3) { "Invalid profile BER length" }
                n = (0 until extra).fold(0) { a, _ -> (a shl 8) or next() }
            }
            require(n <= data.size - pos) { "Truncated profile value" }
            add(tag to data.copyOfRange(pos, pos + n)); pos += n
        }
    }
}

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

fun halDeleteRequest(iccid: ByteArray, eid: ByteArray) =
    halSwitchRequest(iccid, eid, true).let {
        halTlv(0xBF33, halTlv(0x5A, iccid))
    }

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
    val requestedSequence = halTlv(0x80, BigInteger.valueOf(sequence.toLong()).toByteArray())
    return halTlv(tag, if (tag == 0xBF2B) halTlv(0xA0, requestedSequence) else requestedSequence)
}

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
    require(channel in 1..19 && apdu.size >= 5) { "Invalid owned-channel APDU" }
    val supplied = u(apdu, 0) and 0x80
    require((apdu[0].toInt() and 255) == 0x81 || (apdu[0].toInt() and 255) == 0x01) { "Expected virtual channel 1" }
    return apdu.copyOf().also { it[0] = (supplied or if (channel < 4) channel else 0x40 + channel - 4).toByte() }
}
