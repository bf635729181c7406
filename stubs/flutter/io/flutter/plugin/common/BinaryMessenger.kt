// Stand-in for Flutter's embedding (the host engine): the channels hand their handlers to the
// messenger, and whoever plays the engine delivers Dart's calls to them.
package io.flutter.plugin.common

/**
 * Flutter's messenger takes a BinaryMessageHandler of encoded bytes, while here channel handlers
 * are handed in as they are.
 */
interface BinaryMessenger {
    /** [handler] is a [MethodChannel.MethodCallHandler] or an [EventChannel.StreamHandler]. */
    fun setMessageHandler(channel: String, handler: Any?)
}
