/*
 * After a normal or direct-boot completion, re-syncs owner policy and, for an enrolled device,
 * restarts DNS filtering and sends a heartbeat. It then opens enrollment or the soft-lock screen
 * when one is needed.
 */
package com.beldeza.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED &&
            intent?.action != Intent.ACTION_LOCKED_BOOT_COMPLETED
        ) return
        val app = context.applicationContext
        OwnerPolicy.sync(app)
        if (DeviceStore.isEnrolled(app)) {
            DnsFilterVpnService.ensureRunning(app)
            ApiClient.heartbeat(app) {}
        }
        // Enrollment takes priority over soft lock. FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from a receiver's context.
        if (!DeviceStore.isEnrolled(context) || PolicyStore.softLock(context)) {
            val next = when {
                !DeviceStore.isEnrolled(context) -> EnrollActivity::class.java
                PolicyStore.softLock(context) -> SoftLockActivity::class.java
                else -> return
            }
            context.startActivity(
                Intent(context, next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }
    }
}
