/*
 * Drives the main, onboarding and article screens through Robolectric. Each test builds an
 * activity and then checks what it started, loaded or stored, reading the results through shadows
 * of the activity, WebView, dialogs and toasts. startMain, appPrefs and request come from the
 * shared test support; startMain marks onboarding done and records a recent update check.
 */
package com.ralsavik.notionnext

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.WebSettings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Notification state is set on the shadow NotificationManager before setup so the screen reads
     * it when it is created. The controller is returned so callers can pause and resume the
     * screen.
     */
    private fun onboarding(notificationsOn: Boolean): org.robolectric.android.controller.ActivityController<OnboardingActivity> {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        shadowOf(notifications).setNotificationsEnabled(notificationsOn)
        return Robolectric.buildActivity(OnboardingActivity::class.java).setup()
    }

    @Test
    fun firstLaunchGoesToOnboardingThenStraightToMain() {
        // The preferences start empty, so without onboarding_complete the main screen hands off to
        // onboarding and finishes.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)

        val main = startMain()
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(main.isFinishing)
    }

    @Test
    fun onboardingStartNeedsNotificationsThenRecordsItAndOpensMain() {
        // With notifications off, Start only shows a toast; the screen stays open and the
        // onboarding_complete flag is not written.
        val off = onboarding(notificationsOn = false).get()
        assertFalse(off.cbNotification.isChecked)
        off.findViewById<View>(R.id.btnStart).performClick()
        assertEquals("请至少开启通知权限以接收消息", ShadowToast.getTextOfLatestToast())
        assertFalse(off.isFinishing || appPrefs().getBoolean("onboarding_complete", false))

        // With notifications on, the checkbox starts checked, and Start stores the flag, opens
        // MainActivity and finishes.
        val on = onboarding(notificationsOn = true).get()
        assertTrue(on.cbNotification.isChecked)
        on.findViewById<View>(R.id.btnStart).performClick()
        assertTrue(appPrefs().getBoolean("onboarding_complete", false))
        assertEquals(MainActivity::class.java.name, shadowOf(on).nextStartedActivity.component?.className)
        assertTrue(on.isFinishing)
    }

    @Test
    fun onboardingRowsAskForNotificationsBatteryAndAutostart() {
        val controller = onboarding(notificationsOn = false)
        val screen = controller.get()
        screen.findViewById<View>(R.id.layoutNotification).performClick()
        // The notification row asks for the POST_NOTIFICATIONS runtime permission rather than
        // opening a settings page.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(screen).lastRequestedPermission.requestedPermissions)

        screen.findViewById<View>(R.id.layoutBattery).performClick()
        val battery = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery request carries the app's own package URI.
        assertEquals("package:com.ralsavik.notionnext", battery.dataString)
        val power = screen.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations(screen.packageName, true)
        // The checkbox is expected to reflect the new battery state only after a pause and resume,
        // so the screen has to re-read it when resumed.
        controller.pause().resume()
        assertTrue(screen.cbBattery.isChecked)

        // Both dialog buttons are pressed in turn; idle lets the click handlers run on the main
        // looper before the next round.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            screen.findViewById<View>(R.id.layoutAutostart).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        // After both rounds, exactly one settings activity was started and the autostart choice is
        // both checked and stored in app_prefs.
        assertEquals("com.miui.securitycenter", shadowOf(screen).nextStartedActivity.component?.packageName)
        assertTrue(screen.cbAutostart.isChecked && appPrefs().getBoolean("autostart_confirmed", false))
    }

    @Test
    fun mainLoadsHomeWithProgressAndAsksForNotifications() {
        // Without the notification grant, main requests it at start.
        val main = startMain(notificationsAllowed = false)
        val web = shadowOf(main.webView)
        assertEquals("https://blog.example/", web.lastLoadedUrl)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(main).lastRequestedPermission.requestedPermissions)
        // Progress below 100 shows the bar with that value, and 100 hides it.
        web.webChromeClient.onProgressChanged(main.webView, 40)
        assertEquals(View.VISIBLE to 40, main.progressBar.visibility to main.progressBar.progress)
        web.webChromeClient.onProgressChanged(main.webView, 100)
        assertEquals(View.GONE, main.progressBar.visibility)
    }

    @Test
    fun linksRouteByHost() {
        val main = startMain()
        fun opens(url: String) = shadowOf(main.webView).webViewClient.shouldOverrideUrlLoading(main.webView, request(url))

        // The blog, its account host and the listed sign-in pages must return false so the WebView
        // loads them in place, and no activity may start.
        for (stays in listOf(
            "https://blog.example/", "https://blog.example/category", "https://accounts.blog.example/sign-in",
            "https://clerk.accounts.dev/v1/client", "https://accounts.google.com/o/oauth2/auth",
            "https://www.google.com/accounts/login", "https://github.com/login/oauth/authorize",
        )) assertFalse(stays, opens(stays))
        assertNull(shadowOf(main).nextStartedActivity)

        // An article link is taken over: it opens PostDetailActivity with the URL in POST_URL and
        // uses the slide-in-right enter animation.
        assertTrue(opens("https://blog.example/article/hello"))
        val post = shadowOf(main).nextStartedActivity
        assertEquals(PostDetailActivity::class.java.name, post.component?.className)
        assertEquals("https://blog.example/article/hello", post.getStringExtra("POST_URL"))
        assertEquals(R.anim.slide_in_right, shadowOf(main).pendingTransitionEnterAnimationResourceId)

        // Other hosts open through ACTION_VIEW with the same URL. The http form of a sign-in host
        // counts as outside, so the scheme matters as well as the host.
        for (outside in listOf("https://www.google.com/search?q=x", "http://accounts.google.com/")) {
            assertTrue(outside, opens(outside))
            val view = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to outside, view.action to view.dataString)
        }
        // With checkActivities(true), starting an intent that no activity resolves throws, so this
        // assertion requires main to consume a link with no handler without crashing.
        shadowOf(main.application).checkActivities(true)
        assertTrue(opens("weixin://dl/chat"))
    }

    @Test
    fun bottomNavigationLoadsPagesAndFollowsThePage() {
        val main = startMain()
        val web = shadowOf(main.webView)
        // Selecting a tab loads that tab's page in the same WebView.
        main.bottomNav.selectedItemId = R.id.nav_category
        assertEquals("https://blog.example/category", web.lastLoadedUrl)
        main.bottomNav.selectedItemId = R.id.nav_home
        assertEquals("https://blog.example/", web.lastLoadedUrl)

        // When a page finishes loading, the selected tab follows it. Per the next lines, a
        // category sub-page keeps the category tab, while the deeper path titled "Post | Blog"
        // switches to home.
        web.webViewClient.onPageFinished(main.webView, "https://blog.example/category/")
        assertEquals(R.id.nav_category, main.bottomNav.selectedItemId)
        main.syncBottomNavigation("https://blog.example/category/tech", "Tech")
        assertEquals(R.id.nav_category, main.bottomNav.selectedItemId)
        main.syncBottomNavigation("https://blog.example/category/tech/post", "Post | Blog")
        assertEquals(R.id.nav_home, main.bottomNav.selectedItemId)
    }

    @Test
    fun backGoesBackInTheWebViewElseCloses() {
        val main = startMain()
        // Back goes back in the WebView while it has history, and closes the activity otherwise.
        shadowOf(main.webView).setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        assertFalse(main.isFinishing)
        shadowOf(main.webView).setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun articleLoadsKeepsLinksShowsProgressAndGoesBack() {
        // The article screen loads the URL from its POST_URL extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), PostDetailActivity::class.java)
            .putExtra("POST_URL", "https://blog.example/article/hello")
        val post = Robolectric.buildActivity(PostDetailActivity::class.java, intent).setup().get()
        val web = shadowOf(post.webView)
        assertEquals("https://blog.example/article/hello", web.lastLoadedUrl)
        // Links on the same host stay in the WebView, while other hosts are handed to an external
        // viewer.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(post.webView, request("https://blog.example/article/next")))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(post.webView, request("https://example.org/")))
        assertEquals("https://example.org/", shadowOf(post).nextStartedActivity.dataString)
        // The article WebView must refuse mixed content and expose the same analytics bridge as
        // main.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, post.webView.settings.mixedContentMode)
        assertNotNull(web.getJavascriptInterface("AnalyticsWebInterface"))
        web.webChromeClient.onProgressChanged(post.webView, 30)
        assertEquals(View.VISIBLE, post.progressBar.visibility)
        web.webChromeClient.onProgressChanged(post.webView, 100)
        assertEquals(View.GONE, post.progressBar.visibility)

        web.setCanGoBack(true)
        post.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        post.onBackPressedDispatcher.onBackPressed()
        assertTrue(post.isFinishing)
        // Closing the article sets the slide-in-left enter animation.
        assertEquals(R.anim.slide_in_left, shadowOf(post).pendingTransitionEnterAnimationResourceId)
    }
}
