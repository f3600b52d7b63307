/*
 * Covers the user centre round trip and the update check. openUserCenter goes from main's "my" tab
 * through the page's answer into UserCenterActivity, and act taps a view and feeds the result back
 * to main. main and request are shared between these two helpers. ReleaseApiStub is cleared before
 * each test, so update checks fail unless a test calls release first.
 */
package com.ralsavik.notionnext

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ReleaseApiStub

@RunWith(RobolectricTestRunner::class)
class UserCenterTest {

    /**
     * Both fields are set by openUserCenter and read by act, so act only works after
     * openUserCenter.
     */
    private lateinit var main: MainActivity
    private lateinit var request: Intent
    private val apk = "https://github.com/sample-owner/NotionNext/releases/download/app/app.apk"

    /**
     * lastName is always empty, so the nickname depends on firstName and username alone.
     */
    private fun user(firstName: String = "Ada", avatar: String = "") =
        """{"id":"u1","firstName":"$firstName","lastName":"","username":"ada","email":"ada@blog.example",""" +
            """"avatar":"$avatar","score":42,"hasCheckedIn":true}"""

    /**
     * Makes the release stub answer with the given name, fixed notes and one asset whose download
     * URL is apk.
     */
    private fun release(name: String) = ReleaseApiStub.serve(
        "sample-owner", "NotionNext", "app",
        """{"tag_name":"app","name":"$name","body":"修复若干问题","assets":[{"browser_download_url":"$apk"}]}"""
    )

    // 我的 → the page answers with its user (or "null"), JSON-encoded → the user centre opens for result.
    private fun openUserCenter(userJson: String): UserCenterActivity {
        main = startMain()
        main.bottomNav.selectedItemId = R.id.nav_user_center
        // evaluateJavascript returns a JSON-encoded value, so the test wraps the user text in
        // quotes and escapes its inner quotes. Example: null is sent as "\"null\"", and main must
        // pass the plain "null" on.
        shadowOf(main.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"" + userJson.replace("\"", "\\\"") + "\"")
        val started = shadowOf(main).nextStartedActivityForResult
        request = started.intent
        // Main must start the user centre for result with request code 200 and the raw JSON in
        // user_data_json.
        assertEquals(200 to userJson, started.requestCode to request.getStringExtra("user_data_json"))
        return Robolectric.buildActivity(UserCenterActivity::class.java, request).setup().get()
    }

    // Taps [id]; the user centre closes and its result goes to main's onActivityResult.
    private fun act(userCenter: UserCenterActivity, id: Int): Intent {
        userCenter.findViewById<View>(id).performClick()
        assertTrue(userCenter.isFinishing)
        val result = shadowOf(userCenter).resultIntent
        // The user centre's own result code and intent are delivered to main as if returning from
        // request.
        shadowOf(main).receiveResult(request, shadowOf(userCenter).resultCode, result)
        return result
    }

    @Before
    fun noRelease() = ReleaseApiStub.clear()

