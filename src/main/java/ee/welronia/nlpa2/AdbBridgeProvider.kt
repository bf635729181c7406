package ee.welronia.nlpa2

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.util.Log

/**
 * Port through which the shell helper fetches the connect nonce and registers
 * its binder. Only the shell UID 2000 may register.
 */
class AdbBridgeProvider : ContentProvider() {

    companion object {
        const val AUTHORITY_SUFFIX = ".adbbridge"
        const val METHOD_ACQUIRE = "acquire"
        const val METHOD_REGISTER = "register"
        const val KEY_NONCE = "nonce"
        const val KEY_BINDER = "binder"
        const val KEY_PROTOCOL = "protocol"
        const val KEY_OK = "ok"
        private const val TAG = "AdbBridgeProvider"
    }

    /**
     * Nothing to set up; all state lives in AdbBridgeHub.
     */
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        // Hands out the protocol version and, while a window is open, its nonce.
        METHOD_ACQUIRE -> Bundle().apply {
            putInt(KEY_PROTOCOL, AdbBridgeHub.PROTOCOL_VERSION)
            AdbBridgeHub.currentNonce()?.let { putString(KEY_NONCE, it) }
        }
        METHOD_REGISTER -> {
            // This is the IPC caller's UID, which is only meaningful inside this binder call.
            val uid = Binder.getCallingUid()
            if (uid != AdbBridgeHub.SHELL_UID) {
                Log.w(TAG, "register refused from uid $uid")
                Bundle().apply { putBoolean(KEY_OK, false) }
            } else {
                val nonce = extras?.getString(KEY_NONCE)
                val binder: IBinder? = extras?.getBinder(KEY_BINDER)
                // A missing nonce or binder gives ok=false without touching the hub.
                val ok = nonce != null && binder != null &&
                    AdbBridgeHub.register(nonce, binder)
                Bundle().apply { putBoolean(KEY_OK, ok) }
            }
        }
        else -> null
    }

    // The provider is an IPC port only; plain queries have no use.
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? = null

    /**
     * No data is stored, so these return empty results.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
