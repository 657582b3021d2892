/*
 * Answers a Flutter method-channel call with the time this app was first installed, read from the
 * package manager. The companion object attaches a new handler to the channel for a given
 * messenger. onMethodCall then routes each call by its method name, and any name other than
 * getInstallTime gets notImplemented.
 */
package de.quavovio.app

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class PackageInstallPlugin(activity: Activity) : MethodCallHandler{
    val context: Context = activity.applicationContext

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getInstallTime" -> getInstallTime(result)
            else             -> result.notImplemented()
        }
    }

    private fun getInstallTime(result: Result) {
        try {
            val packageManager: PackageManager = context.packageManager
            // Flag 0 asks for no optional package details, because firstInstallTime is in the
            // basic record.
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // The value is milliseconds since the Unix epoch, sent as a Long.
            result.success(packageInfo.firstInstallTime)
        } catch (e: Exception) {
            // Any exception is turned into a channel error that carries its message, so the Dart
            // caller sees a failure.
            result.error("Failed to get first install time", e.message, null)
        }
    }

    companion object {
        val CHANNEL = "de.quavovio.app/package_install"

        @JvmStatic
        fun registerWith(messenger: BinaryMessenger, activity: Activity) {
            MethodChannel(messenger, CHANNEL).setMethodCallHandler(PackageInstallPlugin(activity))
        }
    }
}