    @Test
    fun signedInUserIsShownWithAvatarFromItsUrl() {
        val png = File("src/main/res/drawable/ic_user.png").readBytes()
        // Port 0 takes any free port, and the server serves the app's own icon so that decoding
        // succeeds.
        val imageHost = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        imageHost.createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { o -> o.write(png) } }
        imageHost.start()
        try {
            val screen = openUserCenter(user(avatar = "http://127.0.0.1:${imageHost.address.port}/a.png"))
            val texts = listOf(R.id.tvNickname, R.id.tvEmail, R.id.tvScore, R.id.tvCheckInStatus)
                .map { screen.findViewById<TextView>(it).text.toString() }
            assertEquals(listOf("Ada", "ada@blog.example", "积分：42", "今日已签到"), texts)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.cardLoginTip).visibility)
            val avatar = screen.findViewById<ImageView>(R.id.ivAvatar)
            // idleUntil retries up to 400 times at 25 ms each until the background download has
            // replaced the ic_user drawable.
            idleUntil { shadowOf(avatar.drawable).createdFromResId != R.drawable.ic_user }
        } finally {
            // Runs in finally so the server stops even when an assertion fails.
            imageHost.stop(0)
        }
    }

    @Test
    fun usernameStandsInForAnEmptyNameAndSignedOutLeadsToSignIn() {
        // An empty firstName with the empty lastName trims to "", so the username "ada" is shown.
        assertEquals("ada", openUserCenter(user(firstName = "")).findViewById<TextView>(R.id.tvNickname).text)

        val signedOut = openUserCenter("null")
        assertEquals(View.VISIBLE, signedOut.findViewById<View>(R.id.cardLoginTip).visibility)
        for (id in listOf(R.id.btnLogout, R.id.tvNickname, R.id.tvEmail, R.id.tvScore)) {
            assertEquals(View.GONE, signedOut.findViewById<View>(id).visibility)
        }
        for (id in listOf(R.id.btnGoLogin, R.id.ivAvatar, R.id.layoutAccount, R.id.layoutCheckIn)) {
            // Each tap opens a fresh signed-out screen, because act finishes the screen it taps;
            // main then loads the account site's root.
            assertEquals("go_login", act(openUserCenter("null"), id).getStringExtra("action"))
            assertEquals("https://accounts.blog.example", shadowOf(main.webView).lastLoadedUrl)
        }
    }

    @Test
    fun accountAndCheckInOpenInMainAndLogoutClearsTheSite() {
        for ((id, url) in listOf(
            R.id.layoutAccount to "https://accounts.blog.example/user", R.id.layoutCheckIn to "https://blog.example/checkin"
        )) {
            // Signed in, these rows return "go_url", and main loads that row's URL.
            assertEquals("go_url", act(openUserCenter(user()), id).getStringExtra("action"))
            assertEquals(url, shadowOf(main.webView).lastLoadedUrl)
        }

        CookieManager.getInstance().setCookie("https://blog.example", "__session=abc")
        // Logout must clear the stored session cookie, and main must then clear the WebView cache
        // and reload exactly once.
        assertEquals("logout", act(openUserCenter(user()), R.id.btnLogout).getStringExtra("action"))
        assertNull(CookieManager.getInstance().getCookie("https://blog.example"))
        assertTrue(shadowOf(main.webView).wasClearCacheCalled())
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
    }

    @Test
    fun pickedAvatarGoesBackAsDataUrlForUpload() {
        val screen = openUserCenter(user())
        screen.findViewById<View>(R.id.ivAvatar).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)

        val picked = screen.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "me.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        })!!
        // The shadow resolver returns "abc" for the inserted image, so the data URL below is
        // predictable.
        shadowOf(screen.contentResolver).registerInputStream(picked, "abc".byteInputStream())
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        assertTrue(screen.isFinishing)
        val result = shadowOf(screen).resultIntent
        assertEquals("upload_avatar", result.getStringExtra("action"))
        assertEquals("data:image/png;base64,YWJj", result.getStringExtra("image_data"))
        // Main acknowledges the upload with a toast.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        assertEquals("头像上传中，稍后刷新可见", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsRowsOpenTheSystemPagesAndStay() {
        val screen = openUserCenter(user())
        // Each row must start its system page without finishing the user centre.
        fun open(id: Int): Intent = screen.findViewById<View>(id).performClick().let { shadowOf(screen).nextStartedActivity }
        val notifications = open(R.id.layoutNotification)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
        assertEquals(screen.packageName, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, open(R.id.layoutBattery).action)
        val details = open(R.id.layoutAutostart)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${screen.packageName}", details.action to details.dataString)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun newerReleaseAtStartOffersTheDownload() {
        release("v1.2.0")
        // A last check time of 0 forces a check at start. The dialog title and message come from
        // the release name and notes, and the check time is stored.
        val main = startMain(lastUpdateCheck = 0)
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("发现新版本 v1.2.0", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        assertEquals("修复若干问题", dialog.findViewById<TextView>(android.R.id.message)?.text)
        assertTrue(appPrefs().getLong("last_update_check", 0) > 0)
        // The positive button opens the asset URL with ACTION_VIEW.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val download = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to apk, download.action to download.dataString)
    }

    @Test
    fun aStartWithinADayDoesNotCheckButTheUserCentreDoes() {
        release("v1.2.0")
        // A check one hour ago skips the automatic one, so the single dialog comes from the manual
        // check.
        startMain(lastUpdateCheck = System.currentTimeMillis() - 3_600_000L).checkAutoUpdate(manual = true)
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun userCentreCheckSaysWhenNoneIsNewerOrTheCheckFailed() {
        // A release named v1.0.0 counts as not newer, and with the stub cleared the check fails.
        // Neither case shows a dialog.
        release("v1.0.0")
        assertEquals("check_update", act(openUserCenter("null"), R.id.layoutCheckUpdate).getStringExtra("action"))
        idleUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        ReleaseApiStub.clear()
        main.checkAutoUpdate(manual = true)
        idleUntil { ShadowToast.getTextOfLatestToast() == "检查更新失败" }
        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun versionsCompareByNumberAndMissingPartsAreZero() {
        val main = startMain()
        // Parts compare as numbers, so 1.10 is newer than 1.9, and missing parts count as 0, so
        // 1.0 equals 1.0.0.
        assertTrue(main.compareVersions("1.10", "1.9") > 0 && main.compareVersions("1.9", "1.10") < 0)
        assertEquals(0, main.compareVersions("1.0", "1.0.0"))
    }
}
