// Stand-in for the marketing SDK (its server can't be had here). It keeps the user on the device,
// builds each request that it would send and hands it to IterableServer, the stand-in's server side,
// and runs the actions of app links and opened push notifications through the configured handlers.
package com.galsavan.iterableapi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galsavan.iterableapi.IterableHelper.FailureHandler
import com.galsavan.iterableapi.IterableHelper.SuccessHandler
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

class IterableApi private constructor(
  private val context: Context?,
  private val apiKey: String?,
  private val config: IterableConfig?,
) {
  val inAppManager = IterableInAppManager()
  var attributionInfo: IterableAttributionInfo? = null
    private set
  var payloadData: Bundle? = null
    private set

  private val user get() = context?.getSharedPreferences("iterable_user", Context.MODE_PRIVATE)
  internal val email: String? get() = user?.getString("email", null)
  internal val userId: String? get() = user?.getString("userId", null)

  fun setEmail(email: String?) = setUser("email", email)

  fun setUserId(userId: String?) = setUser("userId", userId)

  /** The current user is the email or the user id set last: setting one clears the other. */
  private fun setUser(key: String, value: String?) {
    user?.edit()?.clear()?.putString(key, value)?.apply()
  }

  fun updateEmail(newEmail: String, success: SuccessHandler?, failure: FailureHandler?) {
    send("updateEmail", JSONObject().put("newEmail", newEmail), SuccessHandler {
      setEmail(newEmail)
      success?.onSuccess(it)
    }, failure)
  }

  /** Registers the device's push token for the current user and broadcasts the token in the app. */
  fun registerForPush() = withToken { token ->
    val body = JSONObject().put("token", token)
      .put("applicationName", config?.pushIntegrationName ?: context?.packageName)
    send("registerDevice", body, SuccessHandler {
      val intent = Intent("com.galsavan.iterableapi.TOKEN").putExtra("token", token)
      LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
    }, null)
  }

  fun disablePush() = disableDevice(false, null, null)

  internal fun disableDevice(allUsers: Boolean, success: SuccessHandler?, failure: FailureHandler?) =
    withToken { send("disableDevice", JSONObject().put("token", it).put("allUsers", allUsers), success, failure, !allUsers) }

  private fun withToken(then: (String) -> Unit) {
    FirebaseMessaging.getInstance().token.addOnSuccessListener { then(it) }
  }

  /** Fails without an SDK or (when the request names one) a user; else the server takes the request. */
  internal fun send(path: String, body: JSONObject, success: SuccessHandler?, failure: FailureHandler?, forUser: Boolean = true) {
    val reason = when {
      context == null -> "Iterable SDK is not initialized"
      forUser && email == null && userId == null -> "No user is set: call setEmail or setUserId first"
      else -> null
    }
    if (reason != null) {
      failure?.onFailure(reason, null)
      return
    }
    if (forUser) body.put("email", email).put("userId", userId)
    IterableServer.requests.add(IterableServer.Request(path, body.put("apiKey", apiKey)))
    success?.onSuccess(JSONObject())
  }

  internal fun syncInApp() = inAppManager.sync(IterableServer.inAppMessagesFor(email ?: userId))

  /** Resolves a wrapped link to its destination, or takes any other link as it is, and opens it. */
  fun handleAppLink(uri: String): Boolean {
    val link = Uri.parse(uri)
    var destination = uri
    if (IterableInternal.isIterableDeeplink(uri)) {
      destination = link.getQueryParameter("url") ?: return false
      attributionInfo = IterableAttributionInfo.of(link::getQueryParameter)
    }
    return runAction(IterableAction("openUrl", destination, null), IterableActionSource.APP_LINK)
  }

  internal fun openPush(payload: Bundle): Boolean {
    payloadData = payload
    attributionInfo = IterableAttributionInfo.of(payload::getString)
    val action = IterableAction(payload.getString("actionType"), payload.getString("actionData"), null)
    return runAction(action, IterableActionSource.PUSH)
  }

  /** An openUrl action goes to the URL handler, any other type to the custom action handler. */
  private fun runAction(action: IterableAction, source: IterableActionSource): Boolean {
    val actionContext = IterableActionContext(action, source)
    if (action.type == "openUrl") {
      return config?.urlHandler?.invoke(Uri.parse(action.data), actionContext) ?: false
    }
    return config?.customActionHandler?.invoke(action, actionContext) ?: false
  }

  companion object {
    private var sharedInstance = IterableApi(null, null, null)

    @JvmStatic
    fun initialize(context: Context, apiKey: String, config: IterableConfig) {
      sharedInstance = IterableApi(context.applicationContext, apiKey, config)
    }

    @JvmStatic
    fun getInstance() = sharedInstance
  }
}

class IterableAttributionInfo(val campaignId: Int, val templateId: Int, val messageId: String?) {
  internal companion object {
    fun of(field: (String) -> String?) = IterableAttributionInfo(
      field("campaignId")?.toIntOrNull() ?: 0, field("templateId")?.toIntOrNull() ?: 0, field("messageId"))
  }
}
