/*
 * Connects a Flutter app's Dart side to the Iterable SDK on Android over one method channel.
 * configurePlugin, reached from either the legacy registrar or the engine attach, creates the
 * channel and registers for token broadcasts. Dart then calls initialize, which builds the SDK
 * config with URL and custom-action handlers that point back into this class. Those handlers, the
 * inbox listener and the token receiver send events to Dart through invokeMethod. A URL or custom
 * action that arrives while channel is null is saved in shared preferences as JSON and replayed by
 * the next initialize.
 */
package com.galsavan.flutter

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsavan.iterableapi.CommerceItem
import com.galsavan.iterableapi.IterableAction
import com.galsavan.iterableapi.IterableActionContext
import com.galsavan.iterableapi.IterableActivityMonitor
import com.galsavan.iterableapi.IterableApi
import com.galsavan.iterableapi.IterableConfig
import com.galsavan.iterableapi.IterableHelper.FailureHandler
import com.galsavan.iterableapi.IterableHelper.SuccessHandler
import com.galsavan.iterableapi.IterableInAppManager
import com.galsavan.iterableapi.IterableInternal
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONObject

/**
 * Bridges the "com.galsavan.flutter" method channel to the Iterable SDK in both directions. Dart
 * calls arrive in onMethodCall. Tokens, inbox changes and SDK actions go back to Dart through
 * invokeMethod, or are persisted while no channel exists.
 */
