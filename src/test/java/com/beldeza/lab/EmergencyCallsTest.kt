/*
 * Checks the call buttons on the enrollment screen and EmergencyCalls.normalizePhone. With no
 * parent number, the parent button shows a toast and starts nothing. Once a number is stored, it
 * dials the number with only the plus sign and digits kept. The 112 button dials directly. When no
 * activity resolves the dial intent, the blocked toast is shown instead.
 */
package com.beldeza.lab

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmergencyCallsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun press(id: Int): Intent? {
        // Each press builds a new enrollment screen and then pops the next started activity, or
        // null if nothing was started.
        Robolectric.buildActivity(EnrollActivity::class.java).setup().get().findViewById<View>(id).performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun callButtonsDialTheNumbers() {
        assertEquals(null, press(R.id.callParent))
        assertEquals(app.getString(R.string.parent_call_missing), ShadowToast.getTextOfLatestToast())
        DeviceStore.setParentSosNumber(app, "+995 (555) 12-34 56")
        // The stored number has spaces, parentheses and dashes, but the dial intent carries only +
        // and digits.
        val parent = press(R.id.callParent)!!
        assertEquals(Intent.ACTION_DIAL, parent.action)
        assertEquals("+995555123456", parent.data!!.schemeSpecificPart)
        assertEquals("112", press(R.id.call112)!!.data!!.schemeSpecificPart)
    }

    @Test
    fun withoutAPhoneAppTheCallIsReportedBlocked() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException for an intent
        // nothing resolves, which reaches dial's catch.
        shadowOf(app).checkActivities(true)
        assertEquals(null, press(R.id.call112))
        assertEquals(app.getString(R.string.call_blocked), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun normalizePhoneKeepsOneFormPerNumber() {
        assertEquals("+995555123456", EmergencyCalls.normalizePhone("+995 555-12 34 56"))
        assertEquals("+995555123456", EmergencyCalls.normalizePhone("+995555123456"))
        // Without a leading + the result is bare digits.
        assertEquals("555123456", EmergencyCalls.normalizePhone("(555) 12-34-56"))
        assertEquals("", EmergencyCalls.normalizePhone(null))
        assertEquals("", EmergencyCalls.normalizePhone("  "))
    }
}
