// Stand-in for the marketing SDK's in-app manager (see IterableApi.kt). No renderer is rebuilt:
// showing a message records it with the activity in front.
package com.galsavan.iterableapi

import android.app.Activity
import android.net.Uri

class IterableInAppMessage(val messageId: String, val content: String, val saveToInbox: Boolean) {
  var isRead = false
    internal set
}

class IterableInAppManager internal constructor() {
  private val listeners = ArrayList<Listener>()

  /** The messages fetched and not consumed. */
  var messages: List<IterableInAppMessage> = emptyList()
    private set
  val inboxMessages get() = messages.filter { it.saveToInbox }
  val unreadInboxMessagesCount get() = inboxMessages.count { !it.isRead }

  /** Each message shown, with the activity that it was shown over. */
  val shown = ArrayList<Pair<IterableInAppMessage, Activity>>()

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  internal fun sync(fetched: List<IterableInAppMessage>) {
    val inbox = inboxMessages
    messages = fetched.toList()
    if (inboxMessages != inbox) inboxUpdated()
  }

  fun setRead(message: IterableInAppMessage, read: Boolean) {
    message.isRead = read
    inboxUpdated()
  }

  fun removeMessage(message: IterableInAppMessage) {
    messages = messages - message
    IterableServer.consume(message)
    inboxUpdated()
  }

  fun showMessage(message: IterableInAppMessage, consume: Boolean, clickCallback: ((Uri) -> Unit)?) {
    val activity = IterableActivityMonitor.getInstance().currentActivity ?: return
    shown.add(message to activity)
    if (consume) removeMessage(message)
  }

  private fun inboxUpdated() = listeners.forEach { it.onInboxUpdated() }

  interface Listener {
    fun onInboxUpdated()
  }
}
