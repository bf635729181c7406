package ee.welronia.nlpa2

// Parsed command APDU. Header is always 4 bytes [CLA INS P1 P2]; P3 follows as one byte; anything
// past is data. Fewer than 4 raw bytes is not an APDU at all. Apdu.parse("00A4040C08").ins == 0xA4.
class Apdu(
    val cla: Int,
    val ins: Int,
    val p1: Int,
    val p2: Int,
    val p3: Int,
    /** Command data field hex, lowercase, contiguous; "" when there is none. */
    val data: String,
) {
    companion object {
        fun parse(hex: String): Apdu {
            val compact = hex.trim().replace(" ", "")
            // An odd trailing hex digit is dropped, so "00A4040C0" parses as four bytes.
            val count = compact.length / 2
            // A non-hex pair throws NumberFormatException before the length check.
            val bytes = ByteArray(count) { compact.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            require(bytes.size >= 4) { "APDU shorter than a header: $hex" }
            val cla = bytes[0].toInt() and 0xFF
            val ins = bytes[1].toInt() and 0xFF
            val p1 = bytes[2].toInt() and 0xFF
            val p2 = bytes[3].toInt() and 0xFF
            if (bytes.size == 4) return Apdu(cla, ins, p1, p2, 0, "")  // Case 1: no P3/data
            val p3 = bytes[4].toInt() and 0xFF
            // P3 is not checked against the data length. "00A4040C08" gives p3 8 and data "".
            val data = if (bytes.size > 5) bytes.copyOfRange(5, bytes.size)
                .joinToString("") { "%02x".format(it) } else ""
            return Apdu(cla, ins, p1, p2, p3, data)
        }
    }
}
