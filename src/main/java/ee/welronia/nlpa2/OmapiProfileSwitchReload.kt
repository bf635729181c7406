/*
 * Spots a final profile-switch STORE DATA command for a reader named SIM<n> and lets a caller wait
 * until that slot reloads. Slot state changes fed to observe release the latch that awaitReload
 * blocks on. channelsClosedByService separately tests whether the service closed all channels.
 */
package ee.welronia.nlpa2

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class OmapiProfileSwitchReload private constructor(private val slot: Int) {
    private val reloaded = CountDownLatch(1)
    private var sawNotReady = false

    /**
     * Only NOT_READY followed later by LOADED or LOCKED on this slot counts, so a state reported
     * before the reload began is ignored.
     */
    @Synchronized
    fun observe(changedSlot: Int, state: String) {
        if (slot != changedSlot) {
            return
        }
        when (state) {
            "NOT_READY" -> {
                sawNotReady = true
                return
            }
            "LOADED", "LOCKED" -> Unit
            else -> return
        }
        if (sawNotReady) {
            reloaded.countDown()
        }
    }

    /**
     * Returns false on timeout or interruption, restoring the interrupt flag.
     */
    fun awaitReload(timeoutMillis: Long): Boolean {
        return try {
            reloaded.await(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    internal companion object {
        fun forCommand(reader: String, apdu: ByteArray): OmapiProfileSwitchReload? {
            if (!isFinalSwitchStoreData(apdu)) {
                return null
            }
            // Only readers named "SIM<n>" with n > 0 map to slot n - 1
            val slot = reader.removePrefix("SIM").takeUnless { it == reader }
                ?.toIntOrNull()?.takeIf { it > 0 }?.minus(1)
            return slot?.let(::OmapiProfileSwitchReload)
        }

        private fun isFinalSwitchStoreData(apdu: ByteArray): Boolean {
            // Needs 8+ bytes, CLA 0x80 ignoring its low two bits, INS 0xE2, P1 0x91, P2 0x00, then
            // data starting 0xBF and '1' or '2'.
            if (apdu.size < 8 || apdu[0].toInt() and 0xFC != 0x80 || apdu[1] != 0xE2.toByte()) {
                return false
            }
            if (apdu[2] != 0x91.toByte() || apdu[3] != 0x00.toByte() || apdu[5] != 0xBF.toByte()) {
                return false
            }
            if (apdu[6] != '1'.code.toByte() && apdu[6] != '2'.code.toByte()) {
                return false
            }
            // Byte 4 is taken as the data length; the command must be 5 header bytes plus that
            // length, optionally one more byte, so length 3 allows 8 or 9 bytes.
            val firstTlvLength = apdu[4].toInt() and 0xFF
            return firstTlvLength >= 3 &&
                apdu.size >= firstTlvLength + 5 &&
                apdu.size <= firstTlvLength + 6
        }
    }
}

internal const val OMAPI_PROFILE_SWITCH_RESPONSE_LOST = "OMAPI_PROFILE_SWITCH_RESPONSE_LOST"

internal fun <C> channelsClosedByService(
    channels: Collection<C>,
    isOpen: (C) -> Boolean,
    isBasicChannel: (C) -> Boolean,
): Boolean =
    try {
        // An empty collection, any open channel or any basic channel gives false.
        channels.isNotEmpty() && channels.none { channel -> isOpen(channel) || isBasicChannel(channel) }
    } catch (_: Exception) {
        // A failing probe means the channels cannot be shown to be closed
        false
    }
