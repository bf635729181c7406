// Stand-in for Flutter's embedding (the host engine, not served by the registries): only the
// members AdbBridgePlugin uses. Whoever plays the engine builds the binding and calls the plugin.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Flutter's binding also gives the engine and other registries, but only these two members are
     * here.
     */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
    )
}
