/*
 * Logs the sender and any notification title and body of each message passed to onMessageReceived,
 * and logs each token refresh; nothing is stored or shown.
 */
package com.ralsavik.notionnext

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    // 当应用在前台时接收推送
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d("FCM_Log", "收到发件人: ${remoteMessage.from}")

        // 获取通知内容
        remoteMessage.notification?.let {
            Log.d("FCM_Log", "通知标题: ${it.title}")
            Log.d("FCM_Log", "通知内容: ${it.body}")
        }
    }

    // 设备获得新的 Token 时自动调用
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the event is logged, not the token value.
        Log.d("FCM_Log", "刷新了设备的 Token")
    }
}
