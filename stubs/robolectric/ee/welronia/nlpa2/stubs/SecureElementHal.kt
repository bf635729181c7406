// Stand-in for the Secure Element HAL (android.hardware.secure_element.ISecureElement/SIMn, a
// device service): a Binder in front of a SimCard that checks the interface token and serves the
// transactions QrtrUserService sends, in the layouts it writes and reads.
package ee.welronia.nlpa2.stubs

import android.os.Binder
import android.os.Parcel
import android.os.ServiceSpecificException

class SecureElementHal(private val card: SimCard) : Binder() {

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Only these four transactions are served; init, isCardPresent, openBasicChannel and reset
        // fall to Binder's default, whereas a real HAL answers them.
        if (code !in setOf(CLOSE_CHANNEL, GET_ATR, OPEN_LOGICAL_CHANNEL, TRANSMIT)) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(DESCRIPTOR)
        val out = reply ?: return true
        when (code) {
            CLOSE_CHANNEL -> if (card.closeChannel(data.readByte().toInt())) out.writeNoException()
                else out.writeException(ServiceSpecificException(FAILED, "channel is not open"))
            GET_ATR -> { out.writeNoException(); out.writeByteArray(card.atr) }
            OPEN_LOGICAL_CHANNEL -> {
                val aid = data.createByteArray() ?: ByteArray(0)
                // P2 is read and ignored, whereas a real HAL passes it on to the card.
                data.readByte() // P2
                val opened = card.openChannel(aid)
                if (opened == null) {
                    out.writeException(ServiceSpecificException(NO_SUCH_ELEMENT_ERROR, "no such applet"))
                } else {
                    out.writeNoException()
                    out.writeInt(1)
                    // The LogicalChannelResponse parcelable: its size (counting itself), then fields.
                    val start = out.dataPosition()
                    out.writeInt(0)
                    out.writeByte(opened.first.toByte())
                    out.writeByteArray(opened.second)
                    val end = out.dataPosition()
                    out.setDataPosition(start)
                    out.writeInt(end - start)
                    out.setDataPosition(end)
                }
            }
            TRANSMIT -> {
                val response = card.transmit(data.createByteArray() ?: ByteArray(0))
                out.writeNoException()
                out.writeByteArray(response)
            }
        }
        return true
    }

    companion object {
        const val DESCRIPTOR = "android.hardware.secure_element.ISecureElement"
        const val CLOSE_CHANNEL = 1
        const val GET_ATR = 2
        const val OPEN_LOGICAL_CHANNEL = 6
        const val TRANSMIT = 8
        const val FAILED = 1
        const val NO_SUCH_ELEMENT_ERROR = 2
    }
}
