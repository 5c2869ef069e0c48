/*
 * Exchanges JSON with the enrollment backend over HTTP on one background thread. enroll registers
 * the device with a normalised code, heartbeat and fetchPolicy send token-authenticated requests
 * and copy the returned policy into PolicyStore and DeviceStore, and reportTamper sends a report
 * with no callback. Every network call goes through request, which catches exceptions and folds
 * each outcome into a Result. Without a token from DeviceStore, heartbeat and fetchPolicy answer
 * 401 "not_enrolled" at once on the caller's thread; all other callbacks run on the executor
 * thread.
 */
package com.beldeza.lab

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    const val BASE_URL = "https://backend.example"

    /** The backend's address: the system property beldeza.backend where set, else BASE_URL. */
    private fun baseUrl(): String = System.getProperty("beldeza.backend") ?: BASE_URL

    /**
     * A single-thread executor runs requests one at a time in submission order, so a heartbeat and
     * a policy fetch never overlap and their store updates apply in sequence.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * ok is false on a transport failure (code 0), a non-2xx status, or a body whose ok field is
     * false. error is the exception message, null when there is no body, or the body's error
     * field, which is an empty string when that field is absent.
     */
    data class Result(
        val ok: Boolean,
        val code: Int,
        val json: JSONObject?,
        val error: String?,
    )

    /**
     * When ANDROID_ID is null, the fallback is built from the hash of the build fingerprint, so
     * devices with the same build get the same fallback.
     */
    fun hardwareId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return androidId ?: "lab-${Build.FINGERPRINT.hashCode()}"
    }

    fun enroll(context: Context, code: String, callback: (Result) -> Unit) {
        io.execute {
            // The code is trimmed, upper-cased in the root locale and stripped to letters and
            // digits, so " ab-12 " is sent as "AB12".
            val body = JSONObject()
                .put("code", code.trim().uppercase(Locale.ROOT).filter { it.isLetterOrDigit() })
                .put("device_id", hardwareId(context))
                .put("model", Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER)
                .put("android_version", Build.VERSION.RELEASE)
            callback(request("POST", "/api/v1/enroll", body, null))
        }
    }

    fun heartbeat(context: Context, callback: (Result) -> Unit) {
        val token = DeviceStore.token(context)
        if (token == null) {
            callback(Result(false, 401, null, "not_enrolled"))
            return
        }
        io.execute {
            val health = OwnerPolicy.healthSnapshot(context)
            val body = JSONObject()
                .put("screen_min", DeviceStore.screenMin(context))
                .put("health", health)
            val r = request("POST", "/api/v1/device/heartbeat", body, token)
            // Local state changes only on a successful response with a body. A missing soft_lock
            // defaults to false and clears the lock, while a blank frp_google or parent_email
            // leaves the stored value as it is.
            if (r.ok && r.json != null) {
                r.json.optJSONObject("policy")?.let { PolicyStore.applyServerPolicy(context, it) }
                DeviceStore.setSoftLock(context, r.json.optBoolean("soft_lock", false))
                r.json.optString("frp_google").takeIf { it.isNotBlank() }?.let { DeviceStore.setFrpGoogle(context, it) }
                r.json.optString("parent_email").takeIf { it.isNotBlank() }?.let { DeviceStore.setParentEmail(context, it) }
                // Runs after the stores are updated, so the owner policy is synced from the newest
                // values.
                OwnerPolicy.sync(context)
            }
            callback(r)
        }
    }

    /**
     * Sends nothing when the device has no token, and the request's Result is discarded.
     */
    fun reportTamper(context: Context, reason: String, detail: String = "") {
        val token = DeviceStore.token(context) ?: return
        io.execute {
            val body = JSONObject().put("reason", reason).put("detail", detail)
            request("POST", "/api/v1/device/tamper", body, token)
        }
    }

    fun fetchPolicy(context: Context, callback: (Result) -> Unit) {
        val token = DeviceStore.token(context)
        if (token == null) {
            callback(Result(false, 401, null, "not_enrolled"))
            return
        }
        io.execute {
            val r = request("GET", "/api/v1/device/policy", null, token)
            if (r.ok && r.json != null) {
                r.json.optJSONObject("policy")?.let { PolicyStore.applyServerPolicy(context, it) }
            }
            callback(r)
        }
    }

    private fun request(method: String, path: String, body: JSONObject?, token: String?): Result {
        return try {
            val url = URL("${baseUrl()}$path")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // A null or blank token sends no Authorization header.
            if (!token.isNullOrBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $token")
            }
            conn.doInput = true
            // A GET never writes a body, even when one is passed.
            if (body != null && method != "GET") {
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val code = conn.responseCode
            // Error statuses are read from errorStream, which can be null; the body then counts as
            // empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() }.orEmpty()
            // A body that is not valid JSON makes JSONObject throw, and the catch then reports
            // code 0 instead of the HTTP status.
            val json = if (text.isNotBlank()) JSONObject(text) else null
            // A 2xx reply counts as ok unless its JSON sets ok to false, so an empty 2xx body is
            // still ok.
            val ok = code in 200..299 && json?.optBoolean("ok", true) != false
            Result(ok, code, json, json?.optString("error"))
        } catch (e: Exception) {
            Result(false, 0, null, e.message)
        }
    }

    /**
     * A missing array gives an empty list; optString turns non-string entries into text.
     */
    fun domainsFromPolicy(policy: JSONObject): List<String> {
        val arr: JSONArray = policy.optJSONArray("blocked_domains") ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }
    }
}
