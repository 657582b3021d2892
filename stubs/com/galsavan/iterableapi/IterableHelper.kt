// Stand-in for the marketing SDK's types: request handlers, actions and purchase items (see IterableApi.kt).
package com.galsavan.iterableapi

import org.json.JSONObject

object IterableHelper {
  fun interface SuccessHandler {
    fun onSuccess(data: JSONObject)
  }

  fun interface FailureHandler {
    fun onFailure(reason: String, data: JSONObject?)
  }
}

class IterableAction(val type: String?, val data: String?, val userInput: String?) {
  override fun toString() = "IterableAction(type=$type, data=$data, userInput=$userInput)"
}

/** Dart receives the ordinal of these: their order stays. */
enum class IterableActionSource { PUSH, APP_LINK, IN_APP }

class IterableActionContext(val action: IterableAction, val source: IterableActionSource) {
  override fun toString() = "IterableActionContext($action, source=$source)"
}

class CommerceItem(val id: String, val name: String, val price: Double, val quantity: Int)
