// Stand-in for the platform's SIM channel calls (a device behind TelephonyManager): the icc*
// forms that API 35 has and AdbBridgeServer finds first, on the SimCard in each slot
// (SimCard.inSlot). Like the platform, it fetches a long reply whole with GET RESPONSE.
package ee.welronia.nlpa2.stubs

import android.telephony.IccOpenLogicalChannelResponse
import android.telephony.TelephonyManager
import ee.welronia.nlpa2.stubs.SimCard.Companion.fromHex
import ee.welronia.nlpa2.stubs.SimCard.Companion.toHex
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

@Implements(TelephonyManager::class)
class ShadowSimTelephonyManager : ShadowTelephonyManager() {

    @Implementation
    fun iccOpenLogicalChannelBySlot(slotIndex: Int, aid: String?, p2: Int): IccOpenLogicalChannelResponse {
        // No permission is checked and P2 is ignored, whereas TelephonyManager requires
        // MODIFY_PHONE_STATE for these calls.
        val opened = SimCard.inSlot[slotIndex]?.openChannel(aid.orEmpty().fromHex())
            ?: return IccOpenLogicalChannelResponse(
                IccOpenLogicalChannelResponse.INVALID_CHANNEL,
                IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, null)
        return IccOpenLogicalChannelResponse(opened.first, IccOpenLogicalChannelResponse.STATUS_NO_ERROR, opened.second)
    }

    @Implementation
    fun iccTransmitApduLogicalChannelBySlot(
        slotIndex: Int, channel: Int, cla: Int, instruction: Int, p1: Int, p2: Int, p3: Int, data: String?,
    ): String? {
        val channelCla = if (channel < 4) cla or channel else (cla and 0x80) or 0x40 or (channel - 4)
        return transmit(slotIndex, channelCla, instruction, p1, p2, p3, data)
    }

    @Implementation
    fun iccTransmitApduBasicChannelBySlot(
        slotIndex: Int, cla: Int, instruction: Int, p1: Int, p2: Int, p3: Int, data: String?,
    ): String? = transmit(slotIndex, cla, instruction, p1, p2, p3, data)

    @Implementation
    fun iccCloseLogicalChannelBySlot(slotIndex: Int, channel: Int): Boolean =
        SimCard.inSlot[slotIndex]?.closeChannel(channel) ?: false

    private fun transmit(slot: Int, cla: Int, ins: Int, p1: Int, p2: Int, p3: Int, data: String?): String? {
        val card = SimCard.inSlot[slot] ?: return null
        val header = byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte())
        var reply = card.transmit(header + (if (p3 < 0) ByteArray(0) else byteArrayOf(p3.toByte())) +
            data.orEmpty().fromHex())
        var whole = ByteArray(0)
        while (reply.size >= 2 && reply[reply.size - 2] == 0x61.toByte()) {
            whole += reply.copyOf(reply.size - 2)
            reply = card.transmit(byteArrayOf(cla.toByte(), 0xC0.toByte(), 0, 0, reply.last()))
        }
        return (whole + reply).toHex().uppercase()
    }
}
