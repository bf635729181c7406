// Stand-in for Flutter's embedding (the host engine): a named method channel on a messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error, which this one lacks.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}
