/*
 * Caches the DNS blocklist, soft-lock flag, bedtime and screen limit in a private
 * SharedPreferences file, filled by applyServerPolicy and read back with fixed defaults. Host
 * checks lower-case the name, strip trailing dots and match a blocked domain exactly or as a
 * parent domain. Soft lock is true when either this file's flag or DeviceStore's flag is set, and
 * applyServerPolicy writes both.
 */
package com.beldeza.lab

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

/**
 * On-device policy cache for DNS filter and soft-lock.
 */
object PolicyStore {

    private const val PREFS = "beldeza_lab_policy"
    private const val KEY_DOMAINS = "blocked_domains_json"
    private const val KEY_SOFT = "soft_lock"
    private const val KEY_DNS_ON = "dns_filter_on"
    private const val KEY_BEDTIME = "bedtime"
    private const val KEY_SCREEN = "screen_limit_min"

    /**
     * Used whenever no list is stored, the stored list cannot be parsed, or every stored entry is
     * blank.
     */
    private val defaultDomains = setOf(
        "example-blocked.test",
        "malware.example",
        "adult-demo.example",
        "bet-demo.example"
    )

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isDnsFilterEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DNS_ON, false)

    fun setDnsFilterEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DNS_ON, enabled).apply()
    }

    fun blockedDomains(context: Context): Set<String> {
        // No stored string returns the defaults at once; otherwise each JSON entry is trimmed and
        // lower-cased and blanks are dropped, so ["", " "] also falls back to the defaults.
        val raw = prefs(context).getString(KEY_DOMAINS, null) ?: return defaultDomains
        return try {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    val d = arr.optString(i).trim().lowercase()
                    if (d.isNotEmpty()) add(d)
                }
            }.ifEmpty { defaultDomains }
        } catch (_: Exception) {
            defaultDomains
        }
    }

    /**
     * Either source set to true locks the device, so clearing only one of them is not enough to
     * unlock.
     */
    fun softLock(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SOFT, false) || DeviceStore.softLock(context)

    fun bedtime(context: Context): String =
        prefs(context).getString(KEY_BEDTIME, "21:00") ?: "21:00"

    fun screenLimitMin(context: Context): Int =
        prefs(context).getInt(KEY_SCREEN, 120)

    fun applyServerPolicy(context: Context, policy: JSONObject) {
        val domains = ApiClient.domainsFromPolicy(policy)
        val arr = JSONArray()
        domains.forEach { arr.put(it) }
        // The edit is written asynchronously with apply, and the same soft-lock value is then
        // copied into DeviceStore.
        prefs(context).edit()
            .putString(KEY_DOMAINS, arr.toString())
            .putBoolean(KEY_SOFT, policy.optBoolean("soft_lock", false))
            .putString(KEY_BEDTIME, policy.optString("bedtime", "21:00"))
            .putInt(KEY_SCREEN, policy.optInt("screen_limit_min", 120))
            .apply()
        DeviceStore.setSoftLock(context, policy.optBoolean("soft_lock", false))
    }

    fun isDomainBlocked(context: Context, host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        val h = host.lowercase().trimEnd('.')
        // For example, "Ads.Malware.Example." becomes "ads.malware.example" and matches
        // "malware.example" by suffix, while "notmalware.example" does not match because a dot is
        // required before the blocked name.
        return blockedDomains(context).any { blocked -> h == blocked || h.endsWith(".$blocked") }
    }

    /**
     * This overload takes no context, so it checks only the built-in defaults and ignores any
     * stored server list.
     */
    fun isDomainBlocked(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        val h = host.lowercase().trimEnd('.')
        return defaultDomains.any { blocked ->
            h == blocked || h.endsWith(".$blocked")
        }
    }

    fun hostFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return try {
            // java.net.URI is tried first and android.net.Uri only when it yields no host; a
            // string that URI rejects throws and gives null.
            URI(url).host ?: Uri.parse(url).host
        } catch (_: Exception) {
            null
        }
    }

    fun reasonForHost(host: String): String =
        "Blocked by BeldeZa policy ($host)"
}
