// Stand-in for Flutter's older plug-in registry. The older host hands a Registrar to registerWith.
package io.flutter.plugin.common

import android.content.Context
import android.content.Intent

interface PluginRegistry {
  interface Registrar {
    fun context(): Context
    fun messenger(): BinaryMessenger
    fun addNewIntentListener(listener: NewIntentListener): Registrar
  }

  fun interface NewIntentListener {
    fun onNewIntent(intent: Intent?): Boolean
  }
}
