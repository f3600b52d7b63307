/*
 * Walks the app the way a user sees it at start. It begins from the launcher intent, builds each
 * activity in turn, prints its visible texts and then follows whatever activity that one started,
 * stopping when none was started.
 */
package com.ralsavik.notionnext

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The app's start, run only by the README's start command (its name matches no test pattern).
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            // A screen that finishes during setup only hands on to the next one, so its texts are
            // not printed.
            if (!activity.isFinishing) {
                println("== ${app.applicationInfo.loadLabel(app.packageManager)}: ${screen.simpleName} is open")
                printTexts(activity.window.decorView)
            }
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun printTexts(view: View) {
        // Walks the view tree depth-first and prints only TextViews that are shown and have
        // non-empty text.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("   ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
