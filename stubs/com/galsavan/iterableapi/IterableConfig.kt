// Stand-in for the marketing SDK's configuration (see IterableApi.kt). It keeps what the stand-in
// uses: the handlers and the push integration name. Logging, protocol checks, automatic push
// registration, deferred links and timed in-app display are not rebuilt: those setters take their
// value and keep nothing.
package com.galsavan.iterableapi

import android.net.Uri

class IterableConfig private constructor() {
  internal var customActionHandler: ((IterableAction, IterableActionContext) -> Boolean)? = null
  internal var urlHandler: ((Uri, IterableActionContext) -> Boolean)? = null
  internal var pushIntegrationName: String? = null

  class Builder {
    private val config = IterableConfig()

    fun setLogLevel(logLevel: Int) = this

    fun setCustomActionHandler(handler: (IterableAction, IterableActionContext) -> Boolean) =
      apply { config.customActionHandler = handler }

    fun setUrlHandler(handler: (Uri, IterableActionContext) -> Boolean) = apply { config.urlHandler = handler }

    fun setAllowedProtocols(protocols: Array<String>) = this

    fun setPushIntegrationName(name: String) = apply { config.pushIntegrationName = name }

    fun setAutoPushRegistration(enabled: Boolean) = this

    fun setCheckForDeferredDeeplink(enabled: Boolean) = this

    fun setInAppDisplayInterval(seconds: Double) = this

    fun build() = config
  }
}
