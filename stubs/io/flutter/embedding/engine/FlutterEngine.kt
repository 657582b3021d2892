// Stand-in for Flutter's engine (no registry here serves it): no Dart VM runs. Its DartExecutor plays
// the Dart side, and its plug-in registry attaches the plug-ins as Flutter does.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
  val dartExecutor = DartExecutor()
  val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))
}
