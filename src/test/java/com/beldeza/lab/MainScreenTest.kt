/*
 * Exercises MainActivity and SoftLockActivity against Backend. The tests cover the status lines, a
 * manual sync that succeeds and then fails once Backend is closed, and the lock screen resisting
 * back and pause until the parent lifts the lock. They also check that pausing either screen while
 * a request is in flight stops its periodic requests. heartbeats and holdRequests rely on
 * ApiClient handling requests one after another on a single thread.
 */
package com.beldeza.lab

import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CountDownLatch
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
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * The test app is not device owner, so every expected policy text ends with the plain-app
     * owner status line.
     */
    private fun policyLine(count: Int, soft: String, bedtime: String) =
        app.getString(R.string.policy_line, count, soft, bedtime) + "\n" + app.getString(R.string.owner_status_app)

    @Test
    fun showsTheDeviceTheEnrollmentThePolicyAndTheSyncResult() = Backend().use {
        enrollDevice()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { text(main, R.id.syncLine).endsWith(app.getString(R.string.sync_ok)) }
        assertEquals(app.getString(R.string.device_line, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE), text(main, R.id.deviceLine))
        assertEquals(app.getString(R.string.enrolled_line, "Nino", "dev-1"), text(main, R.id.trackLine))
        // The sync result is appended as a line after the policy text.
        assertEquals(policyLine(2, "off", "20:45") + "\n" + app.getString(R.string.sync_ok), text(main, R.id.syncLine))
    }

    @Test
    fun syncNowAppliesTheServersPolicy() {
        // main is returned out of the block so it can be used after Backend is closed, when a
        // second sync must fail.
        val main = Backend().use {
            enrollDevice()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.findViewById<View>(R.id.enrollOrSync).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.sync_ok), ShadowToast.getTextOfLatestToast())
            assertEquals(setOf("casino.example", "bad.test"), PolicyStore.blockedDomains(app))
            assertEquals(listOf("frp@example.com", "parent@example.com"), DeviceStore.frpAccounts(app))
            assertEquals(policyLine(2, "off", "20:45"), text(main, R.id.syncLine))
            main
        }
        // The toast is cleared so waitUntil waits for the second sync's toast instead of seeing
        // the first.
        ShadowToast.reset()
        main.findViewById<View>(R.id.enrollOrSync).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.sync_fail_short), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun softLockOpensTheLockScreenUntilTheParentLiftsIt() = Backend(softLock = true).use { backend ->
        enrollDevice()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The lock screen is opened only after the policy arrives, so the test waits for the
        // start.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val open = shadowOf(app).nextStartedActivity
        assertEquals(SoftLockActivity::class.java.name, open.component!!.className)
        val lock = Robolectric.buildActivity(SoftLockActivity::class.java, open).setup()
        waitUntil { text(lock.get(), R.id.status) == app.getString(R.string.soft_lock_waiting) }
        // Back must not finish the lock screen while it is locked.
        lock.get().onBackPressed()
        assertFalse(lock.get().isFinishing)
        // Leaving the lock screen while locked brings it back.
        lock.pause()
        // Moves the main looper clock ahead 400 ms so any relaunch scheduled on pause runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(SoftLockActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        lock.resume()
        backend.setPolicy(softLock = false)
        // Eight seconds of looper time lets the lock screen poll again. The answer then arrives in
        // the background, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitUntil { lock.get().isFinishing }
        assertFalse(PolicyStore.softLock(app))
        // The unenroll button shows on the main screen once the lock is lifted.
        assertTrue(main.findViewById<View>(R.id.unenrollBtn).isShown)
    }

    /** Heartbeats the backend got, once every request already made has been answered. */
    private fun heartbeats(backend: Backend): Int {
        var answered = false
        // This fetch is queued behind every earlier request, so its answer means they have all
        // been answered.
        ApiClient.fetchPolicy(app) { answered = true }
        waitUntil { answered }
        return backend.records().count { it.getString("type") == "heartbeat" }
    }

    /** Keeps the app's request thread busy until the returned latch is counted down. */
    private fun holdRequests() = CountDownLatch(1).also { held -> ApiClient.fetchPolicy(app) { held.await() } }

    @Test
    fun pausingWhileASyncIsInFlightStopsThePeriodicSync() = Backend().use { backend ->
        enrollDevice()
        // Requests are held first, so the screen's sync is still queued when it is paused; the
        // latch is released only after the pause.
        val held = holdRequests()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.pause()
        held.countDown()
        waitUntil { text(main.get(), R.id.syncLine).endsWith(app.getString(R.string.sync_ok)) }
        // Twenty seconds of looper time would run any periodic sync still scheduled. The count
        // stays at the one heartbeat sent before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(1, heartbeats(backend))
    }

    @Test
    fun pausingWhileAPollIsInFlightStopsTheLockScreenPolling() = Backend(softLock = true).use { backend ->
        enrollDevice()
        DeviceStore.setSoftLock(app, true)
        val held = holdRequests()
        val lock = Robolectric.buildActivity(SoftLockActivity::class.java).setup()
        lock.pause()
        held.countDown()
        waitUntil { text(lock.get(), R.id.status) == app.getString(R.string.soft_lock_waiting) }
        // The same check for the lock screen's polling, over 8 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(1, heartbeats(backend))
    }
}
