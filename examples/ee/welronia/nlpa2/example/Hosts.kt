/*
 * Lets tests drive the plugin without a Flutter engine or a real adb shell. FlutterHost keeps
 * whatever handlers the plugin registers, indexed by channel name. It delivers method calls to the
 * handler on nlpa2/adb_bridge, collects stream events, and pumps the Robolectric main looper until
 * an answer is posted. startShellHelper runs the starter's main on a daemon thread with a chosen
 * calling uid, and shellHelperExit waits for such a run and returns its exit code.
 */
package ee.welronia.nlpa2.example

import android.content.Context
import android.os.Looper
import ee.welronia.nlpa2.AdbBridgeHub
import ee.welronia.nlpa2.AdbBridgePlugin
import ee.welronia.nlpa2.AdbBridgeStarter
import ee.welronia.nlpa2.stubs.ProcessExit
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import kotlin.concurrent.thread

/** Plays Flutter's engine: attaches the plugin, delivers Dart's calls and collects the events. */
class FlutterHost(context: Context) : BinaryMessenger {
    /**
     * The plugin fills this map during attach; listen and call cast the entries they need and fail
     * if attach has not run.
     */
    private val handlers = mutableMapOf<String, Any?>()
    private val binding = FlutterPlugin.FlutterPluginBinding(context, this)
    private val plugin = AdbBridgePlugin()
    /**
     * Holds every event the plugin sends, in order, so tests can check connection changes.
     */
    val events = mutableListOf<Any?>()

    override fun setMessageHandler(channel: String, handler: Any?) {
        handlers[channel] = handler
    }

    fun attach() = plugin.onAttachedToEngine(binding)

    fun detach() = plugin.onDetachedFromEngine(binding)

    fun listen() = (handlers["nlpa2/adb_bridge/events"] as EventChannel.StreamHandler)
        .onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events += event
            }
        })

    /** Delivers a call as Dart would and lets the main looper run until its answer is posted. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        // NO_ANSWER is a private sentinel, so a call whose answer is null still ends the wait;
        // answers may be posted later, which is why the loop below is needed.
        var answer: Any? = NO_ANSWER
        (handlers["nlpa2/adb_bridge"] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) {
                    answer = result
                }

                override fun notImplemented() {
                    answer = "not implemented"
                }
            })
        idleUntil { answer !== NO_ANSWER }
        return answer
    }

    /** Runs the main looper until [done], for ten seconds at most. */
    fun idleUntil(done: () -> Boolean) {
        // The deadline is checked before each pass, so a condition that is never met fails with
        // "no answer in time" after about ten seconds instead of hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no answer in time" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives other threads, such as the shell helper, time to post work to
            // the looper.
            Thread.sleep(5)
        }
    }

    private companion object {
        val NO_ANSWER = Any()
    }
}

/**
 * Plays `adb shell` running the command the app shows: AdbBridgeStarter.main on a thread of its
 * own, as the helper process's main thread (which app_process gives no Looper), the provider
 * seeing [uid] as caller.
 */
fun startShellHelper(vararg args: String, uid: Int = AdbBridgeHub.SHELL_UID): Thread {
    // The uid is set before the thread starts, so the provider sees it when the helper calls in.
    ShadowBinder.setCallingUid(uid)
    return thread(name = "shell helper", isDaemon = true) {
        try {
            // The helper's exit arrives as ProcessExit.Exit; catching it lets the thread end
            // quietly, and the code is read through ProcessExit.read.
            AdbBridgeStarter.main(arrayOf(*args))
        } catch (_: ProcessExit.Exit) {
        }
    }
}

/** The shell helper's exit code for a run that ends by itself. */
fun shellHelperExit(vararg args: String, uid: Int = AdbBridgeHub.SHELL_UID): Int? =
    ProcessExit.read { startShellHelper(*args, uid = uid).join(10_000) }
