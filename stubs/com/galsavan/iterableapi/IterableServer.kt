// Stand-in for the marketing SDK's server (it can't be had here): it keeps the requests that the SDK
// sends and the in-app messages waiting for each user, and offers the server-side events that the
// start's input file and the tests use.
package com.galsavan.iterableapi

import android.os.Bundle
import org.json.JSONObject

object IterableServer {
  class Request(val path: String, val body: JSONObject) {
    override fun toString() = "$path $body"
  }

  val requests = ArrayList<Request>()
  private val inApp = HashMap<String, ArrayList<IterableInAppMessage>>()

  /** An in-app message arrives for [user], an email or a user id; syncInApp fetches it. */
  fun sendInAppMessage(user: String, messageId: String, content: String, saveToInbox: Boolean) {
    inApp.getOrPut(user) { ArrayList() }.add(IterableInAppMessage(messageId, content, saveToInbox))
  }

  /**
   * The user opens a push notification: the payload's campaignId, templateId and messageId give the
   * attribution, and actionType with actionData its default action.
   */
  fun openPush(payload: Bundle) = IterableApi.getInstance().openPush(payload)

  internal fun inAppMessagesFor(user: String?) = inApp[user].orEmpty()

  internal fun consume(message: IterableInAppMessage) = inApp.values.forEach { it.remove(message) }
}
