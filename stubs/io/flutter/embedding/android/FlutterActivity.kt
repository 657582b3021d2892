// Stand-in for Flutter's FlutterActivity: on create it makes the engine, lets the app configure it and
// attaches the plug-ins to itself; it hands new intents to their listeners and detaches them on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val engine = FlutterEngine(this)
    flutterEngine = engine
    configureFlutterEngine(engine)
    engine.plugins.attachToActivity(this)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    flutterEngine?.plugins?.onNewIntent(intent)
  }

  override fun onDestroy() {
    flutterEngine?.plugins?.removeAll()
    flutterEngine = null
    super.onDestroy()
  }
}
