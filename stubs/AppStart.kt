/*
 * THE START (not a test): runs the app under Robolectric, which is Android here, the way Android
 * starts it: CgApp from the manifest, then the manifest's launcher activity, following each screen
 * that one opens, and prints what every screen shows. -Dbeldeza.backend points ApiClient at the
 * backend stand-in; with -Dbeldeza.code the enrollment screen's button is pressed with that code.
 * The README gives the commands.
 */
package com.beldeza.lab.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.beldeza.lab.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val screen = follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val code = System.getProperty("beldeza.code") ?: return
        val input = screen.findViewById<EditText?>(R.id.codeInput) ?: return
        input.setText(code)
        screen.findViewById<View>(R.id.enrollBtn).performClick()
        settle(150)
        print(screen)
        generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()?.let { follow(it) }
    }

    /** Starts the activity that [intent] names, and those it opens in turn; returns the last one. */
    private fun follow(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle(100)
        print(activity)
        // Robolectric resumes an activity that finished in onCreate, so it may ask twice: the last counts.
        val next = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull() ?: return activity
        return follow(next)
    }

    /** The backend answers on ApiClient's worker thread; its replies are handled on the main looper. */
    private fun settle(ticks: Int) = repeat(ticks) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName}: ${activity.title}" + if (activity.isFinishing) " (finished)" else "")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is Button -> println("  [${view.text}]")
                is EditText -> println("  ${view.hint ?: ""}: ${view.text}")
                is TextView -> if (view.text.isNotBlank()) println("  " + view.text.toString().replace("\n", "\n  "))
                is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(activity.findViewById(android.R.id.content))
    }
}
