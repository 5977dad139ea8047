/*
 * Sends typed messages into a WebView page by running window.postMessage with a {type, payload}
 * object, where the payload is JSON text parsed inside the page.
 */
package es.zaltaren.sdk.internal

import android.webkit.WebView
import org.json.JSONObject

class WebViewMessenger(
  val webView: WebView
) {

    fun postNavigationUpdate(update: String) {
        postMessage("navigation.update", update)
    }

    fun  postDirectionsUpdate(error: Int, identifier: String?, type: String?) {
        postPayload("directions.update",
            mutableMapOf<String, Any?>("error" to error).apply {
                // Identifier and type keys are added only when non-null, so the page sees them
                // missing rather than null.
                identifier?.let { this["identifier"] = identifier }
                type?.let { this["type"] = type }
            }
        )
    }

    fun  postPayload(type: String, payload: Map<String, Any?>) {
        postMessage(type, JSONObject(payload as Map<*, *>?).toString())
    }

    fun  postMessage(type: String, payload: String) {
        // Both strings go through JSONObject.quote so they stay inside script string literals. The
        // payload must be valid JSON, or JSON.parse throws in the page.
        webView.evaluateJavascript(
            "window.postMessage({type: ${JSONObject.quote(type)}, payload: JSON.parse(${JSONObject.quote(payload)})})") {
            // The script result is ignored
        }
    }
}
