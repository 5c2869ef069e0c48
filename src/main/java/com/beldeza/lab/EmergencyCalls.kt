package com.beldeza.lab

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Emergency and parent calls, reachable from the lock and enrollment screens. */
object EmergencyCalls {
    /**
     * Keeps a leading + and the digits, so "+995 555-12 34 56" and "+995555123456" are stored
     * alike. Null or blank gives an empty string.
     */
    fun normalizePhone(raw: String?): String {
        val digits = raw.orEmpty().filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        return if (raw.orEmpty().trim().startsWith("+")) "+$digits" else digits
    }

    fun call112(activity: Activity) = dial(activity, "112")

    fun callParent(activity: Activity) {
        val number = DeviceStore.parentSosNumber(activity)
        if (number.isEmpty()) {
            Toast.makeText(activity, R.string.parent_call_missing, Toast.LENGTH_LONG).show()
            return
        }
        dial(activity, number)
    }

    /** A dial intent needs no permission; the phone app places the call. */
    private fun dial(activity: Activity, number: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.call_blocked, Toast.LENGTH_LONG).show()
        }
    }
}
