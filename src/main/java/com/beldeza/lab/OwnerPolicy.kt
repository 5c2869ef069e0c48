/*
 * Applies device-policy settings through DevicePolicyManager when the app is device owner or an
 * active admin, and reports the resulting state. sync is the main entry point. It checks for
 * either role, then runs base restrictions, developer-path settings, installer hiding, factory
 * reset protection and the preferred home. It then derives one locked flag from enrollment and
 * soft lock and passes it to the lock task and status bar steps. Every step called from sync
 * checks device owner again, so an active admin that is not owner passes sync's gate but changes
 * nothing. Most policy calls are caught one by one, so a single failure is logged and the later
 * calls still run.
 */
package com.beldeza.lab

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import org.json.JSONObject

/**
 * Applies Device Owner (or device admin) restrictions after provisioning.
 */
object OwnerPolicy {

    private const val TAG = "OwnerPolicy"

    /**
     * Every DevicePolicyManager call here identifies the app by this receiver component.
     */
    fun adminComponent(ctx: Context): ComponentName =
        ComponentName(ctx, CgDeviceAdminReceiver::class.java)

    fun dpm(ctx: Context): DevicePolicyManager =
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * Any exception from the lookup is reported as not owner, so callers treat a failed query the
     * same as having no owner rights.
     */
    fun isDeviceOwner(ctx: Context): Boolean = try {
        dpm(ctx).isDeviceOwnerApp(ctx.packageName)
    } catch (_: Exception) {
        false
    }

    /**
     * As with the owner check, an exception counts as inactive rather than propagating.
     */
    fun isAdminActive(ctx: Context): Boolean = try {
        dpm(ctx).isAdminActive(adminComponent(ctx))
    } catch (_: Exception) {
        false
    }

    /**
     * Step order matters: the preferred home and lock task allowlist are set before the locked
     * flag is applied to the status bar, and the always-on VPN is only set once the device is
     * enrolled.
     */
    fun sync(ctx: Context) {
        if (!isDeviceOwner(ctx) && !isAdminActive(ctx)) {
            Log.i(TAG, "not device owner/admin — skip DPM policies")
            return
        }
        try {
            applyBaseRestrictions(ctx)
            hardenDeveloperPaths(ctx)
            hideInstallerPackages(ctx)
            applyFactoryResetProtection(ctx)
            setPreferredHome(ctx)
            // Locked is true when the device is not enrolled or soft lock is on; for example,
            // enrolled with soft lock off gives false, and not enrolled gives true whatever the
            // soft lock says.
            val locked = !DeviceStore.isEnrolled(ctx) || PolicyStore.softLock(ctx)
            applyKioskPackages(ctx, locked)
            applyStatusBarLock(ctx, locked)
            if (DeviceStore.isEnrolled(ctx)) {
                applyAlwaysOnVpn(ctx)
            }
            Log.i(
                TAG,
                "policies synced owner=${isDeviceOwner(ctx)} enrolled=${DeviceStore.isEnrolled(ctx)} locked=$locked" +
                    DeviceStore.frpAccounts(ctx).size
            )
        } catch (e: Exception) {
            // An uncaught exception from any step lands here and skips every step after it, so one
            // escaped error leaves later policies unapplied for this run.
            Log.e(TAG, "sync failed", e)
        }
    }

