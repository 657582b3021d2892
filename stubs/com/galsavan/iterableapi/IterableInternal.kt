// Stand-in for the marketing SDK's internal calls (see IterableApi.kt).
package com.galsavan.iterableapi

import com.galsavan.iterableapi.IterableHelper.FailureHandler
import com.galsavan.iterableapi.IterableHelper.SuccessHandler
import org.json.JSONArray
import org.json.JSONObject

object IterableInternal {
  /** The stand-in's wrapped links start so; the README shows their form. */
  const val LINK_PREFIX = "https://links.galsavan.com/a/"

  private val api get() = IterableApi.getInstance()

  @JvmStatic
  fun isIterableDeeplink(url: String?) = url?.startsWith(LINK_PREFIX) == true

  @JvmStatic
  fun syncInApp() = api.syncInApp()

  @JvmStatic
  fun getEmail() = api.email

  @JvmStatic
  fun getUserId() = api.userId

  @JvmStatic
  fun updateUser(dataFields: JSONObject, success: SuccessHandler?, failure: FailureHandler?) =
    api.send("updateUser", JSONObject().put("dataFields", dataFields), success, failure)

  @JvmStatic
  fun track(eventName: String, dataFields: JSONObject?, success: SuccessHandler?, failure: FailureHandler?) =
    api.send("track", JSONObject().put("eventName", eventName).put("dataFields", dataFields), success, failure)

  @JvmStatic
  fun trackPurchase(total: Double, items: List<CommerceItem>, dataFields: JSONObject?, success: SuccessHandler?, failure: FailureHandler?) {
    val body = JSONObject().put("total", total).put("dataFields", dataFields)
      .put("items", JSONArray(items.map { JSONObject().put("id", it.id).put("name", it.name).put("price", it.price).put("quantity", it.quantity) }))
    api.send("trackPurchase", body, success, failure)
  }

  @JvmStatic
  fun disablePush(allUsers: Boolean, success: SuccessHandler?, failure: FailureHandler?) =
    api.disableDevice(allUsers, success, failure)

  @JvmStatic
  fun getMessageById(messageId: String) = api.inAppManager.messages.find { it.messageId == messageId }

  @JvmStatic
  fun getInAppMessageJson(message: IterableInAppMessage): Map<String, Any?> = mapOf(
    "messageId" to message.messageId, "content" to message.content,
    "saveToInbox" to message.saveToInbox, "read" to message.isRead)
}
