// Stand-in for Flutter's embedding (the host engine): a decoded method call from Dart.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Flutter's argument throws ClassCastException for arguments that are not a map, but here they
     * give null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
