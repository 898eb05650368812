// Stands in for the Flutter engine's BinaryMessenger: it keeps the handler registered under each
// channel name, and the host delivers a Dart-side call to that handler through deliver().
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // A channel with no handler answers notImplemented, as the engine does.
    fun deliver(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Calls the handler directly with no codec, unlike Flutter's byte-message messenger.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