    private fun applyBaseRestrictions(ctx: Context) {
        val dpm = dpm(ctx)
        val admin = adminComponent(ctx)

        // The manager and component are fetched before this check, but no policy is touched unless
        // the app is device owner.
        if (!isDeviceOwner(ctx)) return

        // Unlike the calls below, this one has no catch of its own, so a failure ends the whole
        // sync run.
        dpm.setUninstallBlocked(admin, ctx.packageName, true)
        try {
            dpm.setShortSupportMessage(admin, ctx.getText(R.string.owner_support_short))
            dpm.setLongSupportMessage(admin, ctx.getText(R.string.owner_support_long))
        } catch (e: Exception) {
            Log.w(TAG, "support message: ${e.message}")
        }

        try {
            dpm.setBackupServiceEnabled(admin, false)
        } catch (e: Exception) {
            Log.w(TAG, "backup off: ${e.message}")
        }

        // Block screenshots on managed device
        try {
            dpm.setScreenCaptureDisabled(admin, true)
        } catch (e: Exception) {
            Log.w(TAG, "screenshot: ${e.message}")
        }

        // Debuggable builds keep debugging features allowed so development tooling still works on
        // a managed device.
        val debuggable = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        // Restrictions introduced in later platform levels are only added when the running SDK is
        // at least P, Q or R, so older devices never receive keys they do not know.
        val restrictions = buildList {
            add(UserManager.DISALLOW_FACTORY_RESET)
            add(UserManager.DISALLOW_SAFE_BOOT)
            if (!debuggable) add(UserManager.DISALLOW_DEBUGGING_FEATURES)
            add(UserManager.DISALLOW_UNINSTALL_APPS)
            add(UserManager.DISALLOW_APPS_CONTROL)
            add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
            add(UserManager.DISALLOW_ADD_USER)
            add(UserManager.DISALLOW_REMOVE_USER)
            add(UserManager.DISALLOW_CONFIG_CREDENTIALS)
            add(UserManager.DISALLOW_MODIFY_ACCOUNTS)
            add(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)
            add(UserManager.DISALLOW_USB_FILE_TRANSFER)
            add(UserManager.DISALLOW_CONFIG_TETHERING)
            add(UserManager.DISALLOW_CONFIG_VPN)
            add(UserManager.DISALLOW_NETWORK_RESET)
            add(UserManager.DISALLOW_OUTGOING_BEAM)
            add(UserManager.DISALLOW_ADD_MANAGED_PROFILE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                add(UserManager.DISALLOW_AIRPLANE_MODE)
                add(UserManager.DISALLOW_USER_SWITCH)
                add(UserManager.DISALLOW_CONFIG_DATE_TIME)
                add(UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
                add(UserManager.DISALLOW_CONTENT_CAPTURE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
            }
        }

        // Each restriction is added on its own, so one rejected key is logged and the rest are
        // still applied.
        for (r in restrictions) {
            try {
                dpm.addUserRestriction(admin, r)
            } catch (e: Exception) {
                Log.w(TAG, "restriction $r: ${e.message}")
            }
        }

        try {
            // The keyguard stays enabled, but unredacted notifications and trust agents are
            // disabled on it; any failure here is silently ignored.
            dpm.setKeyguardDisabled(admin, false)
            dpm.setKeyguardDisabledFeatures(
                admin,
                DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS or
                    DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Close common USB / wireless developer paths.
     * ADB settings are left alone for debug lab builds so ADB keeps working during development.
     */
    private fun hardenDeveloperPaths(ctx: Context) {
        // Writes global and secure settings that turn off USB and wireless debugging paths and
        // installs from non-market sources.
        if (!isDeviceOwner(ctx)) return
        val dpm = dpm(ctx)
        val admin = adminComponent(ctx)
        val debuggable = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!debuggable) {
            // The wireless ADB key is passed as a literal string instead of a Settings constant.
            val globalOff = listOf(
                Settings.Global.ADB_ENABLED,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                "adb_wifi_enabled"
            )
            // Each key is set to "0" separately, so a rejected key does not stop the others.
            for (key in globalOff) {
                try {
                    dpm.setGlobalSetting(admin, key, "0")
                } catch (e: Exception) {
                    Log.w(TAG, "global $key: ${e.message}")
                }
            }
        } else {
            Log.i(TAG, "debug build — keep ADB for lab")
        }
        // This secure setting is written in both debuggable and release builds.
        try {
            dpm.setSecureSetting(
                admin,
                Settings.Secure.INSTALL_NON_MARKET_APPS,
                "0"
            )
        } catch (e: Exception) {
            Log.w(TAG, "install_non_market: ${e.message}")
        }
    }

    /**
     * Factory Reset Protection: only the stored FRP accounts can unlock the device after a reset.
     */
    private fun applyFactoryResetProtection(ctx: Context) {
        if (!isDeviceOwner(ctx)) return
        // FactoryResetProtectionPolicy needs API level R, so older devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val accounts = DeviceStore.frpAccounts(ctx)
        // With no stored accounts the method returns without changing any existing protection
        // policy, and only logs a warning.
        if (accounts.isEmpty()) {
            Log.w(TAG, "FRP missing — set parent FRP Google in portal settings")
            return
        }
        try {
            val policy = FactoryResetProtectionPolicy.Builder()
                .setFactoryResetProtectionAccounts(accounts)
                .setFactoryResetProtectionEnabled(true)
                .build()
            dpm(ctx).setFactoryResetProtectionPolicy(adminComponent(ctx), policy)
            Log.i(TAG, "FRP enabled for ${accounts.size} account(s)")
        } catch (e: Exception) {
            Log.w(TAG, "FRP policy: ${e.message}")
        }
    }

    /**
     * Always-on VPN locked to this app, with lockdown enabled.
     */
    private fun applyAlwaysOnVpn(ctx: Context) {
        if (!isDeviceOwner(ctx)) return
        try {
            // The filtering service is started before it is named as the always-on VPN package
            // with lockdown set to true.
            DnsFilterVpnService.ensureRunning(ctx)
            dpm(ctx).setAlwaysOnVpnPackage(adminComponent(ctx), ctx.packageName, true)
            Log.i(TAG, "always-on VPN lockdown set")
        } catch (e: Exception) {
            Log.w(TAG, "always-on VPN: ${e.message}")
            // If setting the always-on package fails, another attempt is made to start the
            // service, and a second failure is only logged.
            try {
                DnsFilterVpnService.ensureRunning(ctx)
            } catch (e2: Exception) {
                Log.w(TAG, "vpn start: ${e2.message}")
            }
        }
    }

    /**
     * Hide installers so a child cannot sideload after device-owner lock.
     */
    private fun hideInstallerPackages(ctx: Context) {
        if (!isDeviceOwner(ctx)) return
        val dpm = dpm(ctx)
        val admin = adminComponent(ctx)
        val pkgs = listOf(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.android.vending"
        )
        for (p in pkgs) {
            try {
                // The Play Store is left visible in debuggable builds; the other installers are
                // hidden in both build types.
                if (p == "com.android.vending" && (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    continue
                }
                // A failure such as a package that is not present is logged per package and the
                // loop continues.
                dpm.setApplicationHidden(admin, p, true)
            } catch (e: Exception) {
                Log.w(TAG, "hide $p: ${e.message}")
            }
        }
    }

    /** Diagnostic JSON for health checks. */
    fun healthSnapshot(ctx: Context): JSONObject {
        val owner = isDeviceOwner(ctx)
        val admin = isAdminActive(ctx)
        // The VPN only counts as always-on when the app is owner and the configured package is
        // this app; any error reads as false.
        val vpnAlwaysOn = try {
            if (owner) {
                dpm(ctx).getAlwaysOnVpnPackage(adminComponent(ctx)) == ctx.packageName
            } else false
        } catch (_: Exception) {
            false
        }
        return JSONObject()
            .put("owner", owner)
            .put("admin", admin)
            .put("vpn_always_on", vpnAlwaysOn)
            .put("frp_accounts", DeviceStore.frpAccounts(ctx).size)
            .put("enrolled", DeviceStore.isEnrolled(ctx))
    }

    private fun applyStatusBarLock(ctx: Context, locked: Boolean) {
        if (!isDeviceOwner(ctx)) return
        try {
            // Passing the locked flag both disables the status bar when locked and enables it
            // again once unlocked.
            dpm(ctx).setStatusBarDisabled(adminComponent(ctx), locked)
        } catch (e: Exception) {
            Log.w(TAG, "status bar: ${e.message}")
        }
    }

    private fun dialerPackages(): Array<String> = arrayOf(
        "com.android.dialer",
        "com.google.android.dialer",
        "com.samsung.android.dialer",
        "com.android.server.telecom",
        "com.android.phone",
        "com.android.incallui"
    )

    /** Allows this app and the dialer packages in lock task mode and sets the lock task features. */
    fun applyKioskPackages(ctx: Context, activationOnly: Boolean) {
        if (!isDeviceOwner(ctx)) return
        val dpm = dpm(ctx)
        val admin = adminComponent(ctx)
        // A linked set keeps this app first and drops any duplicate between it and the dialer
        // list.
        val pkgs = linkedSetOf<String>()
        pkgs.add(ctx.packageName)
        pkgs.addAll(dialerPackages())
        try {
            dpm.setLockTaskPackages(admin, pkgs.toTypedArray())
        } catch (e: Exception) {
            Log.w(TAG, "setLockTaskPackages: ${e.message}")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Only the keyguard feature is enabled for lock task mode; passing this single
                // flag leaves every other lock task feature off.
                dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD)
            } catch (e: Exception) {
                Log.w(TAG, "setLockTaskFeatures: ${e.message}")
            }
        }
    }

    /** Set BeldeZa as preferred home so Home returns to the app. */
    fun setPreferredHome(ctx: Context) {
        if (!isDeviceOwner(ctx)) return
        val dpm = dpm(ctx)
        val admin = adminComponent(ctx)
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // The home choice follows the same rule as the locked flag in sync: not enrolled opens
        // enrollment, enrolled with soft lock opens the soft-lock screen, otherwise the main
        // screen.
        val home = when {
            !DeviceStore.isEnrolled(ctx) -> ComponentName(ctx, EnrollActivity::class.java)
            PolicyStore.softLock(ctx) -> ComponentName(ctx, SoftLockActivity::class.java)
            else -> ComponentName(ctx, MainActivity::class.java)
        }
        try {
            // Existing preferred activities for this package are cleared first, so the previous
            // home choice does not stay alongside the new one.
            dpm.clearPackagePersistentPreferredActivities(admin, ctx.packageName)
            dpm.addPersistentPreferredActivity(admin, filter, home)
        } catch (e: Exception) {
            Log.w(TAG, "preferred home: ${e.message}")
        }
    }

    fun startLockTaskIfOwner(activity: Activity) {
        if (!isDeviceOwner(activity)) return
        try {
            // The allowlist is refreshed just before entering lock task mode, so this app is on
            // the lock task list when startLockTask runs.
            applyKioskPackages(activity, !DeviceStore.isEnrolled(activity) || PolicyStore.softLock(activity))
            activity.startLockTask()
        } catch (e: Exception) {
            Log.w(TAG, "startLockTask: ${e.message}")
        }
    }

    fun stopLockTaskQuietly(activity: Activity) {
        try {
            // Errors, for example when lock task mode is not active, are swallowed.
            activity.stopLockTask()
        } catch (_: Exception) {
        }
    }

    /**
     * Owner is checked first, so an app that is both owner and active admin shows the owner
     * string.
     */
    fun statusLine(ctx: Context): String = when {
        isDeviceOwner(ctx) -> ctx.getString(R.string.owner_status_owner)
        isAdminActive(ctx) -> ctx.getString(R.string.owner_status_admin)
        else -> ctx.getString(R.string.owner_status_app)
    }
}
