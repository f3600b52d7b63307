// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
// serves. Only what the app calls; it sends nothing anywhere and writes what it receives to the
// log under the tag "FirebaseAnalytics", each event parameter with its type.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        @Suppress("DEPRECATION")
        val values = params?.keySet()?.sorted()?.joinToString(", ") {
            val value = params.get(it)
            "$it=$value (${value?.javaClass?.simpleName})"
        }
        Log.i(TAG, "logEvent $name {${values ?: ""}}")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "setUserProperty $name=$value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
