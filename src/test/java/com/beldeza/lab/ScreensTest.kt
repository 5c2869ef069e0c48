/*
 * UI tests for the capability list and the safe browser. The list is measured and laid out by hand
 * so its RecyclerView binds every row; the eight level labels and their text colors are then
 * checked. The browser tests type addresses, feed links and page starts to the WebViewClient, and
 * press back, reading results from the WebView shadow. Allowed addresses load with https added,
 * empty input loads nothing, and blocked hosts get the Blocked page plus a toast with the reason
 * PolicyStore gives.
 */
package com.beldeza.lab

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun capabilitiesListsTheEightRowsWithTheirLevels() {
        val list = Robolectric.buildActivity(CapabilityActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.list)
        // Without a measure and layout pass the RecyclerView has no children. 8000 px of height
        // lets all eight rows be created at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        val levels = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.level) }
        assertEquals(
            listOf("Unsupported", "Unsupported", "Unsupported", "Best effort", "Best effort", "Best effort", "Guaranteed", "Best effort"),
            levels.map { it.text.toString() },
        )
        // Each level text has its own color; rows 0, 3 and 6 sample the three levels.
        assertEquals(0xFFA33B3B.toInt(), levels[0].currentTextColor)
        assertEquals(0xFFB86E00.toInt(), levels[3].currentTextColor)
        assertEquals(0xFF1B7F4E.toInt(), levels[6].currentTextColor)
    }

    /**
     * The browser is built per test instance, the capability test included.
     */
    private val browser = Robolectric.buildActivity(SafeBrowserActivity::class.java).setup().get()
    private val web = browser.findViewById<WebView>(R.id.web)

    private fun go(address: String) {
        browser.findViewById<EditText>(R.id.urlInput).setText(address)
        browser.findViewById<View>(R.id.go).performClick()
    }

    /**
     * A blocked address is shown as inline data, so lastLoadedUrl stays on the previous page and
     * the heading marks the block.
     */
    private fun blockedPageShown() = shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("<h2>Blocked</h2>") == true

    @Test
    fun safeBrowserLoadsAllowedAddressesAndNeverABlockedHost() {
        go("kids.example.org/read")
        assertEquals("https://kids.example.org/read", shadowOf(web).lastLoadedUrl)
        go("")
        // Empty input loads nothing new.
        assertEquals("https://kids.example.org/read", shadowOf(web).lastLoadedUrl)
        // A full URL with a path, a trailing dot, and a mixed-case www subdomain must all match
        // the blocked host.
        for (blocked in listOf("http://malware.example/x", "malware.example.", "www.Malware.example")) {
            go(blocked)
            assertEquals("https://kids.example.org/read", shadowOf(web).lastLoadedUrl)
            assertTrue(blockedPageShown())
        }
        // The toast carries the reason for the last blocked host.
        assertEquals(PolicyStore.reasonForHost("www.Malware.example"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun safeBrowserChecksLinksAndPageStartsToo() {
        val client = shadowOf(web).webViewClient
        // A minimal main-frame GET request with a user gesture, enough for
        // shouldOverrideUrlLoading.
        fun link(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // false lets the WebView load the link; true means the app took it and showed the Blocked
        // page instead.
        assertFalse(client.shouldOverrideUrlLoading(web, link("https://kids.example.org/")))
        assertFalse(blockedPageShown())
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://bet-demo.example/")))
        assertTrue(blockedPageShown())
        // Page starts are checked too, so a blocked host is caught even when it is reached without
        // a link.
        client.onPageStarted(web, "https://a.adult-demo.example/", null)
        assertEquals(PolicyStore.reasonForHost("a.adult-demo.example"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWalksTheBrowserHistoryFirst() {
        // While the WebView can go back, back walks its history; only with no history left does it
        // finish the browser.
        shadowOf(web).setCanGoBack(true)
        browser.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(browser.isFinishing)
        shadowOf(web).setCanGoBack(false)
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
    }
}
