/*
 * Shows a fixed, scrollable table of what the lab build can enforce. Each feature is tagged
 * guaranteed, best effort or unsupported, with a short reason, and CapabilityAdapter renders the
 * rows in a vertical list. The rows are written in code, so changing the table means editing the
 * list here.
 */
package com.beldeza.lab

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.beldeza.lab.databinding.ActivityCapabilityBinding

class CapabilityActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCapabilityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCapabilityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.capabilities_title)

        // The order of this list is the display order.
        val rows = listOf(
            CapabilityRow("App install block", CapabilityRow.Level.UNSUPPORTED, "Needs OEM/Knox / Device Owner"),
            CapabilityRow("USB/OTG lock", CapabilityRow.Level.UNSUPPORTED, "Not promised on BYOD"),
            CapabilityRow("SIM / eSIM lock", CapabilityRow.Level.UNSUPPORTED, "Not promised on BYOD"),
            CapabilityRow("Usage visibility", CapabilityRow.Level.BEST_EFFORT, "UsageStats + consent"),
            CapabilityRow("DNS / Safe Browser", CapabilityRow.Level.BEST_EFFORT, "VpnService + in-app Safe Browser (lab)"),
            CapabilityRow("Location check-ins", CapabilityRow.Level.BEST_EFFORT, "Runtime permission"),
            CapabilityRow("Family Chat (own app)", CapabilityRow.Level.GUARANTEED, "When Family Chat ships"),
            CapabilityRow("Tamper repair wizard", CapabilityRow.Level.BEST_EFFORT, "Guide parent to re-enable"),
        )
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = CapabilityAdapter(rows)
    }

    /**
     * Returning true marks up-navigation as handled, so finishing the activity goes back to
     * whatever screen opened it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
