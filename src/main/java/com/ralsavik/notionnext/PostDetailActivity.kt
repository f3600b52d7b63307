package com.ralsavik.notionnext

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class PostDetailActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_detail)

        initViews()
        setupWebView()
        setupBackNavigation()

        val url = intent.getStringExtra("POST_URL")
        if (url != null) {
            webView.loadUrl(url)
        }
    }

    private fun initViews() {
        webView = findViewById(R.id.detailWebView)
        progressBar = findViewById(R.id.detailProgressBar)
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // If WebView can go back (within the page), do that.
                // Otherwise finish Activity.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                }
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = userAgentString.replace("; wv", "")
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        cookieManager.setAcceptCookie(true)

        webView.addJavascriptInterface(AnalyticsWebInterface(this), "AnalyticsWebInterface")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
                progressBar.progress = newProgress
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Load the blog's own pages within this WebView; other sites open outside the app
                val host = request.url.host?.lowercase()
                if (request.url.scheme == "https" && (host == "blog.example" || host?.endsWith(".blog.example") == true)) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: ActivityNotFoundException) {}
                return true
            }
        }
    }
}
