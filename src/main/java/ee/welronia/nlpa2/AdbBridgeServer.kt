/*
 * Serves binder calls that let a client list SIM slots, open and close logical channels and send
 * APDUs, by calling TelephonyManager methods looked up through reflection at call time. Each
 * public call builds its reply with json, and all but ping and shutdown run inside guarded, so an
 * exception becomes an ok=false envelope named after its root cause. A channel is opened first;
 * its reply carries a connectionId of the form slot:channel, which transmitLogical and
 * closeLogicalChannel take back and split with parseConnection. For each operation, invokeFirst
 * tries several method shapes in a fixed order and uses the first one that exists on the device.
 */
package ee.welronia.nlpa2

import android.content.Context
import android.os.Binder
import android.os.Process
import android.telephony.TelephonyManager
import android.util.Log
import java.lang.reflect.Method
import org.json.JSONArray
import org.json.JSONObject

/**
 * Binder service giving SIM channel access through [TelephonyManager], reached by reflection.
 * Every call answers with a JSON string carrying an `ok` flag.
 */
class AdbBridgeServer(context: Context) : IAdbBridge.Stub() {

    /**
     * Reflection searches the runtime class of the service object, so public methods it inherits
     * are found as well.
     */
    private val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val telephonyClass: Class<*> = telephony.javaClass

    // Package name handed to the telephony methods that take a calling package.
    private val callingPackage: String = "com.android.shell"

    /**
     * Not wrapped in guarded; it reports the caller's uid as Binder sees it, next to this
     * process's own uid.
     */
    override fun ping(): String = json {
        put("ok", true)
        put("protocol", AdbBridgeHub.PROTOCOL_VERSION)
        put("uid", Binder.getCallingUid())
        put("serverUid", Process.myUid())
    }

    override fun listSlots(): String = guarded {
        json {
            put("ok", true)
            val slots = JSONArray()
            // slotCount never returns less than 1, so a device reporting 0 modems still lists one
            // slot, with id "0" and the name "SIM slot 1".
            repeat(slotCount()) { index ->
                slots.put(JSONObject().also {
                    it.put("id", index.toString())
                    it.put("displayName", "SIM slot ${index + 1}")
                })
            }
            put("slots", slots)
        }
    }

    override fun openLogicalChannel(slotId: String, aids: MutableList<String>?): String = guarded {
        // A non-numeric slotId throws NumberFormatException, which guarded turns into an error
        // whose errorCode is that class name.
        val slot = slotId.toInt()
        val list = aids.orEmpty().filter { it.isNotBlank() }
        // Try each AID in turn and take the first that opens a channel.
        if (list.isEmpty()) return@guarded error("NO_AID", "No AID to select")
        // Holds the status of the last AID whose response carried no usable channel; it stays -1
        // if every open returned null.
        var lastStatus = -1
        for (aid in list) {
            // If no open method exists on the device, invokeFirst throws here and the whole call
            // ends as a NoSuchMethodException error instead of moving on to the next AID.
            val response = openOnSlot(slot, aid) ?: continue
            val channel = responseChannel(response)
            if (channel <= 0) { lastStatus = responseStatus(response); continue }
            val select = responseSelect(response)
            return@guarded json {
                put("ok", true)
                // Slot 1 and channel 2 give the id "1:2", which parseConnection later splits back
                // into the pair.
                put("connectionId", "$slot:$channel")
                put("selectedAid", aid)
                put("channelNumber", channel)
                put("responseApdu", select)
            }
        }
        error("CHANNEL_OPEN_FAILED", "No AID opened a channel on slot $slot (status $lastStatus)")
    }

    override fun transmitLogical(connectionId: String, apduHex: String): String = guarded {
        val (slot, channel) = parseConnection(connectionId)
        val response = transmitLogicalOnSlot(slot, channel, Apdu.parse(apduHex))
            ?: return@guarded error("TRANSMIT_FAILED", "The platform returned no response")
        json { put("ok", true); put("responseApdu", response) }
    }

