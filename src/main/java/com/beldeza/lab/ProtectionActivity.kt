/*
 * Lets the user switch a VPN-based DNS filter on or off and lists the blocked domains from
 * PolicyStore. The toggle reads the stored enabled flag. Turning the filter on goes through
 * VpnService.prepare, which may first need the user's consent through the registered launcher, and
 * then starts DnsFilterVpnService in the foreground. Turning it off sends the service a stop
 * action. The flag is written right after each start or stop request, and refreshUi redraws the
 * status and button from that flag, not from the service's real state.
 */
package com.beldeza.lab

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.beldeza.lab.databinding.ActivityProtectionBinding

class ProtectionActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProtectionBinding

    /**
     * Registered as a property initialiser so it exists before the activity reaches STARTED, as
     * the Activity Result API requires. On denial the stored flag stays unchanged and only the
     * labels are redrawn.
     */
    private val vpnPermission: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) startDnsService()
            else {
                Toast.makeText(this, R.string.dns_permission_denied, Toast.LENGTH_LONG).show()
                refreshUi()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProtectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.protection_title)

        // Puts each domain on its own bullet line, so ["a.com","b.com"] becomes "• a.com\n•
        // b.com". The list is read only here, so edits made while the screen is open show only
        // after it is recreated.
        binding.blockList.text = PolicyStore.blockedDomains(this).joinToString("\n") { "• $it" }

        binding.toggleDns.setOnClickListener {
            if (PolicyStore.isDnsFilterEnabled(this)) stopDnsService() else prepareVpn()
        }

        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every return, picking up flag changes made while the screen was in the
        // background.
        refreshUi()
    }

    private fun prepareVpn() {
        // prepare returns null when this app already holds VPN consent, so the service starts at
        // once. Otherwise the system consent screen opens and its result arrives in vpnPermission.
        val intent = VpnService.prepare(this)
        if (intent != null) vpnPermission.launch(intent) else startDnsService()
    }

    private fun startDnsService() {
        val start = Intent(this, DnsFilterVpnService::class.java)
        // On API 26 and later this requires the service to call startForeground soon after
        // starting. The flag below is set without waiting for the service to confirm.
        ContextCompat.startForegroundService(this, start)
        PolicyStore.setDnsFilterEnabled(this, true)
        refreshUi()
        Toast.makeText(this, R.string.dns_started, Toast.LENGTH_SHORT).show()
    }

    private fun stopDnsService() {
        // Delivers ACTION_STOP as a start command to the service instead of calling stopService.
        startService(Intent(this, DnsFilterVpnService::class.java).setAction(DnsFilterVpnService.ACTION_STOP))
        PolicyStore.setDnsFilterEnabled(this, false)
        refreshUi()
        Toast.makeText(this, R.string.dns_stopped, Toast.LENGTH_SHORT).show()
    }

    private fun refreshUi() {
        val on = PolicyStore.isDnsFilterEnabled(this)
        binding.status.text = getString(if (on) R.string.dns_status_on else R.string.dns_status_off)
        binding.toggleDns.text = getString(if (on) R.string.dns_stop else R.string.dns_start)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
