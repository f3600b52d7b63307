/*
 * Hosts the site in a WebView behind an onboarding gate and routes each link by its URL. The two
 * top-level pages load in place, and other same-site pages open a post detail screen. Login hosts
 * stay inside the WebView, and all other links go to outside apps. The user tab reads the
 * signed-in user from the page's window.Clerk object and opens the user center with request code
 * 200; the action that screen returns drives onActivityResult. After each page load the
 * highlighted tab is worked out again from the URL and the title, and a worker thread checks a
 * release feed for a newer version.
 */
package com.ralsavik.notionnext

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before setContentView, so the lateinit views stay unset while onboarding is
        // unfinished; the return keeps the rest of setup from touching them.
        if (!isOnboardingComplete()) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        // initViews must run before the setup calls, because they read the lateinit fields and
        // would throw if those were unset.
        checkNotificationPermission()
        initViews()
        setupWebView()
        setupBottomNavigation()
        setupBackNavigation()

        CookieManager.getInstance().flush()
        webView.loadUrl("https://blog.example/")

        // Called without manual, it returns at once if a check was already recorded within the
        // past day.
        checkAutoUpdate()
    }

    @Deprecated("Use Activity Result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // 200 is the request code that injectUserDataJs uses to open the user center, so only that
        // screen's results are handled here.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            when (data?.getStringExtra("action")) {
                "go_login" -> {
                    webView.loadUrl("https://accounts.blog.example")
                }
                "upload_avatar" -> {
                    val base64 = data?.getStringExtra("image_data")
                    if (!base64.isNullOrEmpty()) injectAvatarUploadJs(base64)
                }
                "go_url" -> {
                    val targetUrl = data?.getStringExtra("url")
                    if (!targetUrl.isNullOrEmpty()) webView.loadUrl(targetUrl)
                }
                "check_update" -> checkAutoUpdate(manual = true)
                else -> {
                    // A null or unrecognized action ends up here and forces a reload with the
                    // cache cleared.
                    webView.clearCache(true)
                    webView.reload()
                }
            }
        }
        // This runs for every result, including cancels, so the highlighted tab matches the
        // current page again after the user center, whose tab is never selected.
        syncBottomNavigation(webView.url, webView.title ?: "")
    }

    fun injectAvatarUploadJs(base64DataUrl: String) {
        // Backslashes must be doubled before quotes are escaped. In the other order, the backslash
        // added for each quote would be doubled too and would end the single-quoted literal early:
        // a'b must become a\'b, not a\\'b.
        val safeBase64 = base64DataUrl
            .replace("\\", "\\\\")
            .replace("'", "\\'")

        val js = "if(window.Clerk&&window.Clerk.user){window.Clerk.user.setProfileImage({file:'$safeBase64'});}"

        webView.evaluateJavascript(js, null)
        Toast.makeText(this, "头像上传中，稍后刷新可见", Toast.LENGTH_SHORT).show()
        // Reopens the user center with data read straight away, so the new avatar may not show
        // yet, as the toast says.
        injectUserDataJs()
    }

    fun checkNotificationPermission() {
        // Notification permission is requested at runtime only from Android 13; older versions
        // grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    fun initViews() {
        webView = findViewById(R.id.mainWebView)
        progressBar = findViewById(R.id.progressBar)
        bottomNav = findViewById(R.id.bottom_navigation)
    }

    fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Removing the "; wv" token makes the user agent read like a regular browser's instead
            // of an embedded WebView's.
            userAgentString = userAgentString.replace("; wv", "")
        }

        CookieManager.getInstance().apply {
            setAcceptThirdPartyCookies(webView, true)
            setAcceptCookie(true)
        }

        // 注入 Web-Native 桥梁
        webView.addJavascriptInterface(AnalyticsWebInterface(this), "AnalyticsWebInterface")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
                progressBar.progress = newProgress
            }

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // Returning false declines to create a new window, so popup windows requested by
                // the page do not open.
                return false
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Selects the right tab again after every finished load, including back navigation
                // and in-page links.
                syncBottomNavigation(url, view?.title ?: "")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()

                // The checks run in order. The two tab pages load in the WebView, other site URLs
                // open PostDetailActivity, login hosts load in the WebView and anything else goes
                // to another app.
                if (isMainPage(url)) return false

                if (url.startsWith("https://blog.example/")) {
                    startPostDetailActivity(url)
                    return true
                }

                // Only URLs outside the site prefix reach this check, so here it mainly keeps
                // subdomains and login providers inside the WebView.
                if (isInAppHost(request?.url)) return false

                val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }
                // If no app can handle the link, it is dropped silently, and returning true keeps
                // the WebView on its current page.
                try { startActivity(intent) } catch (_: ActivityNotFoundException) {}
                return true
            }
        }
    }

    fun setupBottomNavigation() {
        bottomNav.setOnItemSelectedListener { item ->
            val url = when (item.itemId) {
                R.id.nav_home -> "https://blog.example/"
                R.id.nav_category -> "https://blog.example/category"
                // The user tab returns false, so it never shows as selected; injectUserDataJs
                // opens the user center asynchronously instead.
                R.id.nav_user_center -> {
                    injectUserDataJs()
                    return@setOnItemSelectedListener false
                }
                else -> return@setOnItemSelectedListener false
            }
            // 只有 Home 和 Category 走 webView.loadUrl
            webView.loadUrl(url)
            true
        }
    }

    fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // 无法后退时直接退出 App
                    finish()
                }
            }
        })
    }

    fun injectUserDataJs() {
        // The script adds eight hours to UTC before taking the ISO date, so lastCheckIn is
        // compared with the UTC+8 date; for example, 23:00 UTC on day D gives day D+1. It returns
        // the string 'null' when no user is signed in or on any error.
        val js = """(function() {
    try {
        if (window.Clerk && window.Clerk.user) {
            var u = window.Clerk.user;
            var bj = new Date(new Date().getTime() + 8 * 60 * 60 * 1000);
            var beijingToday = bj.toISOString().split('T')[0];
            var meta = u.publicMetadata || {};
            var hasCheckedIn = (meta.lastCheckIn === beijingToday);
            return JSON.stringify({
                id: u.id || '',
                firstName: u.firstName || '',
                lastName: u.lastName || '',
                username: u.username || '',
                email: (u.primaryEmailAddress && u.primaryEmailAddress.emailAddress) || '',
                avatar: u.imageUrl || '',
                score: parseInt(meta.score || '0', 10),
                hasCheckedIn: hasCheckedIn
            });
        }
        return 'null';
    } catch(e) { return 'null'; }
})();"""

        webView.evaluateJavascript(js) { result ->
            val unescaped = JSONTokener(result).nextValue() as? String ?: "null"
            val intent = Intent(this, UserCenterActivity::class.java)
            intent.putExtra("user_data_json", unescaped)
            @Suppress("DEPRECATION")
            startActivityForResult(intent, 200)
        }
    }

    private fun isInAppHost(uri: Uri?): Boolean {
        // Only https URLs qualify, and the host is lowercased so host matching ignores case.
        if (uri == null || !"https".equals(uri.scheme, ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        val path = uri.path ?: ""
        if (host == "blog.example" || host.endsWith(".blog.example")) return true
        if (host == "accounts.google.com") return true
        // Matches "clerk" only as a whole dot-separated label: clerk.example.org and a.clerk.io
        // match, but myclerk.com does not.
        if (host.split('.').contains("clerk")) return true
        // Google and GitHub hosts qualify only on their sign-in paths.
        if ((host == "google.com" || host == "www.google.com") && path.startsWith("/accounts")) return true
        if (host == "github.com" && path.startsWith("/login")) return true
        return false
    }

    fun isMainPage(url: String): Boolean {
        // Only exact, case-insensitive matches count; variants with a trailing slash or a query do
        // not.
        return url.equals("https://blog.example/", ignoreCase = true) ||
                url.equals("https://blog.example/category", ignoreCase = true)
    }

    fun startPostDetailActivity(url: String) {
        val intent = Intent(this, PostDetailActivity::class.java).apply {
            putExtra("POST_URL", url)
        }
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun syncBottomNavigation(url: String?, pageTitle: String) {
        // A null URL leaves the current selection unchanged.
        val safeUrl = url ?: return

        // The form with a double slash also counts as home.
        val isExactHome = safeUrl.equals("https://blog.example/", ignoreCase = true) ||
                safeUrl.equals("https://blog.example//", ignoreCase = true)

        val isExactCategory = safeUrl.equals("https://blog.example/category", ignoreCase = true) ||
                safeUrl.equals("https://blog.example/category/", ignoreCase = true)

        // A title containing " | " or " - " marks the page as an article, unless the URL ends in
        // the category path.
        val isArticle = (pageTitle.contains(" | ") || pageTitle.contains(" - ")) && !safeUrl.endsWith("/category") && !safeUrl.endsWith("/category/")

        val selectedId = when {
            isExactHome -> R.id.nav_home
            isExactCategory -> R.id.nav_category
            // For example, a category subpage titled "Tech" selects Category, but one titled "Post
            // | Blog" counts as an article and falls through to Home, like any other URL.
            safeUrl.contains("/category", ignoreCase = true) && !isArticle -> R.id.nav_category
            else -> R.id.nav_home
        }
        bottomNav.menu.findItem(selectedId).isChecked = true
    }

    // manual: 用户在用户中心主动检查，不受 24h 限制，并提示无更新或失败
    fun checkAutoUpdate(manual: Boolean = false) {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val lastCheck = prefs.getLong("last_update_check", 0)
        val now = System.currentTimeMillis()
        if (!manual && now - lastCheck < 86400000L) return  // 24h 内已检查

        // The request runs on a worker thread because the main thread may not do network I/O; the
        // dialog and the toast go back to it through runOnUiThread.
        thread {
            // This stays as the failure text on a non-200 response or an early exception. It
            // becomes the up-to-date text once a 200 body is parsed, and null once the dialog is
            // shown, so a manual check shows at most one toast and none alongside the dialog.
            var notice: String? = "检查更新失败"
            try {
                val api = URL("https://api.github.com/repos/sample-owner/NotionNext/releases/tags/app")
                val conn = api.openConnection() as HttpURLConnection
                conn.setRequestProperty("Accept", "application/vnd.github+json")
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().readText()
                    conn.disconnect()

                    val json = JSONObject(body)
                    val tagName = json.optString("tag_name", "")
                    val releaseName = json.optString("name", "")
                    val releaseBody = json.optString("body", "")
                    val assets = json.optJSONArray("assets")
                    var downloadUrl = ""
                    if (assets != null && assets.length() > 0) {
                        // Only the first asset's download link is used, and it stays empty if
                        // there are no assets.
                        downloadUrl = assets.getJSONObject(0).optString("browser_download_url", "")
                    }

                    // 去掉 release name 中的 v/V 作为版本号
                    val remoteVersion = releaseName.replace("v", "").replace("V", "")
                    notice = "已是最新版本"
                    // Goes on only when the stripped release name is non-empty and differs from
                    // the tag name.
                    if (remoteVersion.isNotEmpty() && remoteVersion != tagName) {
                        val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
                        // A missing installed version compares as "0", so any remote version with
                        // a nonzero part counts as newer.
                        if (compareVersions(remoteVersion, currentVersion ?: "0") > 0) {
                            notice = null
                            // The timestamp is saved only when a newer version is found, so every
                            // other outcome lets the next launch check again.
                            prefs.edit().putLong("last_update_check", now).apply()
                            runOnUiThread {
                                AlertDialog.Builder(this)
                                    .setTitle("发现新版本 v$remoteVersion")
                                    .setMessage(if (releaseBody.isNotEmpty()) releaseBody else "有新版本可用")
                                    .setPositiveButton("下载更新") { _, _ ->
                                        if (downloadUrl.isNotEmpty()) {
                                            // Tapping the button does nothing if the download URL
                                            // is empty.
                                            startActivity(Intent(Intent.ACTION_VIEW, downloadUrl.toUri()))
                                        }
                                    }
                                    .setNegativeButton("稍后", null)
                                    .show()
                            }
                        }
                    }
                } else {
                    conn.disconnect()
                }
            } catch (_: Exception) {
            }
            if (manual && notice != null) {
                runOnUiThread { Toast.makeText(this, notice, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    fun compareVersions(a: String, b: String): Int {
        // A part that is not a number counts as 0: "2-beta" becomes 0.
        val partsA = a.split(".").map { it.toIntOrNull() ?: 0 }
        val partsB = b.split(".").map { it.toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "1.2" equals "1.2.0". Comparing "1.10" with "1.9" compares
        // 10 with 9 and returns a positive value.
        for (i in 0 until maxOf(partsA.size, partsB.size)) {
            val va = partsA.getOrElse(i) { 0 }
            val vb = partsB.getOrElse(i) { 0 }
            if (va != vb) return va.compareTo(vb)
        }
        return 0
    }

    fun isOnboardingComplete(): Boolean {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Defaults to false, so a fresh install goes to onboarding; this flag shares its
        // preferences file with the update timestamp.
        return prefs.getBoolean("onboarding_complete", false)
    }
}
