/*
 * Handles device-admin lifecycle callbacks. Enabling and provisioning completion both call
 * OwnerPolicy.sync with the application context, and disabling reports a tamper event through
 * ApiClient. After provisioning completes, the receiver also shows a toast, then opens
 * MainActivity when DeviceStore holds a non-blank token, or EnrollActivity otherwise.
 */
package com.beldeza.lab

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class CgDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.i(TAG, "device admin enabled")
        OwnerPolicy.sync(context.applicationContext)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Log.i(TAG, "device admin disabled")
        ApiClient.reportTamper(context.applicationContext, "admin_disabled", "Device admin მოხსნილია")
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        super.onProfileProvisioningComplete(context, intent)
        Log.i(TAG, "profile provisioning complete")
        OwnerPolicy.sync(context.applicationContext)
        Toast.makeText(context, R.string.owner_provisioned, Toast.LENGTH_LONG).show()
        val next = if (DeviceStore.isEnrolled(context)) {
            Intent(context, MainActivity::class.java)
        } else {
            Intent(context, EnrollActivity::class.java)
        }
        // A receiver's context has no task of its own, so NEW_TASK is needed to start an activity.
        // CLEAR_TASK drops any activities already in that task, leaving the chosen screen alone.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(next)
    }

    companion object {
        private const val TAG = "CgDeviceAdmin"
    }
}
