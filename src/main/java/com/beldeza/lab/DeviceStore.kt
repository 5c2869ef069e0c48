/*
 * Keeps pairing and policy settings in two private SharedPreferences files: the parent SOS number
 * in one, and everything else in the other. Every write uses apply(), which updates memory at once
 * and writes to disk in the background. E-mails are trimmed and lowercased both when stored and
 * when read, and SOS numbers go through EmergencyCalls.normalizePhone on both paths. Being
 * enrolled means nothing more than holding a non-blank token.
 */
package com.beldeza.lab

import android.content.Context

/** Enrollment, soft-lock and SOS settings (SharedPreferences). */
object DeviceStore {
    private const val PREFS = "beldeza_device"
    private const val KEY_TOKEN = "device_token"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_CHILD = "child_name"
    private const val KEY_SOFT = "soft_lock"
    private const val KEY_SCREEN = "screen_min"
    private const val KEY_PARENT_SOS = "parent_sos"
    private const val KEY_PARENT_EMAIL = "parent_email"
    private const val KEY_FRP_EXTRA = "frp_accounts"
    private const val PREFS_LOCK = "beldeza_lock_cfg"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun lockPrefs(ctx: Context) = ctx.getSharedPreferences(PREFS_LOCK, Context.MODE_PRIVATE)

    /**
     * A blank token counts as not enrolled, so this turns false again after clear().
     */
    fun isEnrolled(ctx: Context): Boolean = !token(ctx).isNullOrBlank()
    fun token(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)
    fun deviceId(ctx: Context): String? = prefs(ctx).getString(KEY_DEVICE_ID, null)
    fun childName(ctx: Context): String? = prefs(ctx).getString(KEY_CHILD, null)
    fun softLock(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SOFT, false)
    fun setSoftLock(ctx: Context, value: Boolean) = prefs(ctx).edit().putBoolean(KEY_SOFT, value).apply()
    /**
     * Returns 0 when no value was ever stored.
     */
    fun screenMin(ctx: Context): Int = prefs(ctx).getInt(KEY_SCREEN, 0)

    fun parentSosNumber(ctx: Context): String =
        EmergencyCalls.normalizePhone(lockPrefs(ctx).getString(KEY_PARENT_SOS, null))

    fun setParentSosNumber(ctx: Context, number: String) =
        lockPrefs(ctx).edit().putString(KEY_PARENT_SOS, EmergencyCalls.normalizePhone(number)).apply()

    /**
     * Returns an empty string when unset, which frpAccounts then skips because it has no "@".
     */
    fun parentEmail(ctx: Context): String =
        prefs(ctx).getString(KEY_PARENT_EMAIL, null)?.trim()?.lowercase().orEmpty()

    fun setParentEmail(ctx: Context, email: String) =
        prefs(ctx).edit().putString(KEY_PARENT_EMAIL, email.trim().lowercase()).apply()

    /**
     * A null e-mail is stored as an empty string, so frpAccounts gets no entries from it.
     */
    fun setFrpGoogle(ctx: Context, email: String?) =
        prefs(ctx).edit().putString(KEY_FRP_EXTRA, email?.trim()?.lowercase().orEmpty()).apply()

    /** Stored FRP accounts plus the parent e-mail, lowercased and de-duplicated. */
    fun frpAccounts(ctx: Context): List<String> {
        // The linked set drops duplicates but keeps first-seen order, so the parent e-mail comes
        // last unless it already appears in the stored list.
        val out = linkedSetOf<String>()
        val raw = prefs(ctx).getString(KEY_FRP_EXTRA, null).orEmpty()
        raw.split(',', ';', ' ')
            .map { it.trim().lowercase() }
            .filter { it.contains("@") }
            .forEach { out.add(it) }
        parentEmail(ctx).takeIf { it.contains("@") }?.let { out.add(it) }
        return out.toList()
    }

    /** Persist pairing; blank [parentEmail] and [frpGoogle] leave the stored values untouched. */
    fun saveEnrollment(
        ctx: Context,
        token: String,
        deviceId: String,
        child: String,
        parentEmail: String? = null,
        frpGoogle: String? = null,
    ) {
        val ed = prefs(ctx).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_CHILD, child)
        if (!parentEmail.isNullOrBlank()) ed.putString(KEY_PARENT_EMAIL, parentEmail.trim().lowercase())
        if (!frpGoogle.isNullOrBlank()) ed.putString(KEY_FRP_EXTRA, frpGoogle.trim().lowercase())
        ed.apply()
    }

    /**
     * Only the main file is wiped; the SOS number in the lock file survives.
     */
    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()
}
