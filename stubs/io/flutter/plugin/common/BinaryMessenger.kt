// Stand-in for the Flutter engine's BinaryMessenger, which carries channel traffic between Android and
// Dart. There is no Dart VM here, so this class also plays the Dart side on the JVM: it calls the
// handlers that the app registers, listens on its event channels and records what the app invokes.
package io.flutter.plugin.common

class BinaryMessenger {
  val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
  val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()

  /** What the app invoked on the Dart side, as "channel/method" with the arguments. */
  val invoked = ArrayList<Pair<String, Any?>>()

  /** Dart calls [method] on [channel]; the reply is filled when the app answers, now or later. */
  fun call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    val handler = methodHandlers[channel]
    if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
    return reply
  }

  /** Dart listens on the event channel [channel]. */
  fun listen(channel: String, events: EventChannel.EventSink) {
    streamHandlers.getValue(channel)!!.onListen(null, events)
  }

  class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null

    override fun success(result: Any?) {
      answered = true
      value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
      answered = true
      this.errorCode = errorCode
      this.errorMessage = errorMessage
    }

    override fun notImplemented() = error("notImplemented", null, null)

    override fun toString() = when {
      !answered -> "no answer"
      errorCode == "notImplemented" -> "not implemented"
      errorCode != null -> "error $errorCode: $errorMessage"
      else -> value.toString()
    }
  }
}
