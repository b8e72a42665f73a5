// Stand-in for Firebase Cloud Messaging (not served by any registry here); it never calls the
// network. FirebaseMessaging records topic subscriptions in memory (test-facing:
// subscribedTopics). FirebaseMessagingService is a plain android.app.Service whose onNewToken /
// onMessageReceived a subclass overrides; nothing delivers messages, a test calls them directly.
// RemoteMessage is simplified: the real one wraps a Bundle, this one is built from its parts,
// e.g. RemoteMessage("/topics/news", mapOf("k" to "v"), RemoteMessage.Notification("Title", "Body")).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseMessaging private constructor() {

    private val topics = LinkedHashSet<String>()

    /** Test-facing: a copy of the topics currently subscribed to. */
    val subscribedTopics: Set<String>
        get() = synchronized(topics) { LinkedHashSet(topics) }

    /**
     * Any string is recorded as given, while Firebase throws IllegalArgumentException for topic
     * names that do not match its allowed format.
     */
    fun subscribeToTopic(topic: String): Task<Void> {
        synchronized(topics) { topics.add(topic) }
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        synchronized(topics) { topics.remove(topic) }
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(
        val from: String?,
        val data: Map<String, String> = emptyMap(),
        val notification: Notification? = null) {

    class Notification(val title: String?, val body: String?)
}
