package ee.welronia.nlpa2

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import kotlin.system.exitProcess

// Entry point run from adb shell as an ordinary shell caller. Takes the app's package name as its
// argument; fails loudly (nonzero + stderr) on anything the operator can act on.
class AdbBridgeStarter {
    /**
     * Blocking entry point for the adb-run process. It exits with a distinct nonzero code per
     * failure, or keeps running until stop().
     */
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val pkg = args.firstOrNull()?.takeIf { it.isNotBlank() }
                ?: fail("Run the command the app shows; it names the package to connect to.", 1)

            // app_process gives this thread no Looper; ActivityThread and the loop below need one.
            Looper.prepare()
            // A shell process has no app context, so the system context is obtained through
            // ActivityThread by reflection.
            val context = systemContext()
            val uri = Uri.parse("content://$pkg.adbbridge")

            val status = try {
                context.contentResolver.call(uri, "acquire", null, null)
            } catch (t: Throwable) {
                fail("Could not reach the app. Is it installed and open? (${t.message})", 2)
            }
            // A null bundle or a missing key reads as -1, so it fails the version check instead of
            // going on.
            val protocol = status?.getInt("protocol", -1) ?: -1
            if (protocol != AdbBridgeHub.PROTOCOL_VERSION) {
                fail("This command and the installed app disagree on version ($protocol vs ${AdbBridgeHub.PROTOCOL_VERSION}). Update both.", 3)
            }
            val nonce = status?.getString("nonce")
            // A blank nonce means the app has no pending connection to pair with.
            if (nonce.isNullOrBlank()) {
                fail("No connection is waiting. Open \"Connect using computer\" in the app, then run this within the time it shows.", 4)
            }

            // The server's binder is handed to the app together with the nonce it issued.
            val server = AdbBridgeServer(context)
            val registration = Bundle().apply {
                putString("nonce", nonce)
                putBinder("binder", server.asBinder())
            }
            val result = try {
                context.contentResolver.call(uri, "register", null, registration)
            } catch (t: Throwable) {
                fail("Handing the connection over failed (${t.message}).", 5)
            }
            // A null result or a missing "ok" counts as a rejection.
            if (result == null || !result.getBoolean("ok", false)) {
                fail("The app did not accept this connection. It may have timed out; start the connection again from the app.", 6)
            }

            println("Connected to the app as shell (uid ${android.os.Process.myUid()}). Keep this window open — closing it disconnects.")
            // Blocks so the process, and the binder the app now holds, stays alive. stop() ends it
            // with code 0.
            Looper.loop()
        }

        fun stop() {
            exitProcess(0)
        }

        private fun systemContext(): Context {
            val at = Class.forName("android.app.ActivityThread")
            val systemMain = at.getMethod("systemMain").invoke(null)
            return at.getMethod("getSystemContext").invoke(systemMain) as Context
        }

        /**
         * Returning Nothing lets fail() stand in the elvis and catch branches above.
         */
        private fun fail(message: String, code: Int): Nothing {
            System.err.println(message)
            exitProcess(code)
        }
    }
}
