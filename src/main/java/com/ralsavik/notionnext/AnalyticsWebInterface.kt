/*
 * Forwards analytics calls from page JavaScript to Firebase Analytics. logEvent turns a JSON
 * object string into a Bundle through bundleFromJson and logs it under the given name, while
 * setUserProperty passes its pair through unchanged.
 */
package com.ralsavik.notionnext

import android.content.Context
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

// 页面通过 window.AnalyticsWebInterface 调用，把事件和用户属性转给 Firebase Analytics
class AnalyticsWebInterface(private val context: Context) {

    @JavascriptInterface
    fun logEvent(name: String, jsonParams: String) {
        FirebaseAnalytics.getInstance(context).logEvent(name, bundleFromJson(jsonParams))
    }

    @JavascriptInterface
    fun setUserProperty(name: String, value: String?) {
        FirebaseAnalytics.getInstance(context).setUserProperty(name, value)
    }

    private fun bundleFromJson(jsonParams: String): Bundle {
        val bundle = Bundle()
        // Malformed input throws JSONException here, out of logEvent, so nothing is logged for
        // that call.
        val json = JSONObject(jsonParams)
        for (key in json.keys()) {
            // Integral numbers become Long and other numbers become Double. Nested objects, arrays
            // and JSON null match no branch and are dropped. Example: {"count":3,"ratio":0.5}
            // gives count=3 as a Long and ratio=0.5 as a Double.
            when (val value = json.get(key)) {
                is String -> bundle.putString(key, value)
                is Int, is Long -> bundle.putLong(key, (value as Number).toLong())
                is Number -> bundle.putDouble(key, value.toDouble())
                is Boolean -> bundle.putBoolean(key, value)
            }
        }
        return bundle
    }
}
