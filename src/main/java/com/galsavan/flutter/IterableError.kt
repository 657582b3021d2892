/*
 * Builds the method channel's error replies: each IterableError case fixes a code and a message,
 * toFlutterError copies both into a FlutterError, and error hands them to Result.error with null
 * details.
 */
package com.galsavan.flutter

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The errors that IterablePlugin replies to Dart; the code tells the cases apart. */
sealed class IterableError(private val code: String, private val message: String) {
  class MissingArguments(call: MethodCall) :
    IterableError("MISSING_ARGUMENTS", "Missing arguments in ${call.method}")

  class MissingArgument(call: MethodCall, name: String) :
    IterableError("MISSING_ARGUMENT", "Missing argument in ${call.method}: $name")

  class UserUpdateError(reason: String) : IterableError("USER_UPDATE_ERROR", reason)

  class TrackError(reason: String) : IterableError("TRACK_ERROR", reason)

  class DeviceError(reason: String) : IterableError("DEVICE_ERROR", reason)

  /**
   * The message joins the method and the name, as in "setDeviceAttribute: setDeviceAttribute is
   * not implemented on Android".
   */
  class NotImplemented(call: MethodCall, name: String) :
    IterableError("NOT_IMPLEMENTED", "${call.method}: $name is not implemented on Android")

  fun toFlutterError() = FlutterError(code, message)
}

/** An error reply, as Flutter's Result takes it. */
class FlutterError(val code: String, val message: String)

fun error(result: MethodChannel.Result, error: FlutterError) {
  result.error(error.code, error.message, null)
}