    override fun transmitBasic(slotId: String, apduHex: String): String = guarded {
        val response = transmitBasicOnSlot(slotId.toInt(), Apdu.parse(apduHex))
            ?: return@guarded error("TRANSMIT_FAILED", "The platform returned no response")
        json { put("ok", true); put("responseApdu", response) }
    }

    override fun closeLogicalChannel(connectionId: String): String = guarded {
        val (slot, channel) = parseConnection(connectionId)
        // The value the platform close method returns is not read, so ok is true whenever a
        // matching method ran without throwing.
        closeOnSlot(slot, channel)
        json { put("ok", true) }
    }

    override fun shutdown() {
        Log.i(TAG, "shutdown")
        AdbBridgeStarter.stop()
    }

    // --- Telephony API selection ---------------------------------------------------------
    //
    // Several method shapes are tried in order; the first one that exists on this device
    // is used.

    private fun slotCount(): Int {
        for (name in listOf("getActiveModemCount", "getPhoneCount", "getSupportedModemCount")) {
            // The first of these names present on the device decides the count, and its value is
            // raised to at least 1.
            invoke(name)?.let { return (it as Int).coerceAtLeast(1) }
        }
        // Reached only when none of the three methods exists.
        return 1
    }

    /**
     * The shapes differ in whether they take a slot and a calling package; every shape ends with
     * the int 0.
     */
    private fun openOnSlot(slot: Int, aid: String): Any? = invokeFirst(
        Signature("iccOpenLogicalChannelBySlot", arrayOf(INT, STRING, INT)) {
            arrayOf(slot, aid, 0)
        },
        Signature("iccOpenLogicalChannelBySlot", arrayOf(INT, STRING, STRING, INT)) {
            arrayOf(slot, callingPackage, aid, 0)
        },
        Signature("iccOpenLogicalChannel", arrayOf(STRING, INT)) { arrayOf(aid, 0) },
        Signature("iccOpenLogicalChannel", arrayOf(STRING, STRING, INT)) {
            arrayOf(callingPackage, aid, 0)
        },
    )

    /**
     * A result that is not a String fails the cast and comes back through guarded as a
     * ClassCastException error.
     */
    private fun transmitLogicalOnSlot(slot: Int, channel: Int, apdu: Apdu): String? =
        invokeFirst(
            Signature("iccTransmitApduLogicalChannelBySlot", arrayOf(INT, INT, INT, INT, INT, INT, INT, STRING)) {
                arrayOf(slot, channel, apdu.cla, apdu.ins, apdu.p1, apdu.p2, apdu.p3, apdu.data)
            },
            Signature("iccTransmitApduLogicalChannel", arrayOf(INT, INT, INT, INT, INT, INT, STRING)) {
                arrayOf(channel, apdu.cla, apdu.ins, apdu.p1, apdu.p2, apdu.p3, apdu.data)
            },
        ) as String?

    private fun transmitBasicOnSlot(slot: Int, apdu: Apdu): String? = invokeFirst(
        Signature("iccTransmitApduBasicChannelBySlot", arrayOf(INT, STRING, INT, INT, INT, INT, INT, STRING)) {
            arrayOf(slot, callingPackage, apdu.cla, apdu.ins, apdu.p1, apdu.p2, apdu.p3, apdu.data)
        },
        Signature("iccTransmitApduBasicChannelBySlot", arrayOf(INT, INT, INT, INT, INT, INT, STRING)) {
            arrayOf(slot, apdu.cla, apdu.ins, apdu.p1, apdu.p2, apdu.p3, apdu.data)
        },
        Signature("iccTransmitApduBasicChannel", arrayOf(STRING, INT, INT, INT, INT, INT, STRING)) {
            arrayOf(callingPackage, apdu.cla, apdu.ins, apdu.p1, apdu.p2, apdu.p3, apdu.data)
        },
    ) as String?

