/*
 * Shows a WebView that checks each destination host against PolicyStore's blocklist at three
 * points: before a typed URL loads, in shouldOverrideUrlLoading for in-page navigations, and in
 * onPageStarted. The last also sees loads that never pass through the override, such as those
 * started by loadUrl. A blocked host swaps the page for an inline notice and shows a toast with
 * PolicyStore's reason. Typed input is trimmed and given https when it has no scheme, and Back
 * walks the WebView history before leaving the screen.
 */
package com.beldeza.lab

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.beldeza.lab.databinding.ActivitySafeBrowserBinding

/**
 * In-app WebView with domain blocklist. Does not control Chrome.
 */
class SafeBrowserActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySafeBrowserBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySafeBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.safe_browser_title)

        binding.blockedHint.text = getString(
            R.string.safe_browser_hint,
            PolicyStore.blockedDomains(this).joinToString(", "),
        )

        // JavaScript and DOM storage are enabled so ordinary sites render normally.
        binding.web.settings.javaScriptEnabled = true
        binding.web.settings.domStorageEnabled = true
        binding.web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Host is null for URLs without an authority, such as about:blank. It is passed to
                // isDomainBlocked as is, and "?" is shown only in the notice.
                val host = request.url.host
                if (PolicyStore.isDomainBlocked(this@SafeBrowserActivity, host)) {
                    showBlocked(host ?: "?")
                    // Returning true cancels the navigation, so the notice loaded by showBlocked
                    // takes its place.
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val host = PolicyStore.hostFromUrl(url)
                if (PolicyStore.isDomainBlocked(this@SafeBrowserActivity, host)) {
                    // Halts the page already in flight before the notice replaces it.
                    view?.stopLoading()
                    showBlocked(host ?: "?")
                }
            }
        }

        // The button and the keyboard action both send the field's text through navigate, so they
        // share its normalising and blocklist check.
        binding.go.setOnClickListener { navigate(binding.urlInput.text?.toString().orEmpty()) }
        binding.urlInput.setOnEditorActionListener { _, _, _ ->
            navigate(binding.urlInput.text?.toString().orEmpty())
            true
        }

        // The start page goes through the same check as typed input.
        navigate("https://example.com")
    }

    private fun navigate(raw: String) {
        var url = raw.trim()
        if (url.isEmpty()) return
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
        }
        val host = PolicyStore.hostFromUrl(url)
        if (PolicyStore.isDomainBlocked(this, host)) {
            showBlocked(host ?: "?")
            return
        }
        // Writes the normalised URL back into the field before loading it.
        binding.urlInput.setText(url)
        binding.web.loadUrl(url)
    }

    private fun showBlocked(host: String) {
        // Loaded with a base URL so the '#' in the inline colours is not read as a fragment.
        binding.web.loadDataWithBaseURL(
            null,
            """
            <html><body style="font-family:sans-serif;padding:24px;background:#F3F0EA;color:#1C1A17">
            <h2>Blocked</h2>
            <p>${PolicyStore.reasonForHost(host)}</p>
            <p style="color:#5C564C">BYOD Safe Browser cannot control Chrome/other apps — DNS VPN is separate best-effort.</p>
            </body></html>
            """.trimIndent(),
            "text/html",
            "UTF-8",
            null,
        )
        Toast.makeText(this, PolicyStore.reasonForHost(host), Toast.LENGTH_SHORT).show()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back steps through the WebView history first and leaves the screen only when there is
        // none.
        if (binding.web.canGoBack()) binding.web.goBack() else super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
