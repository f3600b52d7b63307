/*
 * Checks the push service and the analytics bridge, and checks that every hand-written R field
 * matches the compiled resource table. The push and analytics checks compare the lines logged
 * under a tag, in order, collected through ShadowLog by the logs helper.
 */
package com.ralsavik.notionnext

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun pushServiceIsRegisteredAndLogsMessagesAndTokens() {
        val app = RuntimeEnvironment.getApplication()
        // The MESSAGING_EVENT action, limited to this package, must resolve to exactly one
        // service, MyFirebaseMessagingService.
        val services = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0
        )
        assertEquals(listOf(MyFirebaseMessagingService::class.java.name), services.map { it.serviceInfo.name })

        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // The gcm.n. keys build a message whose getNotification carries the title and body.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "1234567890")
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "新文章")
            putString("gcm.n.body", "快来看看")
        }))
        service.onNewToken("token-1")
        // The sender, title and body are logged in that order, followed by a fixed line for a new
        // token; the token value itself does not appear.
        assertEquals(
            listOf("收到发件人: 1234567890", "通知标题: 新文章", "通知内容: 快来看看", "刷新了设备的 Token"),
            logs("FCM_Log")
        )
    }

    @Test
    fun pageAnalyticsReachFirebaseWithTypedValues() {
        val main = startMain()
        val bridge = shadowOf(main.webView).getJavascriptInterface("AnalyticsWebInterface") as AnalyticsWebInterface
        bridge.logEvent("share", """{"method":"wechat","count":3,"ratio":0.5,"logged_in":true}""")
        bridge.setUserProperty("member_level", "gold")
        // The expected bundle lists keys in sorted order with their types: 3 becomes a Long, 0.5 a
        // Double and true a Boolean.
        assertEquals(
            listOf(
                "logEvent share {count=3 (Long), logged_in=true (Boolean), method=wechat (String), ratio=0.5 (Double)}",
                "setUserProperty member_level=gold"
            ),
            logs("FirebaseAnalytics")
        )
    }

    @Test
    fun everyRFieldNamesTheSameResourceInTheCompiledTable() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Fields are static, so getInt(null) reads them, and each value must resolve to
                // the name of its own type and field.
                val id = field.getInt(null)
                assertEquals(
                    "${type.simpleName}/${field.name}",
                    "com.ralsavik.notionnext:${type.simpleName}/${field.name}",
                    resources.getResourceName(id)
                )
            }
        }
    }
}
