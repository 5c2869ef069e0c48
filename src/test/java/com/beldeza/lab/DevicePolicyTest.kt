/*
 * Tests the admin receiver, the boot receiver and OwnerPolicy under Robolectric. StatusBarShadow
 * stands in for the device policy manager's shadow so that calls to setStatusBarDisabled are
 * recorded in a companion field, which reset clears before each test. Each broadcast is followed
 * by idling the main looper so receivers run before the assertions. Started activities and
 * services are popped from the application shadow. The cases cover owner restrictions and hidden
 * packages, a plain app left alone, routing on boot and provisioning by enrollment state, and
 * admin removal reported to Backend.
 */
package com.beldeza.lab

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowToast

/** Records the status bar lock, which Robolectric's device policy manager drops. */
@Implements(DevicePolicyManager::class)
class StatusBarShadow : ShadowDevicePolicyManager() {
    @Implementation
    fun setStatusBarDisabled(admin: ComponentName, disabled: Boolean): Boolean {
        statusBarDisabled = disabled
        return true
    }

    companion object {
        /**
         * Null means the method was never called. Being nullable lets a test tell "never called"
         * apart from false.
         */
        var statusBarDisabled: Boolean? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StatusBarShadow::class])
class DevicePolicyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val admin = ComponentName(app, CgDeviceAdminReceiver::class.java)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val users = app.getSystemService(UserManager::class.java)

    @Before
    fun reset() {
        // The companion field outlives each test instance, so it is cleared before every test.
        StatusBarShadow.statusBarDisabled = null
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Idling the main looper runs the receivers the broadcast queued, so their effects are
        // visible to the next line.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes what it returns, so each call consumes one start and gives null
     * when none is left.
     */
    private fun nextActivity() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun adminEnabledOnADeviceOwnerAppliesTheOwnerPolicy() {
        // The owner is set before the broadcast so the receiver sees a device-owner app.
        shadowOf(dpm).setDeviceOwner(admin)
        broadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        for (r in listOf(UserManager.DISALLOW_FACTORY_RESET, UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_CONFIG_VPN)) {
            assertTrue(r, users.hasUserRestriction(r))
        }
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        assertTrue(dpm.isApplicationHidden(admin, "com.android.packageinstaller"))
        assertTrue(dpm.isApplicationHidden(admin, "com.android.vending"))
        // take(2) checks only the first two lock task packages; further entries are allowed.
        assertEquals(listOf(app.packageName, "com.android.dialer"), dpm.getLockTaskPackages(admin).take(2))
        assertEquals(true, StatusBarShadow.statusBarDisabled) // not enrolled yet: locked
    }

    @Test
    fun aPlainAppChangesNothing() {
        // No owner was set, so OwnerPolicy.sync runs as an ordinary app and must leave every
        // setting unchanged.
        OwnerPolicy.sync(app)
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertFalse(shadowOf(dpm).wasPackageEverHidden("com.android.packageinstaller"))
        assertFalse(dpm.isLockTaskPermitted(app.packageName))
        assertEquals(null, StatusBarShadow.statusBarDisabled)
    }

    @Test
    fun bootOnAnUnenrolledDeviceOpensEnrollmentAndOtherActionsAreIgnored() {
        // The time zone action is sent straight to BootReceiver, so the receiver gets an action it
        // must ignore and starts nothing.
        broadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(app, BootReceiver::class.java))
        assertEquals(null, nextActivity())
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(EnrollActivity::class.java.name, nextActivity())
        // An unenrolled boot starts no service, so the filter is not launched.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun bootOnAnEnrolledLockedDeviceStartsTheFilterAHeartbeatAndTheLockScreen() = Backend().use { backend ->
        enrollDevice()
        DeviceStore.setSoftLock(app, true)
        // The locked-boot action is handled like a normal boot.
        broadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals(DnsFilterVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(SoftLockActivity::class.java.name, nextActivity())
        // The heartbeat is sent in the background, so the test waits for Backend to record it.
        waitUntil { backend.records().any { it.getString("type") == "heartbeat" } }
    }

    @Test
    fun provisioningCompleteOpensEnrollmentOrTheMainScreen() {
        broadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE))
        assertEquals(EnrollActivity::class.java.name, nextActivity())
        assertEquals(app.getString(R.string.owner_provisioned), ShadowToast.getTextOfLatestToast())
        // After an enrollment is stored, the same broadcast routes to the main screen instead.
        DeviceStore.saveEnrollment(app, "token", "dev-1", "Nino")
        broadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE))
        assertEquals(MainActivity::class.java.name, nextActivity())
    }

    @Test
    fun adminDisabledIsReportedAsTamper() = Backend().use { backend ->
        enrollDevice()
        // The broadcast is aimed at the admin receiver's component.
        broadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin))
        waitUntil { backend.records().isNotEmpty() }
        // single() also requires that exactly one report was sent.
        assertEquals("admin_disabled", backend.records().single().getString("reason"))
    }
}
