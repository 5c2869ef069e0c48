/*
 * Shows a full-screen lock that stays up while PolicyStore's soft-lock flag is set. On create and
 * on each resume it applies immersive mode and asks OwnerPolicy to start lock task. While the
 * screen is resumed, the poll runnable sends heartbeats and closes the screen once the flag
 * clears. A pause for any other reason than the two call buttons schedules the activity to come
 * back to the front after 400 ms. leavingForCall links the call buttons, onResume and onPause so a
 * call can leave the screen.
 */
package com.beldeza.lab

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.beldeza.lab.databinding.ActivitySoftLockBinding

class SoftLockActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySoftLockBinding
    /**
     * Main-looper handler that runs both the poll chain and the delayed relaunch. Removing poll
     * from it ends the chain.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by the call buttons just before dialling and read in onPause to skip the relaunch. It is
     * cleared on the next resume.
     */
    private var leavingForCall = false

    /**
     * Polls every 8000 ms while resumed, handling the result on the main thread. It reschedules
     * even when the heartbeat fails, and stops once soft lock is off, leaving lock task and closing.
     */
    private val poll = object : Runnable {
        override fun run() {
            val ctx = this@SoftLockActivity
            ApiClient.heartbeat(this@SoftLockActivity) { result ->
                main.post {
                // Checked after every heartbeat, whatever its result. When the flag is off,
                // policies are synced again and lock task is ended before the screen closes.
                if (!PolicyStore.softLock(ctx)) {
                    OwnerPolicy.sync(ctx)
                    OwnerPolicy.stopLockTaskQuietly(ctx)
                    finish()
                    return@post
                }
                if (result.ok) {
                    binding.status.text = ctx.getString(R.string.soft_lock_waiting)
                }
                // Removing before reposting keeps at most one pending poll. The RESUMED check
                // stops the chain when the heartbeat answers after onPause.
                main.removeCallbacks(this)
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) main.postDelayed(this, 8000)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivationLock.applyImmersive(this)
        // Keeps the display on for as long as the lock screen shows.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivitySoftLockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        OwnerPolicy.sync(this)
        OwnerPolicy.startLockTaskIfOwner(this)

        binding.call112.setOnClickListener {
            leavingForCall = true
            EmergencyCalls.call112(this)
        }
        binding.callParent.setOnClickListener {
            leavingForCall = true
            EmergencyCalls.callParent(this)
        }
    }

    override fun onResume() {
        super.onResume()
        ActivationLock.applyImmersive(this)
        // Resetting here means that after a call, the next pause re-arms the relaunch.
        leavingForCall = false
        if (!PolicyStore.softLock(this)) {
            finish()
            return
        }
        // Remove then post so repeated resumes never stack poll chains. The first heartbeat runs
        // immediately.
        main.removeCallbacks(poll)
        main.post(poll)
        OwnerPolicy.startLockTaskIfOwner(this)
    }

    override fun onPause() {
        super.onPause()
        main.removeCallbacks(poll)
        // Waits 400 ms and checks the state again when the delay ends, so a finish or unlock
        // during that gap cancels the relaunch. REORDER_TO_FRONT and SINGLE_TOP bring the existing
        // instance forward instead of stacking a new one.
        if (PolicyStore.softLock(this) && !leavingForCall) {
            main.postDelayed({
                if (!isFinishing && PolicyStore.softLock(this)) {
                    startActivity(
                        Intent(this, SoftLockActivity::class.java)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
                            ),
                    )
                }
            }, 400)
        }
    }

    // Back is ignored on the lock screen.
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
    }
}
