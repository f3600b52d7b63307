/*
 * Shows the user handed over as JSON and turns most taps into a result for the caller. finishWith
 * sets RESULT_OK with an "action" extra, plus at most one more string extra, and closes the
 * screen. The user field, set once in onCreate, drives what showUser displays, and at click time
 * it decides whether a tap asks for sign-in. Settings rows open system pages and keep this screen
 * open. A picked avatar comes back through onActivityResult as a data URL.
 */
package com.ralsavik.notionnext

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class UserCenterActivity : AppCompatActivity() {

    /**
     * Null when signed out or when the extra is not a JSON object; the click handlers read it each
     * time they run.
     */
    var user: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_center)

        // 未登录时 MainActivity 传来的是 "null"
        user = try {
            // A missing extra falls back to "null", and JSONObject("null") throws because the text
            // is not an object, so both cases end up in the catch below with user = null.
            JSONObject(intent.getStringExtra("user_data_json") ?: "null")
        } catch (_: Exception) {
            null
        }
        // showUser must run before any tap so that signed-out users see the login tip instead of
        // the empty profile fields.
        showUser()
        setupActions()
    }

    private fun showUser() {
        val u = user
        // The login tip and the profile views, including the logout button, always have opposite
        // visibility.
        findViewById<View>(R.id.cardLoginTip).visibility = if (u == null) View.VISIBLE else View.GONE
        for (id in intArrayOf(R.id.tvNickname, R.id.tvEmail, R.id.tvScore, R.id.tvCheckInStatus, R.id.btnLogout)) {
            findViewById<View>(id).visibility = if (u == null) View.GONE else View.VISIBLE
        }
        if (u == null) return

        // optString yields "" for a missing key. Example: firstName "Ada" and lastName "" give
        // "Ada " and then "Ada"; if both names are empty, the username is shown instead.
        val fullName = "${u.optString("firstName")} ${u.optString("lastName")}".trim()
        findViewById<TextView>(R.id.tvNickname).text = fullName.ifEmpty { u.optString("username") }
        findViewById<TextView>(R.id.tvEmail).text = u.optString("email")
        // optInt yields 0 when the score is missing or is not a number.
        findViewById<TextView>(R.id.tvScore).text = "积分：${u.optInt("score")}"
        findViewById<TextView>(R.id.tvCheckInStatus).text =
            if (u.optBoolean("hasCheckedIn")) "今日已签到" else "今日未签到"
        loadAvatar(u.optString("avatar"))
    }

    // 头像先显示 ic_user，图片下载完成后替换
    private fun loadAvatar(url: String) {
        // An empty URL leaves the ic_user placeholder from the layout in place.
        if (url.isEmpty()) return
        val avatar = findViewById<ImageView>(R.id.ivAvatar)
        // The download runs off the main thread because Android forbids network I/O there. Any
        // failure, and a null bitmap from data that is not an image, leaves the placeholder
        // unchanged.
        thread {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) runOnUiThread { avatar.setImageBitmap(bitmap) }
            } catch (_: Exception) {
            }
        }
    }

    private fun setupActions() {
        findViewById<View>(R.id.btnGoLogin).setOnClickListener { finishWith("go_login") }
        // When signed in, the tap starts a picker with request code 300, and onActivityResult
        // matches that same code.
        findViewById<View>(R.id.ivAvatar).setOnClickListener {
            if (user == null) {
                finishWith("go_login")
            } else {
                val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                @Suppress("DEPRECATION")
                startActivityForResult(pick, 300)
            }
        }
        findViewById<View>(R.id.layoutAccount).setOnClickListener { openPage("https://accounts.blog.example/user") }
        findViewById<View>(R.id.layoutCheckIn).setOnClickListener { openPage("https://blog.example/checkin") }
        // Cookies are removed, flushed to storage and web storage is deleted before the caller is
        // told "logout".
        findViewById<View>(R.id.btnLogout).setOnClickListener {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
            finishWith("logout")
        }
        findViewById<View>(R.id.layoutCheckUpdate).setOnClickListener { finishWith("check_update") }

        // 系统设置页，返回后仍停留在用户中心
        val settings = mapOf(
            R.id.layoutNotification to Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            R.id.layoutBattery to Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            R.id.layoutAutostart to Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        )
        // These listeners never call finishWith, so the user returns here from the system page.
        for ((id, page) in settings) findViewById<View>(id).setOnClickListener { startActivity(page) }
    }

    private fun openPage(url: String) {
        // Only a signed-in user gets "go_url" together with the target in the "url" extra.
        if (user == null) finishWith("go_login") else finishWith("go_url", "url" to url)
    }

    private fun finishWith(action: String, extra: Pair<String, String>? = null) {
        val data = Intent().putExtra("action", action)
        if (extra != null) data.putExtra(extra.first, extra.second)
        // The result code is always RESULT_OK, so the caller tells outcomes apart by the "action"
        // extra alone.
        setResult(RESULT_OK, data)
        finish()
    }

    @Deprecated("Use Activity Result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a successful pick for request code 300 that carries a URI is handled; anything else
        // leaves the screen open.
        if (requestCode == 300 && resultCode == RESULT_OK && uri != null) {
            // If the stream cannot be opened, the method returns without finishing.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            val type = contentResolver.getType(uri) ?: "image/jpeg"
            // NO_WRAP keeps the base64 text on one line. Example: the bytes "abc" typed image/png
            // give data:image/png;base64,YWJj.
            val dataUrl = "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            finishWith("upload_avatar", "image_data" to dataUrl)
        }
    }
}
