package de.quavovio.app

import com.galsavan.flutter.IterablePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's start: registers the share and package-install channels with the engine's messenger,
 * and adds the Iterable plug-in to the engine, which attaches it.
 */
class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    val messenger = flutterEngine.dartExecutor.binaryMessenger
    SharePlugin.registerWith(messenger, this)
    PackageInstallPlugin.registerWith(messenger, this)
    flutterEngine.plugins.add(IterablePlugin())
  }
}
