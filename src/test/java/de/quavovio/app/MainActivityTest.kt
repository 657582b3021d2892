/*
 * Robolectric tests that start MainActivity and call the three channels it registers through its
 * engine's executor, checking reply kinds, the SMS intent it starts and the install time it reads
 * from the package manager.
 */
package de.quavovio.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val dart = activity.flutterEngine!!.dartExecutor
  private val channels = listOf(SharePlugin.CHANNEL, PackageInstallPlugin.CHANNEL, "com.galsavan.flutter")

  @Test
  fun startRegistersTheThreePluginsOnTheirChannels() {
    // Each method is zipped with the channel at the same index, so sms goes to SharePlugin,
    // getInstallTime to PackageInstallPlugin and getEmail to the Iterable channel; all three get
    // the same argument map.
    assertEquals(listOf("success", "success", "success"), listOf("sms", "getInstallTime", "getEmail").zip(channels)
      .map { (method, channel) -> dart.invoke(channel, method, mapOf("message" to "hi")).kind })
  }

  @Test
  fun otherMethodNamesAreNotImplementedOnEveryChannel() {
    // No channel answers share, so each replies notImplemented.
    assertEquals(listOf("notImplemented", "notImplemented", "notImplemented"), channels.map { dart.invoke(it, "share", null).kind })
  }

  @Test
  fun smsOpensTheComposerWithTheMessage() {
    assertEquals("success true", dart.invoke(SharePlugin.CHANNEL, "sms", mapOf("message" to "hi")).toString())
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The composer intent has an sms: URI with no number and carries the text twice, as sms_body
    // and as EXTRA_TEXT.
    assertEquals("sms:", intent.dataString)
    assertEquals("hi", intent.getStringExtra("sms_body"))
    assertEquals("hi", intent.getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test
  fun getInstallTimeRepliesTheFirstInstallTime() {
    shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).firstInstallTime = 1234L
    assertEquals("success 1234", dart.invoke(PackageInstallPlugin.CHANNEL, "getInstallTime", null).toString())
  }

  @Test
  fun getInstallTimeFailureRepliesTheError() {
    // With the app's own package removed, the install time can't be read and the reply is an error
    // with this code.
    shadowOf(activity.packageManager).removePackage(activity.packageName)
    val reply = dart.invoke(PackageInstallPlugin.CHANNEL, "getInstallTime", null)
    assertEquals("error" to "Failed to get first install time", reply.kind to reply.code)
  }
}