    private fun closeOnSlot(slot: Int, channel: Int) {
        invokeFirst(
            Signature("iccCloseLogicalChannelBySlot", arrayOf(INT, INT)) { arrayOf(slot, channel) },
            Signature("iccCloseLogicalChannel", arrayOf(INT)) { arrayOf(channel) },
        )
    }

    // The open-channel response is read by reflection; a missing or odd value falls back to a default.
    private fun responseChannel(response: Any): Int =
        response.javaClass.getMethod("getChannel").invoke(response) as? Int ?: -1

    /**
     * Unlike the channel and status readers, a missing select response becomes an empty string
     * rather than a default number.
     */
    private fun responseSelect(response: Any): String {
        val bytes = response.javaClass.getMethod("getSelectResponse").invoke(response) as? ByteArray
        return bytes?.toHex().orEmpty()
    }

    /**
     * Read only when no channel opened, so that the CHANNEL_OPEN_FAILED message can report it.
     */
    private fun responseStatus(response: Any): Int =
        response.javaClass.getMethod("getStatus").invoke(response) as? Int ?: -1

    // --- reflection plumbing -------------------------------------------------------------

    private fun invoke(method: String): Any? = try {
        telephonyClass.getMethod(method).invoke(telephony)
    } catch (_: NoSuchMethodException) {
        null
    }

    /**
     * Only a missing method moves on to the next candidate. Once one is found, its result or
     * exception is final, and args is built only for that candidate. When none match, the
     * exception names the first candidate.
     */
    private fun invokeFirst(vararg candidates: Signature): Any? {
        for (candidate in candidates) {
            val method: Method = try {
                telephonyClass.getMethod(candidate.name, *candidate.types)
            } catch (_: NoSuchMethodException) {
                continue
            }
            return method.invoke(telephony, *candidate.args())
        }
        throw NoSuchMethodException("No telephony method matched ${candidates.firstOrNull()?.name}")
    }

    /**
     * For getMethod to match, types must equal the Java parameter types exactly, which is why INT
     * is the primitive int class.
     */
    private class Signature(
        val name: String,
        val types: Array<Class<*>>,
        val args: () -> Array<Any?>,
    )

    // --- envelope ------------------------------------------------------------------------

    private inline fun json(build: JSONObject.() -> Unit): String = JSONObject().apply(build).toString()

    private fun error(code: String, message: String): String = json {
        put("ok", false)
        put("errorCode", code)
        put("errorMessage", message)
    }

    // Runs the body and turns any failure into an error envelope built from the root cause.
    private fun guarded(body: () -> String): String = try {
        body()
    } catch (t: Throwable) {
        // Follows cause links until a null or self-referencing cause; an InvocationTargetException
        // wrapping a SecurityException yields the errorCode "SecurityException".
        generateSequence(t) { it.cause.takeIf { c -> c !== it } }.last().let { root ->
            Log.w(TAG, "call failed", root)
            // A root cause with no message falls back to its fully qualified class name.
            error(root.javaClass.simpleName, root.message ?: root.javaClass.name)
        }
    }

    private fun parseConnection(connectionId: String): Pair<Int, Int> {
        val parts = connectionId.split(":")
        // "1:3" parses to slot 1, channel 3; "1:3:4" or "13" fails require, and a non-numeric part
        // fails toInt, and both end as guarded errors.
        require(parts.size == 2) { "Bad connection id $connectionId" }
        return parts[0].toInt() to parts[1].toInt()
    }

    companion object {
        private const val TAG = "AdbBridgeServer"

        private val INT: Class<*> = Int::class.javaPrimitiveType!!
        private val STRING: Class<*> = String::class.java

        /**
         * For a Byte, %02x prints the unsigned value, so the bytes -112 and 0 become "9000".
         */
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}
