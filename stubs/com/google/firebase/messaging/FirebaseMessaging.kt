// Stand-in for Firebase's messaging (a push token needs Google's servers): the device's token is made
// once, at random, and the same on later calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
  val token: Task<String> by lazy { Tasks.forResult(UUID.randomUUID().toString()) }

  companion object {
    private val instance = FirebaseMessaging()

    @JvmStatic
    fun getInstance() = instance
  }
}
