/*
 * Shows this device's enrollment and policy state, and keeps it current with a heartbeat every 20
 * seconds while the screen is resumed. Both onCreate and onResume send an unenrolled device to
 * EnrollActivity in a fresh task. Every heartbeat result is posted to the main Handler before
 * views are touched, then refreshEnrollmentUi rereads DeviceStore, PolicyStore and OwnerPolicy.
 * Whenever a soft lock is set, SoftLockActivity opens. onPause removes any queued tick, which ends
 * polling.
 */
package com.beldeza.lab

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.beldeza.lab.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * This one Handler serves both the tick loop and the manual sync, but removeCallbacks is only
     * ever given syncTick.
     */
    private val main = Handler(Looper.getMainLooper())

    // Periodic heartbeat; reschedules itself after each response while the screen is resumed.
    private val syncTick = object : Runnable {
        override fun run() {
            // An unenrolled device returns here without rescheduling, so the loop stays stopped
            // until the next onResume posts it.
            if (!DeviceStore.isEnrolled(this@MainActivity)) return
            ApiClient.heartbeat(this@MainActivity) {
                main.post {
                    refreshEnrollmentUi()
                    if (PolicyStore.softLock(this@MainActivity)) {
                        startActivity(Intent(this@MainActivity, SoftLockActivity::class.java))
                    }
                    // Added below the policy and owner lines that refreshEnrollmentUi just wrote.
                    if (!it.ok) binding.syncLine.append("\n" + getString(R.string.sync_fail, it.error ?: "?"))
                    else binding.syncLine.append("\n" + getString(R.string.sync_ok))
                    // This drops any tick queued in the meantime, for example by onResume, so only
                    // one chain runs. The next tick is scheduled only after a response, so a slow
                    // request stretches the interval past 20 seconds.
                    main.removeCallbacks(this)
                    // Because of the RESUMED check, a response that arrives after onPause
                    // refreshes the UI but does not restart polling.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) main.postDelayed(this, 20_000)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before inflation, so an unenrolled launch never builds this layout.
        // CLEAR_TASK empties the task, so Back cannot return here.
        if (!DeviceStore.isEnrolled(this)) {
            startActivity(
                Intent(this, EnrollActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.deviceLine.text = getString(
            R.string.device_line,
            Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
        )

        binding.openCapabilities.setOnClickListener {
            startActivity(Intent(this, CapabilityActivity::class.java))
        }
        binding.openSafeBrowser.setOnClickListener {
            startActivity(Intent(this, SafeBrowserActivity::class.java))
        }
        binding.openProtection.setOnClickListener {
            startActivity(Intent(this, ProtectionActivity::class.java))
        }
        binding.enrollOrSync.setOnClickListener {
            if (!DeviceStore.isEnrolled(this)) {
                startActivity(Intent(this, EnrollActivity::class.java))
            } else {
                // This placeholder is overwritten by refreshEnrollmentUi when the heartbeat
                // returns. Unlike syncTick, this one-off request schedules no further ticks.
                binding.syncLine.text = getString(R.string.sync_working)
                ApiClient.heartbeat(this) {
                    main.post {
                        refreshEnrollmentUi()
                        Toast.makeText(
                            this,
                            if (it.ok) R.string.sync_ok else R.string.sync_fail_short,
                            Toast.LENGTH_SHORT,
                        ).show()
                        if (PolicyStore.softLock(this)) {
                            startActivity(Intent(this, SoftLockActivity::class.java))
                        }
                    }
                }
            }
        }
        binding.unenrollBtn.setOnClickListener {
            DeviceStore.clear(this)
            OwnerPolicy.sync(this)
            Toast.makeText(this, R.string.unenrolled, Toast.LENGTH_SHORT).show()
            startActivity(
                Intent(this, EnrollActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The check is repeated because enrollment can be cleared while this screen is in the
        // background, and onCreate does not run again on return.
        if (!DeviceStore.isEnrolled(this)) {
            startActivity(
                Intent(this, EnrollActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
            return
        }
        OwnerPolicy.sync(this)
        refreshEnrollmentUi()
        // Removing before posting gives one immediate heartbeat and keeps repeated pause and
        // resume cycles from stacking chains.
        main.removeCallbacks(syncTick)
        main.post(syncTick)
        if (PolicyStore.softLock(this)) {
            startActivity(Intent(this, SoftLockActivity::class.java))
        }
    }

    override fun onPause() {
        super.onPause()
        main.removeCallbacks(syncTick)
    }

    /**
     * Rebuilds the status lines from stored state, and syncLine is replaced outright, so syncTick
     * appends its result afterwards. For example, 3 blocked domains with soft lock off fill
     * policy_line with 3, "off" and the bedtime, followed by OwnerPolicy's line. A missing child
     * name or device id shows as "—".
     */
    private fun refreshEnrollmentUi() {
        val enrolled = DeviceStore.isEnrolled(this)
        if (enrolled) {
            binding.trackLine.text = getString(
                R.string.enrolled_line,
                DeviceStore.childName(this) ?: "—",
                DeviceStore.deviceId(this) ?: "—",
            )
            binding.enrollOrSync.text = getString(R.string.sync_now)
            binding.unenrollBtn.visibility = View.VISIBLE
            binding.syncLine.text = getString(
                R.string.policy_line,
                PolicyStore.blockedDomains(this).size,
                if (PolicyStore.softLock(this)) "ON" else "off",
                PolicyStore.bedtime(this),
            ) + "\n" + OwnerPolicy.statusLine(this)
        } else {
            binding.trackLine.text = getString(R.string.track_byod)
            binding.enrollOrSync.text = getString(R.string.enroll_open)
            binding.unenrollBtn.visibility = View.GONE
            binding.syncLine.text = getString(R.string.not_enrolled)
        }
    }
}
