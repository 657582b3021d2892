// Stand-in for Flutter's ActivityAware and ActivityPluginBinding: a plug-in told of the activity that
// shows the engine, and the new intents that the activity receives.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)
  fun onDetachedFromActivityForConfigChanges()
  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
  fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
  internal val newIntentListeners = ArrayList<PluginRegistry.NewIntentListener>()

  fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
    newIntentListeners.add(listener)
  }
}