class IterablePlugin :
  BroadcastReceiver(),
  FlutterPlugin,
  MethodChannel.MethodCallHandler,
  IterableInAppManager.Listener,
  PluginRegistry.NewIntentListener,
  ActivityAware {

  /**
   * Null before configurePlugin and after onDetachedFromEngine. The outbound paths check it, and
   * the two action handlers fall back to storeAction when it is null.
   */
  private var channel: MethodChannel? = null
  /**
   * Set in configurePlugin and never cleared. The shared-preference helpers return early while it
   * is null, and initialize dereferences it with !!, so configurePlugin has to run before any Dart
   * call can reach initialize.
   */
  private var applicationContext: Context? = null
  /**
   * Serializes pending actions in storeAction and parses them back in restoreLastAction.
   */
  private val gson = Gson()
  /**
   * Holds the current activity between attach and detach, including configuration-change detaches.
   * handleInitialDeepLink reads it to get the launching intent.
   */
  private var activity: Activity? = null

  companion object {
    /**
     * Entry point for the legacy embedding. It configures a fresh instance with the registrar's
     * context and messenger and registers it for new intents. Nothing sets activity on this path,
     * so handleInitialDeepLink replies without reading any intent.
     */
    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {
      val instance = IterablePlugin()
      val context = registrar.context()
      val messenger = registrar.messenger()
      instance.configurePlugin(context, messenger)
      registrar.addNewIntentListener(instance)
    }
  }

  /**
   * Does the same channel and receiver setup as registerWith. The activity arrives separately
   * through onAttachedToActivity.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    configurePlugin(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
  }

  /**
   * Clears the call handler before dropping the channel, then unregisters the token receiver added
   * in configurePlugin. From then on, URL and custom actions find channel null and are stored
   * instead of sent.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel!!.setMethodCallHandler(null)
    channel = null
    LocalBroadcastManager.getInstance(binding.applicationContext).unregisterReceiver(this)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Registers for new intents so deep links that arrive while the app is already running reach
    // onNewIntent.
    binding.addOnNewIntentListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Drops only the activity reference. onReattachedToActivityForConfigChanges restores it and
    // adds the intent listener again.
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addOnNewIntentListener(this)
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  /**
   * Forwards the intent's data string to the SDK only when IterableInternal recognizes it as an
   * Iterable deep link. It always returns false, which reports the intent as not consumed.
   */
  override fun onNewIntent(intent: Intent?): Boolean {
    if (intent != null && intent.dataString != null) {
      if (IterableInternal.isIterableDeeplink(intent.dataString)) {
        IterableApi.getInstance().handleAppLink(intent.dataString!!)
      }
    }
    return false
  }

  /**
   * Inbox listener callback, added in initialize. It carries no payload, so Dart has to query the
   * inbox messages or the unread count again after it fires.
   */
  override fun onInboxUpdated() {
    channel?.invokeMethod("onInboxChanged", null)
  }

  /**
   * Ignores broadcasts while detached from the engine. The filter from configurePlugin admits only
   * the TOKEN action, and the action is checked again here. A missing token extra is forwarded to
   * Dart as null.
   */
  override fun onReceive(context: Context?, intent: Intent?) {
    if (channel == null) {
      return
    }
    val action = intent!!.action ?: return
    if (action == "com.galsavan.iterableapi.TOKEN") {
      val token = intent.getStringExtra("token")
      channel!!.invokeMethod("onToken", token)
    }
  }

  /**
   * Creates the channel before attaching this class as its handler. It also re-registers the
   * activity monitor's lifecycle callbacks and subscribes to local TOKEN broadcasts, which
   * onReceive forwards to Dart.
   */
  private fun configurePlugin(context: Context, binaryMessenger: BinaryMessenger) {
    applicationContext = context
    channel = MethodChannel(binaryMessenger, "com.galsavan.flutter")
    channel!!.setMethodCallHandler(this)
    IterableActivityMonitor.getInstance().unregisterLifecycleCallbacks(context)
    IterableActivityMonitor.getInstance().registerLifecycleCallbacks(context)
    val intentFilter = IntentFilter()
    intentFilter.addAction("com.galsavan.iterableapi.TOKEN")
    LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter)
  }

  private fun handleIterableURL(uri: Uri, context: IterableActionContext): Boolean {
    print("[ITERABLE] received URL: $uri with context: $context")
    val action = hashMapOf<String, Any>()
    action["type"] = "openUrl"
    action["data"] = uri.toString()
    action["source"] = context.source.ordinal

    if (channel == null) {
      storeAction(action)
      return false
    }

    channel!!.invokeMethod("onAction", action)
    return true
  }

  /**
   * Null type, data or userInput become empty strings. This keeps the map free of null values,
   * which HashMap<String, Any> and storeAction both require. The return value follows the same
   * forwarded-or-stored rule as handleIterableURL.
   */
  private fun handleIterableCustomAction(action: IterableAction, context: IterableActionContext): Boolean {
    print("[ITERABLE] received custome action: $action with context: $context")
    val actionMap = hashMapOf<String, Any>()
    actionMap["type"] = action.type ?: ""
    actionMap["data"] = action.data ?: ""
    actionMap["userInput"] = action.userInput ?: ""
    actionMap["source"] = context.source.ordinal

    if (channel == null) {
      storeAction(actionMap)
      return false
    }

    channel!!.invokeMethod("onAction", actionMap)
    return true
  }

  /**
   * Routes by method name to one handler per call. Each handler replies exactly once through
   * result, either at once or from an SDK callback. Names not listed get notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "initialize" -> initialize(call, result)
      "trackEvent" -> trackEvent(call, result)
      "updateUser" -> updateUser(call, result)
      "updateEmail" -> updateEmail(call, result)
      "trackPurchase" -> trackPurchase(call, result)
      "getAttributionInfo" -> getAttributionInfo(result)
      "getLastPushPayload" -> getLastPushPayload(result)
      "setDeviceAttribute" -> setDeviceAttribute(call, result)
      "removeDeviceAttribute" -> removeDeviceAttribute(call, result)
      "registerForPush" -> registerForPush(result)
      "disablePush" -> disablePush(result)
      "getInAppMessage" -> getInAppMessage(call, result)
      "getInAppMessages" -> getInAppMessages(call, result)
      "getInAppInboxMessages" -> getInAppInboxMessages(call, result)
      "getInAppUnreadInboxMessagesCount" -> getInAppUnreadInboxMessagesCount(call, result)
      "setEmail" -> setEmail(call, result)
      "getEmail" -> getEmail(result)
      "setUserId" -> setUserId(call, result)
      "getUserId" -> getUserId(result)
      "disableDeviceForCurrentUser" -> disableDeviceForCurrentUser(result)
      "disableDeviceForAllUsers" -> disableDeviceForAllUsers(result)
      "showInAppMessage" -> showInAppMessage(call, result)
      "consumeInAppMessage" -> consumeInAppMessage(call, result)
      "readInAppMessage" -> readInAppMessage(call, result)
      "handleInitialDeepLink" -> handleInitialDeepLink(call, result)
      else -> result.notImplemented()
    }
  }

  /**
   * A null argument map and a missing apiKey produce different errors. Optional keys are applied
   * only when present; otherwise the builder's own values stand.
   */
  private fun initialize(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("apiKey")) {
      error(result, IterableError.MissingArgument(call, "apiKey").toFlutterError())
      return
    }
    val apiKey: String = call.argument("apiKey")!!
    var iterableConfig = IterableConfig.Builder()
      .setLogLevel(Log.DEBUG)
      .setCustomActionHandler { action, context -> handleIterableCustomAction(action, context) }
      .setUrlHandler { uri, actionContext -> handleIterableURL(uri, actionContext) }
    if (call.hasArgument("allowedProtocols")) {
      // Element types are not verified here.
      val allowedProtocols: List<String> = call.argument("allowedProtocols")!!
      iterableConfig = iterableConfig.setAllowedProtocols(allowedProtocols.toTypedArray())
    }
    if (call.hasArgument("pushIntegrationName")) {
      val name: String = call.argument("pushIntegrationName")!!
      iterableConfig = iterableConfig.setPushIntegrationName(name)
    }
    if (call.hasArgument("autoPushRegistration")) {
      val autoRegistrationEnabled: Boolean = call.argument("autoPushRegistration")!!
      iterableConfig = iterableConfig.setAutoPushRegistration(autoRegistrationEnabled)
    }
    if (call.hasArgument("checkForDeferredDeeplink")) {
      val checkForDeferredDeeplink: Boolean = call.argument("checkForDeferredDeeplink")!!
      iterableConfig = iterableConfig.setCheckForDeferredDeeplink(checkForDeferredDeeplink)
    }
    if (call.hasArgument("inAppDisplayInterval")) {
      // Reading the value as Number accepts either a Dart int or a Dart double. For example, 30
      // becomes 30.0.
      val inAppDisplayInterval: Double = call.argument<Number>("inAppDisplayInterval")!!.toDouble()
      iterableConfig = iterableConfig.setInAppDisplayInterval(inAppDisplayInterval)
    }

    IterableApi.initialize(applicationContext!!, apiKey, iterableConfig.build())
    IterableApi.getInstance().inAppManager.addListener(this)
    // The reply is sent before the stored action is replayed, so Dart sees initialize complete
    // before that onAction arrives.
    result.success(null)
    // Deliver the action stored while no channel was attached
    val action = restoreLastAction()
    if (action != null) {
      channel!!.invokeMethod("onAction", action)
      // Clearing only after invokeMethod means a stored action is replayed once, with source
      // already converted back to an Int, the same as on the live path.
      clearLastAction()
    }
  }

  /**
   * A link that launched the app is held in the activity's intent rather than delivered through
   * onNewIntent, so this runs it through the same check. It replies null whether or not an
   * activity is attached.
   */
  private fun handleInitialDeepLink(call: MethodCall, result: MethodChannel.Result) {
    if (activity == null) {
      result.success(null)
    } else {
      onNewIntent(activity!!.intent)
      result.success(null)
    }
  }

  /**
   * Sets the email, syncs in-app messages, replies, and only then starts push registration. That
   * order keeps Dart from waiting on the Firebase token fetch.
   */
  private fun setEmail(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("email")) {
      error(result, IterableError.MissingArgument(call, "email").toFlutterError())
      return
    }
    val email: String = call.argument("email")!!
    IterableApi.getInstance().setEmail(email)
    IterableInternal.syncInApp()
    result.success(null)
    registerForPushesWhenInitialized()
  }

  /**
   * Asks the SDK to register for push and separately fetches the current Firebase token. The
   * listener runs later, possibly after detach, which is why it uses channel?. A failed task or a
   * null token is dropped without notice.
   */
  private fun registerForPushesWhenInitialized() {
    IterableApi.getInstance().registerForPush()
    FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
      if (task.isSuccessful && task.result != null) {
        val token = task.result
        channel?.invokeMethod("onToken", token)
      }
    }
  }

  private fun getEmail(result: MethodChannel.Result) {
    result.success(IterableInternal.getEmail())
  }

  /**
   * Unlike setEmail, the reply waits until the SDK calls back. A failure is mapped to
   * UserUpdateError, and there is no in-app sync or push registration here.
   */
  private fun updateEmail(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("email")) {
      error(result, IterableError.MissingArgument(call, "email").toFlutterError())
      return
    }
    val email: String = call.argument("email")!!
    IterableApi.getInstance().updateEmail(email, SuccessHandler { result.success(null) }, FailureHandler { event, _ -> error(result, IterableError.UserUpdateError(event).toFlutterError()) })
  }

  /**
   * Follows the same sequence as setEmail, keyed on "uid": set, sync in-app messages, reply, then
   * register for push.
   */
  private fun setUserId(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("uid")) {
      error(result, IterableError.MissingArgument(call, "uid").toFlutterError())
      return
    }
    val uid: String = call.argument("uid")!!
    IterableApi.getInstance().setUserId(uid)
    IterableInternal.syncInApp()
    result.success(null)
    registerForPushesWhenInitialized()
  }

  private fun getUserId(result: MethodChannel.Result) {
    result.success(IterableInternal.getUserId())
  }

  /**
   * The data map is wrapped in a JSONObject, which converts nested maps and lists to JSON as well.
   * The reply waits for the SDK's success or failure handler.
   */
  private fun updateUser(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("data")) {
      error(result, IterableError.MissingArgument(call, "data").toFlutterError())
      return
    }
    val data: Map<String, Any> = call.argument("data")!!
    IterableInternal.updateUser(JSONObject(data), SuccessHandler { result.success(null) }, FailureHandler { event, _ -> error(result, IterableError.UserUpdateError(event).toFlutterError()) })
  }

  /**
   * Replies null when the SDK holds no attribution. Individual IDs may be null, which is why the
   * map allows null values.
   */
  private fun getAttributionInfo(result: MethodChannel.Result) {
    val attributionInfo = IterableApi.getInstance().attributionInfo
    if (attributionInfo == null) {
      result.success(null)
    } else {
      val data = hashMapOf<String, Any?>()
      data["campaignId"] = attributionInfo.campaignId
      data["templateId"] = attributionInfo.templateId
      data["messageId"] = attributionInfo.messageId
      result.success(data)
    }
  }

  /**
   * Replies through the error helper with NotImplemented rather than result.notImplemented(), so
   * Dart receives an error for a method this plugin does recognize.
   */
  private fun setDeviceAttribute(call: MethodCall, result: MethodChannel.Result) {
    error(result, IterableError.NotImplemented(call, "setDeviceAttribute").toFlutterError())
  }

  /**
   * Same as setDeviceAttribute: it replies with a NotImplemented error.
   */
  private fun removeDeviceAttribute(call: MethodCall, result: MethodChannel.Result) {
    error(result, IterableError.NotImplemented(call, "removeDeviceAttribute").toFlutterError())
  }

  /**
   * Copies the payload Bundle into a map key by key, passing each value through unchanged. Every
   * value must therefore be a type the channel codec can encode. A null bundle produces a null
   * reply.
   */
  private fun getLastPushPayload(result: MethodChannel.Result) {
    val extras = IterableApi.getInstance().payloadData
    if (extras == null) {
      result.success(extras)
    } else {
      val payload = hashMapOf<String, Any?>()
      val keysIterator: Iterator<String> = extras.keySet().iterator()
      while (keysIterator.hasNext()) {
        val key = keysIterator.next()
        payload[key] = extras[key]
      }
      result.success(payload)
    }
  }

  /**
   * Checks data before event, so a call missing both reports data. Inside the failure lambda,
   * event is the handler's parameter, not the tracked event name.
   */
  private fun trackEvent(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("data")) {
      error(result, IterableError.MissingArgument(call, "data").toFlutterError())
      return
    } else if (!call.hasArgument("event")) {
      error(result, IterableError.MissingArgument(call, "event").toFlutterError())
      return
    }
    val data: Map<String, Any> = call.argument("data")!!
    val event: String = call.argument("event")!!
    IterableInternal.track(event, JSONObject(data), SuccessHandler { result.success(null) }, FailureHandler { event, _ -> error(result, IterableError.TrackError(event).toFlutterError()) })
  }

  /**
   * Validates items in list order, checking id, name, price and quantity in turn. The first bad
   * field ends the call with an error, and nothing is tracked. For example, {id:"a", name:"n",
   * price:9, quantity:2} becomes CommerceItem("a", "n", 9.0, 2). Price accepts any Number, but
   * quantity must be an Int, so a Dart int too large for 32 bits, which the codec sends as a Long,
   * fails the check.
   */
  private fun trackPurchase(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("purchase")) {
      error(result, IterableError.MissingArgument(call, "purchase").toFlutterError())
      return
    } else if (!call.hasArgument("items")) {
      error(result, IterableError.MissingArgument(call, "items").toFlutterError())
      return
    }
    val purchase: Double = call.argument<Number>("purchase")!!.toDouble()
    val items: List<Map<String, Any>> = call.argument("items")!!
    val itemArray = ArrayList<CommerceItem>()
    for (item in items) {
      if (item.containsKey("id") && item["id"] is String) {
        if (item.containsKey("name") && item["name"] is String) {
          if (item.containsKey("price") && item["price"] is Number) {
            if (item.containsKey("quantity") && item["quantity"] is Int) {
              itemArray.add(CommerceItem(item["id"] as String, item["name"] as String, (item["price"] as Number).toDouble(), item["quantity"] as Int))
            } else {
              error(result, IterableError.MissingArgument(call, "Argument item.quantity is missing").toFlutterError())
              return
            }
          } else {
            error(result, IterableError.MissingArgument(call, "Argument item.price is missing").toFlutterError())
            return
          }
        } else {
          error(result, IterableError.MissingArgument(call, "Argument item.name is missing").toFlutterError())
          return
        }
      } else {
        error(result, IterableError.MissingArgument(call, "item.id").toFlutterError())
        return
      }
    }
    IterableInternal.trackPurchase(purchase, itemArray, null, SuccessHandler { result.success(null) }, FailureHandler { event, _ -> error(result, IterableError.TrackError(event).toFlutterError()) })
  }

  /**
   * The false flag limits the disable to the current user. The reply waits for the SDK's handlers,
   * and a failure maps to DeviceError.
   */
  private fun disableDeviceForCurrentUser(result: MethodChannel.Result) {
    IterableInternal.disablePush(false, SuccessHandler { result.success(null) }, FailureHandler { event, _ -> error(result, IterableError.DeviceError(event).toFlutterError()) })
  }

  /**
   * Same as disableDeviceForCurrentUser, but with the all-users flag set to true.
   */
  private fun disableDeviceForAllUsers(result: MethodChannel.Result) {
    IterableInternal.disablePush(true, SuccessHandler { result.success(null) }, FailureHandler { event, _ -> error(result, IterableError.DeviceError(event).toFlutterError()) })
  }

  /**
   * Replies as soon as registration is requested. Unlike the setEmail and setUserId path, it
   * fetches no token and sends nothing to Dart.
   */
  private fun registerForPush(result: MethodChannel.Result) {
    IterableApi.getInstance().registerForPush()
    result.success(null)
  }

  private fun disablePush(result: MethodChannel.Result) {
    IterableApi.getInstance().disablePush()
    result.success(null)
  }

  /**
   * An unknown id produces a null reply, not an error.
   */
  private fun getInAppMessage(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("id")) {
      error(result, IterableError.MissingArgument(call, "id").toFlutterError())
      return
    }
    val hostedId: String = call.argument("id")!!
    val message = IterableInternal.getMessageById(hostedId)
    if (message == null) {
      result.success(null)
    } else {
      result.success(IterableInternal.getInAppMessageJson(message))
    }
  }

  /**
   * Converts each message the in-app manager holds. With no messages, the reply is an empty list.
   */
  private fun getInAppMessages(call: MethodCall, result: MethodChannel.Result) {
    val messages = ArrayList<Any>()
    for (message in IterableApi.getInstance().inAppManager.messages) {
      messages.add(IterableInternal.getInAppMessageJson(message))
    }
    result.success(messages)
  }

  /**
   * Same conversion as getInAppMessages, but over the inbox messages only.
   */
  private fun getInAppInboxMessages(call: MethodCall, result: MethodChannel.Result) {
    val messages = ArrayList<Any>()
    for (message in IterableApi.getInstance().inAppManager.inboxMessages) {
      messages.add(IterableInternal.getInAppMessageJson(message))
    }
    result.success(messages)
  }

  private fun getInAppUnreadInboxMessagesCount(call: MethodCall, result: MethodChannel.Result) {
    result.success(IterableApi.getInstance().inAppManager.unreadInboxMessagesCount)
  }

  /**
   * consume is optional and defaults to false. An unknown id replies null without showing
   * anything.
   */
  private fun showInAppMessage(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("id")) {
      error(result, IterableError.MissingArgument(call, "id").toFlutterError())
      return
    }
    val hostedId: String = call.argument("id")!!
    val message = IterableInternal.getMessageById(hostedId)
    if (message == null) {
      result.success(null)
      return
    }
    val manager = IterableApi.getInstance().inAppManager
    val consume: Boolean? = call.argument("consume")
    manager.showMessage(message, consume ?: false, null)
    result.success(null)
  }

  /**
   * Marks the message read. An unknown id replies null and changes nothing.
   */
  private fun readInAppMessage(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("id")) {
      error(result, IterableError.MissingArgument(call, "id").toFlutterError())
      return
    }
    val hostedId: String = call.argument("id")!!
    val message = IterableInternal.getMessageById(hostedId)
    if (message == null) {
      result.success(null)
      return
    }
    IterableApi.getInstance().inAppManager.setRead(message, true)
    result.success(null)
  }

  /**
   * Removes the message through the in-app manager. An unknown id replies null.
   */
  private fun consumeInAppMessage(call: MethodCall, result: MethodChannel.Result) {
    if (call.arguments == null) {
      error(result, IterableError.MissingArguments(call).toFlutterError())
      return
    } else if (!call.hasArgument("id")) {
      error(result, IterableError.MissingArgument(call, "id").toFlutterError())
      return
    }
    val hostedId: String = call.argument("id")!!
    val message = IterableInternal.getMessageById(hostedId)
    if (message == null) {
      result.success(null)
      return
    }
    IterableApi.getInstance().inAppManager.removeMessage(message)
    result.success(null)
  }

  /**
   * Keeps a single slot: a newer action overwrites an older unsent one. apply() writes
   * asynchronously. Nothing is stored when no context is set yet.
   */
  private fun storeAction(action: HashMap<String, Any>) {
    if (applicationContext == null) {
      return
    }
    val sharedPref = applicationContext!!.getSharedPreferences("iterable_actions", Context.MODE_PRIVATE)
    with(sharedPref.edit()) {
      putString("last_action", gson.toJson(action))
      apply()
    }
  }

  /**
   * Returns null when there is no context or no stored action. Otherwise it parses the JSON
   * written by storeAction.
   */
  private fun restoreLastAction(): HashMap<String, Any>? {
    if (applicationContext == null) {
      return null
    }
    val sharedPref = applicationContext!!.getSharedPreferences("iterable_actions", Context.MODE_PRIVATE)
    if (!sharedPref.contains("last_action") || sharedPref.getString("last_action", null) == null) {
      return null
    }
    // Every value is read back as a String; source is turned back into the number it was stored as.
    val type = object : TypeToken<HashMap<String, String>>() {}.type
    val action: HashMap<String, Any> = gson.fromJson(sharedPref.getString("last_action", null), type)
    // For a stored {"source":2}, Gson yields the string "2", and toInt gives back 2.
    action["source"] = (action["source"] as String).toInt()
    return action
  }

  /**
   * Removes the stored action so initialize does not replay it again. Like storeAction, the write
   * happens asynchronously through apply().
   */
  private fun clearLastAction() {
    if (applicationContext == null) {
      return
    }
    val sharedPref = applicationContext!!.getSharedPreferences("iterable_actions", Context.MODE_PRIVATE)
    with(sharedPref.edit()) {
      remove("last_action")
      apply()
    }
  }
}
