// Stands in for the Flutter engine's MethodCall: a method name and its arguments by key.
package io.flutter.plugin.common

/**
 * Arguments are always a Map here, unlike Flutter's Object arguments.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
