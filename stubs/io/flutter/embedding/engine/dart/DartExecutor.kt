// Stand-in for Flutter's DartExecutor. No Dart runs here: it plays the Dart side of the app, sending
// method calls to the handlers on the Android side and recording the calls that they make to Dart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  /** Each call that the Android side made to Dart, in order, with its channel. */
  val callsToDart = ArrayList<Pair<String, MethodCall>>()

  val binaryMessenger: BinaryMessenger get() = this

  override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  override fun send(channel: String, call: MethodCall) {
    callsToDart.add(channel to call)
  }

  /**
   * Sends a call from Dart; its reply arrives in the returned Reply, at once or later. As in Flutter,
   * a channel with no handler answers notImplemented and a handler's exception becomes an error.
   */
  fun invoke(channel: String, method: String, arguments: Any?): Reply {
    val reply = Reply()
    val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
    try {
      handler.onMethodCall(MethodCall(method, arguments), reply)
    } catch (e: RuntimeException) {
      reply.error("error", e.message, null)
    }
    return reply
  }

  /** A reply as the Dart side sees it. */
  class Reply : MethodChannel.Result {
    var kind = "pending"
      private set
    /** The result, or the error's details. */
    var value: Any? = null
      private set
    var code: String? = null
      private set
    var message: String? = null
      private set

    private fun submit(kind: String) {
      check(this.kind == "pending") { "Reply already submitted" }
      this.kind = kind
    }

    override fun success(result: Any?) {
      submit("success")
      value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
      submit("error")
      code = errorCode
      message = errorMessage
      value = errorDetails
    }

    override fun notImplemented() = submit("notImplemented")

    override fun toString() = when (kind) {
      "success" -> "success $value"
      "error" -> "error $code: $message"
      else -> kind
    }
  }
}
