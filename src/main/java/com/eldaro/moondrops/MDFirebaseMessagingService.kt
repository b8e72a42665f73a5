/*
 * Receives Firebase Cloud Messaging callbacks. Token refreshes are written to the stored user
 * profile and to the server, and incoming messages that carry a notification payload are re-posted
 * as local notifications. Tapping such a notification opens MainActivity with the message's
 * timeframe, exchange and indicators data, and the sender topic, as extras.
 */
package com.eldaro.moondrops

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MDFirebaseMessagingService: FirebaseMessagingService() {

    companion object {
        private const val TAG = "MDFirebaseMsgService"
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")
        // Replace the stored token and drop the old one from the server.
        MDStorage.retrieveUserProfile()?.let {
            val oldToken = it.fcmToken
            it.fcmToken = token
            MDStorage.saveUserProfile(it)
            MDRemote.saveProfile(it)
            MDRemote.removeDeviceToken(oldToken, it.userID) { success ->
                Log.d(TAG, "success removing device: $success")
            }
        }
        MDStorage.saveValue("", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "MDALERT From: ${remoteMessage.from}")
        val messageData = remoteMessage.data
        if (messageData != null) {
            val messageNotification = remoteMessage.notification
            // Messages without a notification payload, such as data-only ones, post nothing.
            if (messageNotification != null) {
                Log.d(TAG, "remote Message data payload: $messageData")
                Log.d(TAG, "Message Notification Body: ${messageNotification.body}, title: ${messageNotification.title}")
                // A missing title or body becomes the text "null", since toString on a null
                // String? returns that.
                val messageTitle = messageNotification.title.toString()
                val messageBody = messageNotification.body.toString()
                sendLocalNotification(messageTitle, messageBody, messageData, from = remoteMessage.from.toString())
            }
        }
    }

    private fun scheduleJob() {
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String) {
    }


    private fun sendLocalNotification(messageTitle: String, messageBody: String, messageData: Map<String, String>, from: String = "topicName") {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("timeframe", messageData["timeframe"])
        intent.putExtra("exchange", messageData["exchange"])
        intent.putExtra("indicators", messageData["indicators"])
        // Any of these data keys that is absent from the message is stored as a null extra.
        intent.putExtra("topic", from)

        // Each alert gets its own id, so it keeps its own notification and its own intent extras.
        val notificationId = System.currentTimeMillis().toInt()
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)
        val channelName = getString(R.string.default_notification_channel_name)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_icon_plain_notification)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setGroup(from)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel does not change its importance, so this runs on
            // every message without resetting what the user set.
            val channel = NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
