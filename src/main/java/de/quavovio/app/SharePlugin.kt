/*
 * Opens the device's messaging app with a prefilled text when a Flutter channel call named sms
 * arrives. The companion object attaches a new handler, bound to the given activity, to the share
 * channel.
 */
package de.quavovio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class SharePlugin(val activity: Activity) : MethodCallHandler {
    private val SHARE_REQUEST_CODE = 16845

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "sms"   -> sms(call, result)
            else    -> result.notImplemented()
        }
    }

    private fun sms(call: MethodCall, result: Result) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The sms: URI has no recipient, so the user chooses one in the messaging app.
        intent.data = Uri.parse("sms:")
        intent.putExtra("sms_body", call.argument<String>("message"))
        // The same message goes under both the sms_body extra and EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, call.argument<String>("message"))
        activity.startActivityForResult(intent, SHARE_REQUEST_CODE)
        // The call reports true once the launch has been requested, and whether the text is
        // actually sent never reaches the channel.
        result.success(true)
    }

    companion object {
        val CHANNEL = "de.quavovio.app/share"

        @JvmStatic
        fun registerWith(messenger: BinaryMessenger, activity: Activity) {
            MethodChannel(messenger, CHANNEL).setMethodCallHandler(SharePlugin(activity))
        }
    }
}
