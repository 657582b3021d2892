// Stand-in for the marketing SDK's configuration (see IterableApi.kt).
package com.galsavan.iterableapi

import android.net.Uri
import android.util.Log

class IterableConfig private constructor() {
  internal var logLevel = Log.ERROR
  internal var customActionHandler: ((IterableAction, IterableActionContext) -> Boolean)? = null
  internal var urlHandler: ((Uri, IterableActionContext) -> Boolean)? = null
  internal var allowedProtocols = emptyArray<String>()
  internal var pushIntegrationName: String? = null
  internal var autoPushRegistration = true
  internal var checkForDeferredDeeplink = false
  internal var inAppDisplayInterval = 30.0

  class Builder {
    private val config = IterableConfig()

    fun setLogLevel(logLevel: Int) = apply { config.logLevel = logLevel }

    fun setCustomActionHandler(handler: (IterableAction, IterableActionContext) -> Boolean) =
      apply { config.customActionHandler = handler }

    fun setUrlHandler(handler: (Uri, IterableActionContext) -> Boolean) = apply { config.urlHandler = handler }

    fun setAllowedProtocols(protocols: Array<String>) = apply { config.allowedProtocols = protocols }

    fun setPushIntegrationName(name: String) = apply { config.pushIntegrationName = name }

    fun setAutoPushRegistration(enabled: Boolean) = apply { config.autoPushRegistration = enabled }

    fun setCheckForDeferredDeeplink(enabled: Boolean) = apply { config.checkForDeferredDeeplink = enabled }

    fun setInAppDisplayInterval(seconds: Double) = apply { config.inAppDisplayInterval = seconds }

    fun build() = config
  }
}
