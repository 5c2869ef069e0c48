/*
 * Covers the enrollment flow against Backend. Launching MainActivity unenrolled finishes it and
 * opens EnrollActivity. A good code stores the enrollment fields and replaces the task with
 * MainActivity. A code with no letters or digits is refused locally. A code the server refuses
 * shows its error and stores nothing. Unenrolling from the main screen clears everything and
 * returns to enrollment.
 */
package com.beldeza.lab

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun status(screen: EnrollActivity) = screen.findViewById<TextView>(R.id.status).text.toString()

    @Test
    fun launcherOnAnUnenrolledDeviceOpensEnrollment() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(main.isFinishing)
        assertEquals(EnrollActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun enrollingStoresTheEnrollmentAndOpensTheMainScreen() = Backend().use {
        // ApiClient sends only the code's letters and digits, upper-cased.
        val screen = pressEnroll(" ab12-cd34 ")
        // Finishing is the last step of a successful answer, so once it happens everything has
        // been stored and started.
        waitUntil { screen.isFinishing }
        assertEquals("Nino", DeviceStore.childName(app))
        assertEquals("dev-1", DeviceStore.deviceId(app))
        assertEquals("parent@example.com", DeviceStore.parentEmail(app))
        // The accounts list holds two entries: the returned account and the parent email.
        assertEquals(listOf("frp@example.com", "parent@example.com"), DeviceStore.frpAccounts(app))
        assertEquals(app.getString(R.string.enroll_ok), ShadowToast.getTextOfLatestToast())
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK is required so the enrollment screen cannot be reached with back.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun aCodeWithoutLettersOrDigitsIsNotSent() {
        for (code in listOf("", " - - ")) {
            val screen = pressEnroll(code)
            // The local check is synchronous, so the status can be read right after the press.
            assertEquals(app.getString(R.string.enroll_code_invalid), status(screen))
        }
    }

    @Test
    fun aRefusedCodeShowsTheServersErrorAndStoresNothing() = Backend().use {
        val screen = pressEnroll("ZZ99")
        // The status leaves the working text only once the answer callback has run.
        waitUntil { status(screen) != app.getString(R.string.enroll_working) }
        // unknown_code is the error text Backend returns for this code.
        assertEquals(app.getString(R.string.enroll_failed, "unknown_code"), status(screen))
        assertFalse(DeviceStore.isEnrolled(app))
        // The screen stays open so another code can be tried.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun unenrollClearsTheEnrollmentAndOpensEnrollment() = Backend().use {
        enrollDevice()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.unenrollBtn).performClick()
        assertFalse(DeviceStore.isEnrolled(app))
        // Unenroll removes the stored fields, not just the enrolled flag.
        assertEquals(null, DeviceStore.childName(app))
        assertTrue(main.isFinishing)
        assertEquals(EnrollActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
