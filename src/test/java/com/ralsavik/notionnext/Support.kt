package com.ralsavik.notionnext

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun appPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

// Onboarding done and today's update check already made: main opens straight away, off the network.
fun startMain(lastUpdateCheck: Long = System.currentTimeMillis(), notificationsAllowed: Boolean = true): MainActivity {
    if (notificationsAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    appPrefs().edit().putBoolean("onboarding_complete", true).putLong("last_update_check", lastUpdateCheck).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

// A link the page follows, as the WebView hands it to shouldOverrideUrlLoading.
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

// Runs the main looper until a background thread's work has reached it; bounded.
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleUntil(done: () -> Boolean) {
    repeat(400) {
        idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("not done within 10 s")
}
