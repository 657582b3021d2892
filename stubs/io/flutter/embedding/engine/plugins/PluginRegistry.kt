// Stand-in for the Flutter engine's plug-in registry: attaches each added plug-in to the engine and,
// when it is ActivityAware, to the activity; hands new intents on; detaches them all at the end.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(private val pluginBinding: FlutterPlugin.FlutterPluginBinding) {
  private val plugins = ArrayList<FlutterPlugin>()
  private var activityBinding: ActivityPluginBinding? = null

  fun add(plugin: FlutterPlugin) {
    plugins.add(plugin)
    plugin.onAttachedToEngine(pluginBinding)
    activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
  }

  fun attachToActivity(activity: Activity) {
    val binding = ActivityPluginBinding(activity)
    activityBinding = binding
    plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
  }

  fun onNewIntent(intent: Intent) {
    activityBinding?.newIntentListeners?.forEach { it.onNewIntent(intent) }
  }

  fun removeAll() {
    plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    activityBinding = null
    plugins.forEach { it.onDetachedFromEngine(pluginBinding) }
    plugins.clear()
  }
}
