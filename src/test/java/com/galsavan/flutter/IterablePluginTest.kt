/*
 * Robolectric tests that play Dart's side of the plug-in's channel. call invokes a method on the
 * executor of MainActivity's engine, drains the main looper and returns the reply as text. toDart
 * reads back the calls the plug-in made to Dart, and lastRequest reads the newest request
 * IterableServer recorded. Most tests call initialize and then set a user, since IterableApi.send
 * refuses user requests without one. The last tests destroy the activity or use the Registrar path
 * to cover a missing channel or activity.
 */
package com.galsavan.flutter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galsavan.iterableapi.IterableApi
import com.galsavan.iterableapi.IterableServer
import de.quavovio.app.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.PluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IterablePluginTest {
  /**
   * A wrapped link: it starts with the prefix IterableInternal accepts, its url parameter decodes
   * to the destination that onAction carries, and campaignId, templateId and messageId become the
   * attribution info.
   */
  private val link = "https://links.galsavan.com/a/c?url=https%3A%2F%2Fquavovio.de&campaignId=3&templateId=4&messageId=l1"
  /**
   * The reason IterableApi.send gives when neither an email nor a user id is stored; the plug-in
   * relays it as the error message.
   */
  private val noUser = "No user is set: call setEmail or setUserId first"
  /**
   * A var so a test can swap in an activity built with a launch intent, which only takes effect
   * before dart is first read.
   */
  private var controller = Robolectric.buildActivity(MainActivity::class.java)
  /**
   * Lazy: the activity is set up only on first use, and its engine's executor then serves every
   * call that names no other one.
   */
  private val dart by lazy { controller.setup().get().flutterEngine!!.dartExecutor }

  private fun call(method: String, arguments: Any? = null, on: DartExecutor = dart): String {
    val reply = on.invoke("com.galsavan.flutter", method, arguments)
    // Replies, SDK callbacks and calls to Dart can be posted to the main looper, so it is drained
    // before anything is read.
    idle()
    return reply.toString()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun initialize(on: DartExecutor = dart) = call("initialize", mapOf("apiKey" to "key"), on)

  /**
   * callsToDart pairs each call with its channel; the channel is dropped, so tests compare method
   * and arguments only.
   */
  private fun toDart(on: DartExecutor = dart) = on.callsToDart.map { it.second.method to it.second.arguments }

  private fun lastRequest() = IterableServer.requests.last().toString()

  @Test
  fun initializeRepliesAndMissingArgumentsAreErrors() {
    assertEquals("error MISSING_ARGUMENTS: Missing arguments in initialize", call("initialize"))
    assertEquals("error MISSING_ARGUMENT: Missing argument in initialize: apiKey", call("initialize", mapOf("a" to 1)))
    assertEquals("success null", call("initialize", mapOf("apiKey" to "key", "pushIntegrationName" to "p", "allowedProtocols" to listOf("q"),
      "autoPushRegistration" to false, "checkForDeferredDeeplink" to true, "inAppDisplayInterval" to 30)))
    // No user is set yet, but the reply names the missing argument rather than the no-user
    // failure, so arguments are checked before the SDK is called.
    assertEquals("error MISSING_ARGUMENT: Missing argument in setEmail: email", call("setEmail", mapOf("uid" to "u")))
    assertEquals("error MISSING_ARGUMENT: Missing argument in trackEvent: event", call("trackEvent", mapOf("data" to mapOf("a" to 1))))
    assertEquals("error MISSING_ARGUMENTS: Missing arguments in showInAppMessage", call("showInAppMessage"))
  }

  @Test
  fun identityIsSetAndReadAndRegistersForPush() {
    initialize()
    assertEquals("success null", call("setEmail", mapOf("email" to "ann@example.com")))
    assertEquals("success ann@example.com", call("getEmail"))
    // The token is taken from the last call to Dart; the next line expects it to be the second of
    // two identical onToken calls.
    val token = toDart().last().second
    assertEquals(listOf("onToken" to token, "onToken" to token), toDart())
    // applicationName falls back to the package name because initialize gave no
    // pushIntegrationName.
    assertEquals("""registerDevice {"token":"$token","applicationName":"de.quavovio.app","email":"ann@example.com","apiKey":"key"}""", lastRequest())
    assertEquals("success null", call("setUserId", mapOf("uid" to "u7")))
    // The pair runs left to right; setting a user id clears the stored email, so getEmail now
    // replies null.
    assertEquals("success u7" to "success null", call("getUserId") to call("getEmail"))
  }

  @Test
  fun userUpdatesSucceedOrReplyTheSdkFailure() {
    initialize()
    // Both user updates fail alike until a user exists, the SDK's reason coming back under
    // USER_UPDATE_ERROR.
    assertEquals("error USER_UPDATE_ERROR: $noUser", call("updateUser", mapOf("data" to mapOf("plan" to "free"))))
    assertEquals("error USER_UPDATE_ERROR: $noUser", call("updateEmail", mapOf("email" to "ann@example.org")))
    call("setEmail", mapOf("email" to "ann@example.com"))
    assertEquals("success null", call("updateUser", mapOf("data" to mapOf("plan" to "free"))))
    assertEquals("""updateUser {"dataFields":{"plan":"free"},"email":"ann@example.com","apiKey":"key"}""", lastRequest())
    assertEquals("success null", call("updateEmail", mapOf("email" to "ann@example.org")))
    // The new address is stored only once updateEmail succeeds.
    assertEquals("success ann@example.org", call("getEmail"))
  }

  @Test
  fun eventsAndPurchasesAreTrackedOrReplyTheSdkFailure() {
    initialize()
    assertEquals("error TRACK_ERROR: $noUser", call("trackEvent", mapOf("data" to mapOf("a" to 1), "event" to "e")))
    call("setUserId", mapOf("uid" to "u1"))
    assertEquals("success null", call("trackEvent", mapOf("data" to mapOf("screen" to "home"), "event" to "opened")))
    // With only a user id stored, no email key appears, as org.json drops a key that is put with a
    // null value.
    assertEquals("""track {"eventName":"opened","dataFields":{"screen":"home"},"userId":"u1","apiKey":"key"}""", lastRequest())
    val mug = mapOf("id" to "a1", "name" to "Mug", "price" to 12.5, "quantity" to 2)
    assertEquals("success null", call("trackPurchase", mapOf("purchase" to 25, "items" to listOf(mug))))
    assertEquals("""trackPurchase {"total":25,"items":[{"id":"a1","name":"Mug","price":12.5,"quantity":2}],"userId":"u1","apiKey":"key"}""", lastRequest())
    val requests = IterableServer.requests.size
    // Each variant breaks one field of a second item while the first stays valid: an Int id, a
    // null name, a String price, a Double quantity, and a Long quantity beyond Int range,
    // 5,000,000,000.
    val replies = listOf("id" to 5, "name" to null, "price" to "1", "quantity" to 2.0, "quantity" to 5_000_000_000L).map {
      call("trackPurchase", mapOf("purchase" to 1, "items" to listOf(mug, mug + it))).substringAfter("trackPurchase: ")
    }
    // Only the wrong id type gives the bare field name; the other four count as missing arguments.
    assertEquals(listOf("item.id", "Argument item.name is missing", "Argument item.price is missing",
      "Argument item.quantity is missing", "Argument item.quantity is missing"), replies)
    // No request was added, so one bad item stops the whole purchase, the valid mug with it.
    assertEquals(requests, IterableServer.requests.size)
  }

  @Test
  fun pushIsRegisteredAndDisabled() {
    initialize()
    // Disabling for the current user is user-bound, so without a user the reason comes back as
    // DEVICE_ERROR.
    assertEquals("error DEVICE_ERROR: $noUser", call("disableDeviceForCurrentUser"))
    call("setUserId", mapOf("uid" to "u1"))
    // Cleared so that the onToken from registerForPush is the only call left.
    dart.callsToDart.clear()
    assertEquals("success null", call("registerForPush"))
    val token = toDart().single().second
    assertEquals("onToken", toDart().single().first)
    assertEquals("success null", call("disablePush"))
    // With allUsers false the request is user-bound, so the user id is added.
    assertEquals("""disableDevice {"token":"$token","allUsers":false,"userId":"u1","apiKey":"key"}""", lastRequest())
    assertEquals("success null" to "success null", call("disableDeviceForCurrentUser") to call("disableDeviceForAllUsers"))
    // The all-users request, the later of the pair, carries no user fields.
    assertEquals("""disableDevice {"token":"$token","allUsers":true,"apiKey":"key"}""", lastRequest())
  }

  @Test
  fun pushActionsReachDartAndGiveAttributionAndPayload() {
    initialize()
    assertEquals("success null" to "success null", call("getAttributionInfo") to call("getLastPushPayload"))
    val push = mapOf("campaignId" to "7", "templateId" to "8", "messageId" to "p1", "actionType" to "addToCart", "actionData" to "a1")
    IterableServer.openPush(Bundle().apply { push.forEach { putString(it.key, it.value) } })
    // A push whose actionType is not openUrl reaches Dart as onAction; source 0 is the ordinal of
    // PUSH, and the absent user input arrives as an empty string.
    assertEquals(listOf("onAction" to mapOf("type" to "addToCart", "data" to "a1", "userInput" to "", "source" to 0)), toDart())
    assertEquals("success {campaignId=7, messageId=p1, templateId=8}", call("getAttributionInfo"))
    // Compared as a value, so every bundle string must come back under its own key.
    assertEquals(push, dart.invoke("com.galsavan.flutter", "getLastPushPayload", null).value)
  }

  @Test
  fun deviceAttributesAreNotImplemented() {
    assertEquals("error NOT_IMPLEMENTED: setDeviceAttribute: setDeviceAttribute is not implemented on Android", call("setDeviceAttribute", mapOf("key" to "k")))
    assertEquals("error NOT_IMPLEMENTED: removeDeviceAttribute: removeDeviceAttribute is not implemented on Android", call("removeDeviceAttribute"))
  }

  @Test
  fun inAppMessagesAreListedReadShownAndConsumed() {
    initialize()
    // Both messages are queued for the address before it is set; after setEmail the first call
    // Dart receives is onInboxChanged.
    IterableServer.sendInAppMessage("inapp@example.com", "m1", "Hi", true)
    IterableServer.sendInAppMessage("inapp@example.com", "m2", "Sale", false)
    call("setEmail", mapOf("email" to "inapp@example.com"))
    assertEquals("onInboxChanged", toDart().first().first)
    val m1 = "{messageId=m1, content=Hi, saveToInbox=true, read=false}"
    assertEquals("success [$m1, {messageId=m2, content=Sale, saveToInbox=false, read=false}]", call("getInAppMessages"))
    assertEquals("success $m1", call("getInAppMessage", mapOf("id" to "m1")))
    // Only m1 is saved to the inbox, so the inbox lists it alone and one message is unread.
    assertEquals("success [$m1]" to "success 1", call("getInAppInboxMessages") to call("getInAppUnreadInboxMessagesCount"))
    dart.callsToDart.clear()
    assertEquals("success null", call("readInAppMessage", mapOf("id" to "m1")))
    // Reading m1 brings the unread count to 0 and fires one onInboxChanged with no arguments.
    assertEquals("success 0" to listOf("onInboxChanged" to null), call("getInAppUnreadInboxMessagesCount") to toDart())
    assertEquals("success null", call("showInAppMessage", mapOf("id" to "m2", "consume" to true)))
    // The shown entry pairs m2 with the resumed activity; consume true also removes m2 from the
    // messages.
    assertEquals("m2" to controller.get(), IterableApi.getInstance().inAppManager.shown.single().let { it.first.messageId to it.second })
    assertEquals("success null", call("consumeInAppMessage", mapOf("id" to "m1")))
    assertEquals("success []", call("getInAppMessages"))
  }

  @Test
  fun unknownInAppMessageIdsAreAnsweredWithNull() {
    initialize()
    // An unknown id is not an error: each of the four calls replies null, and nothing is shown.
    val replies = listOf("getInAppMessage", "showInAppMessage", "readInAppMessage", "consumeInAppMessage").map { call(it, mapOf("id" to "x")) }
    assertEquals(List(4) { "success null" }, replies)
    assertEquals(0, IterableApi.getInstance().inAppManager.shown.size)
  }

  @Test
  fun sdkLinksAtLaunchAndInNewIntentsReachDartAsOnAction() {
    // Set before dart is first read, so the lazily set-up engine belongs to an activity launched
    // with the wrapped link.
    controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    initialize()
    assertEquals("success null", call("handleInitialDeepLink"))
    // source 1 is the ordinal of APP_LINK; data is the decoded url parameter, not the wrapped
    // link.
    val action = "onAction" to mapOf("type" to "openUrl", "data" to "https://quavovio.de", "source" to 1)
    assertEquals(listOf(action), toDart())
    // The plain link adds no action, while the wrapped link after it adds a second one equal to
    // the first.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://quavovio.de/other")))
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    assertEquals(listOf(action, action), toDart())
    assertEquals("success {campaignId=3, messageId=l1, templateId=4}", call("getAttributionInfo"))
  }

  @Test
  fun actionWithoutAChannelIsStoredAndDeliveredOnceAfterTheNextInitialize() {
    initialize()
    // Once the activity is destroyed the channel has no handler, so getEmail replies
    // notImplemented.
    controller.pause().stop().destroy()
    assertEquals("notImplemented", call("getEmail"))
    IterableServer.openPush(Bundle().apply { putString("actionType", "openUrl"); putString("actionData", "https://quavovio.de") })
    val next = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
    // An action opened while no channel exists reaches the next engine exactly once, though
    // initialize runs twice there, and never reaches the destroyed one.
    initialize(next)
    initialize(next)
    assertEquals(listOf("onAction" to mapOf("type" to "openUrl", "data" to "https://quavovio.de", "source" to 0)), toDart(next))
    assertEquals(emptyList<Any>(), toDart())
  }

  @Test
  fun tokenBroadcastsBecomeOnTokenAndAreDroppedWithoutAChannel() {
    val broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
    dart.callsToDart.clear()
    // A token broadcast reaches Dart as onToken even without initialize, while the activity is
    // alive.
    broadcasts.sendBroadcast(Intent("com.galsavan.iterableapi.TOKEN").putExtra("token", "t1"))
    idle()
    controller.pause().stop().destroy()
    broadcasts.sendBroadcast(Intent("com.galsavan.iterableapi.TOKEN").putExtra("token", "t2"))
    idle()
    // t2, sent after the activity was destroyed, never reaches Dart.
    assertEquals(listOf("onToken" to "t1"), toDart())
  }

  @Test
  fun olderRegistrarPathServesTheChannelWithoutAnActivity() {
    // A bare executor and a Registrar whose context is the application, so the plug-in runs with
    // no activity.
    val messenger = DartExecutor()
    val listeners = ArrayList<PluginRegistry.NewIntentListener>()
    IterablePlugin.registerWith(object : PluginRegistry.Registrar {
      override fun context(): Context = RuntimeEnvironment.getApplication()
      override fun messenger() = messenger
      override fun addNewIntentListener(listener: PluginRegistry.NewIntentListener) = apply { listeners.add(listener) }
    })
    assertEquals("success null" to "success null", initialize(messenger) to call("handleInitialDeepLink", on = messenger))
    // This path has no launch intent, so handleInitialDeepLink sends nothing to Dart.
    assertEquals(emptyList<Any>(), toDart(messenger))
    // The plug-in registered exactly one new-intent listener, and a wrapped link passed to it
    // becomes onAction.
    listeners.single().onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    assertEquals("onAction", toDart(messenger).single().first)
  }
}
