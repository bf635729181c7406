// Stand-in for the end of a process: the app, the shell helper and the privileged helper share
// one JVM here, so an exit is read and not taken. While [read] runs, System.exit on any thread
// records its code and throws [Exit] instead of ending the JVM.
package ee.welronia.nlpa2.stubs

import java.security.Permission
import java.util.concurrent.atomic.AtomicReference

object ProcessExit {
    class Exit(val code: Int) : SecurityException("exit $code")

    /** Runs [block] and answers the exit code asked for meanwhile, or null when none was. */
    @Suppress("DEPRECATION", "removal")
    fun read(block: () -> Unit): Int? {
        val code = AtomicReference<Int?>()
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) {
                code.set(status)
                throw Exit(status)
            }
            override fun checkPermission(perm: Permission) = Unit
        })
        try {
            block()
        } catch (_: Exit) {
        } finally {
            System.setSecurityManager(previous)
        }
        return code.get()
    }
}
