// Stand-in for the marketing SDK's activity monitor (see IterableApi.kt): knows the activity in front.
package com.galsavan.iterableapi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

class IterableActivityMonitor private constructor() : Application.ActivityLifecycleCallbacks {
  var currentActivity: Activity? = null
    private set

  fun registerLifecycleCallbacks(context: Context) =
    (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)

  fun unregisterLifecycleCallbacks(context: Context) =
    (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(this)

  override fun onActivityResumed(activity: Activity) {
    currentActivity = activity
  }

  override fun onActivityPaused(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityStopped(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
  override fun onActivityDestroyed(activity: Activity) {}

  companion object {
    private val instance = IterableActivityMonitor()

    @JvmStatic
    fun getInstance() = instance
  }
}
