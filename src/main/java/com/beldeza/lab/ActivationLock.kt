/*
 * Puts an activity into a full-screen soft-lock mode. Window flags let it show over the keyguard,
 * wake the screen and keep it on, and system UI flags hide the bars in sticky immersive mode.
 */
package com.beldeza.lab

import android.app.Activity
import android.view.View
import android.view.WindowManager

/** Full-screen soft lock helpers. */
object ActivationLock {
    /**
     * The window flags are added to the ones already set, but assigning systemUiVisibility
     * replaces any earlier visibility flags on the decor view.
     */
    fun applyImmersive(activity: Activity) {
        @Suppress("DEPRECATION")
        activity.window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
