/*
 * Exposes the AdbBridgeHub connection to Dart. Method calls open or close the connect window and
 * report status. They also build the shell command a computer runs to start the helper, and
 * forward slot and APDU requests to the registered IAdbBridge. Forwarded calls and disconnects run
 * on one worker thread in arrival order, and every reply is posted back to the main looper. Helper
 * replies are JSON strings turned into nested maps and lists. Hub callbacks feed the event stream
 * as connected or disconnected strings.
 */
package ee.welronia.nlpa2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Dart-facing side of the local adb bridge.
 *
 * MethodChannel "nlpa2/adb_bridge" carries connection control and helper
 * calls, EventChannel "nlpa2/adb_bridge/events" streams state changes. Helper
 * calls run on a worker thread; failures come back as error maps instead of
 * method-channel errors.
 */
class AdbBridgePlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler, AdbBridgeHub.Listener {

    companion object {
        private const val CHANNEL = "nlpa2/adb_bridge"
        private const val EVENTS = "nlpa2/adb_bridge/events"
        private const val DEFAULT_WINDOW_MS = 120_000L
        private const val STATE_CONNECTED = "connected"
        private const val STATE_DISCONNECTED = "disconnected"
        private const val TAG = "AdbBridgePlugin"
    }

    /**
     * A single thread means helper calls never overlap and finish in the order they were issued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var channel: MethodChannel
    private lateinit var events: EventChannel
    private lateinit var context: Context
    /**
     * Null while no Dart side is subscribed; state changes in that time are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        events = EventChannel(binding.binaryMessenger, EVENTS)
        events.setStreamHandler(this)
        // The hub holds a single listener, so this replaces any earlier one.
        AdbBridgeHub.listener = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        // Leaves the listener alone if another plugin instance has since taken it over.
        if (AdbBridgeHub.listener === this) AdbBridgeHub.listener = null
        // With no engine attached, no helper may register.
        AdbBridgeHub.closeWindow()
        worker.shutdown()
    }

    // EventChannel.StreamHandler
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        eventSink = sink
        // A new subscriber first gets the current state, so it need not wait for a change.
        sink.success(if (AdbBridgeHub.isConnected()) STATE_CONNECTED else STATE_DISCONNECTED)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // AdbBridgeHub.Listener — may fire from the provider's or binder's thread
    override fun onBridgeConnected() {
        // Hub callbacks can come from binder threads; posting keeps every sink call on the main
        // thread.
        main.post { eventSink?.success(STATE_CONNECTED) }
    }

    override fun onBridgeDisconnected() {
        main.post { eventSink?.success(STATE_DISCONNECTED) }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getConnectCommand" -> result.success(connectCommand())

            "beginConnect" -> {
                // Dart integers can arrive as Integer or Long, so Number is read and widened. A
                // missing value falls back to 120000 ms.
                val timeout = call.argument<Number>("timeoutMs")?.toLong() ?: DEFAULT_WINDOW_MS
                AdbBridgeHub.openWindow(timeout)
                // Replies with the timeout in effect, not the nonce; only the provider hands the
                // nonce out.
                result.success(timeout)
            }

            "cancelConnect" -> {
                AdbBridgeHub.closeWindow()
                result.success(null)
            }

            "isConnected" -> result.success(AdbBridgeHub.isConnected())

            "disconnect" -> disconnect(result)

            "listSlots" -> forward(result) { it.listSlots() }

            "transmitBasic" -> forward(result) {
                it.transmitBasic(
                    call.argument<String>("slotId") ?: invalid("slotId"),
                    call.argument<String>("apdu") ?: invalid("apdu")
                )
            }

            "connectLogicalChannel" -> forward(result) {
                it.openLogicalChannel(
                    call.argument<String>("slotId") ?: invalid("slotId"),
                    call.argument<List<String>>("aids") ?: emptyList()
                )
            }

            "transmitLogical" -> forward(result) {
                it.transmitLogical(
                    call.argument<String>("connectionId") ?: invalid("connectionId"),
                    call.argument<String>("apdu") ?: invalid("apdu")
                )
            }

            "closeLogicalChannel" -> forward(result) {
                it.closeLogicalChannel(
                    call.argument<String>("connectionId") ?: invalid("connectionId")
                )
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Called inside a forward lambda, so the throw becomes a BRIDGE_CALL_FAILED map with a message
     * such as "apdu is missing".
     */
    private fun invalid(name: String): Nothing =
        throw IllegalArgumentException("$name is missing")

    /**
     * The \$ escape stops the computer's shell from expanding the command substitution, so pm path
     * runs on the device.
     */
    private fun connectCommand(): String {
        val pkg = context.packageName
        // Resolves the installed APK path on the device so app_process can
        // load the starter class from it.
        return "adb shell \"CLASSPATH=\\$(pm path $pkg | sed -n " +
            "'s/^package://p' | head -n1) app_process / " +
            "ee.welronia.nlpa2.AdbBridgeStarter $pkg\""
    }

    /**
     * call gets the helper interface and must return the helper's JSON reply as a string.
     */
    private fun forward(result: MethodChannel.Result, call: (IAdbBridge) -> String) {
        val bridge = AdbBridgeHub.bridge()
        // Liveness is checked on the calling thread. A helper that dies after this check shows up
        // as a failed call on the worker.
        if (bridge == null || !bridge.isBinderAlive) {
            // Even this immediate reply is posted, so forward always answers from the main looper.
            main.post { result.success(errorMap("NO_BRIDGE", "No computer connection is active")) }
            return
        }
        val iface = IAdbBridge.Stub.asInterface(bridge)
        worker.execute {
            val payload = try {
                val raw = call(iface)
                // The reply must parse as a JSON object. A bare array or plain text throws and
                // becomes an error map.
                jsonToMap(JSONObject(raw))
            } catch (t: Throwable) {
                Log.w(TAG, "helper call failed", t)
                errorMap("BRIDGE_CALL_FAILED", t.message ?: t.toString())
            }
            main.post { result.success(payload) }
        }
    }

    private fun disconnect(result: MethodChannel.Result) {
        val bridge = AdbBridgeHub.bridge()
        worker.execute {
            if (bridge != null && bridge.isBinderAlive) {
                try {
                    // Asks the helper to stop. Errors are ignored because the hub state is cleared
                    // either way.
                    IAdbBridge.Stub.asInterface(bridge).shutdown()
                } catch (_: Throwable) {
                }
            }
            // The hub reports a disconnect only if a binder was still registered, not when a death
            // notice already cleared it.
            AdbBridgeHub.disconnect()
            main.post { result.success(null) }
        }
    }

    private fun errorMap(code: String, message: String): Map<String, Any?> =
        linkedMapOf("ok" to false, "errorCode" to code, "errorMessage" to message)

    /**
     * The LinkedHashMap keeps keys in the JSONObject's iteration order.
     */
    private fun jsonToMap(obj: JSONObject): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            out[key] = normalize(obj.get(key))
        }
        return out
    }

    private fun normalize(value: Any?): Any? = when (value) {
        is JSONObject -> jsonToMap(value)
        is JSONArray -> (0 until value.length()).map { normalize(value.get(it)) }
        // JSONObject.NULL becomes null, so results hold only maps, lists, null and JSON
        // primitives.
        JSONObject.NULL -> null
        else -> value
    }
}
