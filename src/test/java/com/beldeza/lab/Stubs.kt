package com.beldeza.lab

import android.os.Looper
import android.view.View
import android.widget.EditText
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A stand-in from stubs/ run as a process; [ready] is the line it prints once it listens. */
class StubProcess(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder("python3", *args).redirectErrorStream(true).start()
    val ready: String = process.inputStream.bufferedReader().readLine() ?: error("stand-in did not start")

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** The backend stand-in with a parent's pairing code [CODE]; ApiClient is pointed at it. */
class Backend(softLock: Boolean = false) : AutoCloseable {
    private val state = File.createTempFile("backend", ".json")
    private val recordsFile = File.createTempFile("records", ".jsonl")
    private val process: StubProcess

    init {
        setPolicy(softLock)
        process = StubProcess("stubs/backend.py", state.path, recordsFile.path, "0")
        System.setProperty("beldeza.backend", process.ready.substringAfter(" on "))
    }

    /** The parent's edit of the state file. */
    fun setPolicy(softLock: Boolean) = state.writeText(
        """{"codes": {"$CODE": {"child_name": "Nino", "parent_email": "Parent@Example.com",
        "frp_google": "frp@example.com", "policy": {"blocked_domains": ["casino.example", "bad.test"],
        "soft_lock": $softLock, "bedtime": "20:45", "screen_limit_min": 60}}}}"""
    )

    fun records(): List<JSONObject> = recordsFile.readLines().map { JSONObject(it) }

    override fun close() {
        process.close()
        System.clearProperty("beldeza.backend")
    }

    companion object {
        const val CODE = "AB12CD34"
    }
}

/** Runs the main looper until [done] holds, while the app's worker thread answers. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Types [code] on a new enrollment screen and presses its button. */
fun pressEnroll(code: String): EnrollActivity {
    val screen = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
    screen.findViewById<EditText>(R.id.codeInput).setText(code)
    screen.findViewById<View>(R.id.enrollBtn).performClick()
    return screen
}

/** Enrolls on the enrollment screen with the backend's pairing code, as a child would. */
fun enrollDevice() {
    val screen = pressEnroll(Backend.CODE)
    waitUntil { screen.isFinishing }
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    ShadowToast.reset()
}
