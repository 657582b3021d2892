// Stand-in for the Flutter engine's messenger (no registry here serves Flutter). Method calls pass as
// objects, not through Flutter's binary codec.
package io.flutter.plugin.common

interface BinaryMessenger {
  /** Sets the handler that receives the Dart side's calls on [channel]; null removes it. */
  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

  /** Sends a call from the Android side to the Dart side on [channel]. */
  fun send(channel: String, call: MethodCall)
}
