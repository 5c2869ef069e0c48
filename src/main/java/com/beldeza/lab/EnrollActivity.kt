/*
 * Enrollment screen. It shows the owner status and whether a parent number is set, checks the
 * typed code locally, and sends it with ApiClient.enroll. On a good answer it stores the returned
 * fields, applies OwnerPolicy, leaves lock task and replaces its task with MainActivity. The
 * answer is posted to the main Handler before any view is touched or any of these steps run. The
 * emergency buttons work the same way before and after a code is sent.
 */
package com.beldeza.lab

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.beldeza.lab.databinding.ActivityEnrollBinding

class EnrollActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEnrollBinding
    /**
     * Brings the ApiClient.enroll callback onto the UI thread; every view change and the switch to
     * MainActivity happen through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnrollBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ownerStatus.text = OwnerPolicy.statusLine(this)
        val sos = DeviceStore.parentSosNumber(this)
        binding.parentHint.text =
            if (sos.isNotEmpty()) getString(R.string.parent_call_ready, sos) else getString(R.string.parent_call_missing)

        binding.enrollBtn.setOnClickListener { enroll(binding.codeInput.text?.toString().orEmpty()) }
        binding.call112.setOnClickListener { EmergencyCalls.call112(this) }
        binding.callParent.setOnClickListener { EmergencyCalls.callParent(this) }

        // A device-owner device stays in lock task until it is enrolled.
        if (!DeviceStore.isEnrolled(this)) OwnerPolicy.startLockTaskIfOwner(this)
    }

    private fun enroll(code: String) {
        // ApiClient sends only the letters and digits of the code.
        if (code.none { it.isLetterOrDigit() }) {
            // A code with no letter or digit, such as "" or " - - ", would be empty once ApiClient
            // strips it, so it is rejected here and no request is made.
            binding.status.text = getString(R.string.enroll_code_invalid)
            return
        }
        binding.status.text = getString(R.string.enroll_working)
        ApiClient.enroll(this, code) { r ->
            main.post {
                val json = r.json
                // A failed request and a body that gave no JSON are treated alike: the server's
                // error text is shown, or "?" if there is none, nothing is stored and the screen
                // stays open for another try.
                if (!r.ok || json == null) {
                    binding.status.text = getString(R.string.enroll_failed, r.error ?: "?")
                    return@post
                }
                // optString yields an empty string for any key the answer lacks, so a partial
                // answer is still saved rather than throwing.
                DeviceStore.saveEnrollment(
                    this,
                    json.optString("token"),
                    json.optString("device_id"),
                    json.optString("child_name"),
                    json.optString("parent_email"),
                    json.optString("frp_google"),
                )
                // The enrollment is saved before sync runs, so the policy is applied to a device
                // that already counts as enrolled; lock task is left only afterwards.
                OwnerPolicy.sync(this)
                OwnerPolicy.stopLockTaskQuietly(this)
                Toast.makeText(this, R.string.enroll_ok, Toast.LENGTH_SHORT).show()
                // NEW_TASK with CLEAR_TASK discards this screen and anything beneath it, so back
                // from MainActivity cannot return to enrollment; finish ends this instance as
                // well.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            }
        }
    }
}
