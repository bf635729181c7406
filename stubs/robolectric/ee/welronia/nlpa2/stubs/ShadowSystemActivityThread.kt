// Stand-in for the host system's ActivityThread.systemMain(), which under Robolectric fails in
// DdmServer's native code: it hands back the current ActivityThread, whose getSystemContext
// answers, so a shell process's code gets its system context.
package ee.welronia.nlpa2.stubs

import android.app.ActivityThread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityThread

@Implements(value = ActivityThread::class, isInAndroidSdk = false)
class ShadowSystemActivityThread : ShadowActivityThread() {
    companion object {
        /**
         * Every call returns one shared thread, whereas the platform builds and attaches a new
         * system thread.
         */
        @JvmStatic
        @Implementation
        fun systemMain(): ActivityThread = ActivityThread.currentActivityThread()
    }
}
