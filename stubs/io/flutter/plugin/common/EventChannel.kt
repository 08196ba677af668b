// Stand-in for Flutter's EventChannel: only the members the app calls, carried by the stand-in
// BinaryMessenger.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel(arguments: Any?)
  }

  fun interface EventSink {
    fun success(event: Any?)
  }

  fun setStreamHandler(handler: StreamHandler?) {
    messenger.streamHandlers[name] = handler
  }
}
