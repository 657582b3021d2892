// The start: launches MainActivity under Robolectric and plays the Dart side from the file named by
// -Dinput, one JSON object a line (README.md). It prints each reply, each call that the plug-ins make
// to Dart, each request that reaches the SDK stand-in's server, each in-app message shown and each
// activity that the app starts.
package de.quavovio.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.galsavan.iterableapi.IterableApi
import com.galsavan.iterableapi.IterableServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val input = File(System.getProperty("input") ?: return)
    val app = RuntimeEnvironment.getApplication()
    // The host records the install time, as Android does at install.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val dart = controller.get().flutterEngine!!.dartExecutor
    var calls = 0
    var requests = IterableServer.requests.size
    val shown = HashSet<Any>()
    input.forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      println("> $line")
      val json = JSONObject(line)
      val reply = when {
        json.has("intent") -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("intent")))).let { null }
        json.has("server") -> serverEvent(json).let { null }
        else -> dart.invoke(json.getString("channel"), json.getString("method"), value(json.opt("arguments")))
      }
      shadowOf(Looper.getMainLooper()).idle()
      reply?.let { println("  reply: $it") }
      dart.callsToDart.drop(calls).forEach { println("  to Dart on ${it.first}: ${it.second}") }
      calls = dart.callsToDart.size
      IterableServer.requests.drop(requests).forEach { println("  to the server: $it") }
      requests = IterableServer.requests.size
      IterableApi.getInstance().inAppManager.shown.filter { shown.add(it) }
        .forEach { println("  shown: ${it.first.messageId} over ${it.second.localClassName}") }
      shadowOf(controller.get()).nextStartedActivity?.let { println("  started: $it ${it.extras}") }
    }
  }

  private fun serverEvent(json: JSONObject) = when (json.getString("server")) {
    "inAppMessage" -> IterableServer.sendInAppMessage(
      json.getString("user"), json.getString("id"), json.getString("content"), json.optBoolean("inbox"))
    "openPush" -> {
      val payload = json.getJSONObject("payload")
      val bundle = Bundle()
      payload.keys().forEach { bundle.putString(it, payload.getString(it)) }
      IterableServer.openPush(bundle)
    }
    else -> throw IllegalArgumentException("unknown server event: $json")
  }

  /** JSON as Flutter's codec delivers it: maps, lists, and numbers as Int, Long or Double. */
  private fun value(json: Any?): Any? = when (json) {
    JSONObject.NULL -> null
    is JSONObject -> json.keys().asSequence().associateWith { value(json.get(it)) }
    is JSONArray -> (0 until json.length()).map { value(json.get(it)) }
    else -> json
  }
}
