/*
 * Receives the installer page's HTML from the web view's script and shows or hides the fragment's
 * web view. The view is hidden when the page carries the no-details notice and shown otherwise.
 * JavaScript bridge calls arrive off the UI thread, so the change is posted to it.
 */
package au.com.caltezo.ifob_control

import android.app.Activity
import android.view.View
import android.webkit.JavascriptInterface

class HtmlOutputBridge(private val activity: Activity, private val fragment: MessagesFragment) {
    companion object {
        private fun updateWebViewVisibility(html: String, fragment: MessagesFragment) {
            if (html.contains("Installer has not provided any details, please check back later")) {
                if (null != MessagesFragment.getWebView(fragment)) {
                    MessagesFragment.getWebView(fragment)?.visibility = View.GONE
                }
            } else {
                if (null != MessagesFragment.getWebView(fragment)) {
                    MessagesFragment.getWebView(fragment)?.visibility = View.VISIBLE
                }
            }
        }
    }

    @JavascriptInterface
    fun processHTML(html: String) {
        activity.runOnUiThread { updateWebViewVisibility(html, fragment) }
    }
}
