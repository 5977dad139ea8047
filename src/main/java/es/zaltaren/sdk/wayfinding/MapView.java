package es.zaltaren.sdk.wayfinding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import es.zaltaren.sdk.internal.MapMessageBridge;
import es.zaltaren.sdk.internal.WebMapViewController;
import es.zaltaren.sdk.internal.WebViewMessenger;

/**
 * Shows the map page in a WebView and joins it with the SDK (which must be initialised first):
 * the page gets the SDK's locations, location statuses, routes and navigation updates as
 * window.postMessage({type, payload}) calls, and sends its messages as JSON text of {type, payload}
 * to postMessage of the JavaScript interface named {@link #JAVASCRIPT_INTERFACE}. Once the page
 * says it is ready ("app.map_is_ready"), the listener gets the controller that drives the map.
 */
public class MapView extends FrameLayout {

    public static final String JAVASCRIPT_INTERFACE = "Android";

    public interface OnMapViewLoadListener {
        void onMapViewLoad(MapViewController mapViewController);
    }

    private final WebView webView;
    private final WebMapViewController mapViewController;
    private OnMapViewLoadListener onMapViewLoadListener;

    public MapView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mapViewController = new WebMapViewController(this, new WebViewMessenger(webView));
        webView.addJavascriptInterface(new MapMessageBridge(mapViewController), JAVASCRIPT_INTERFACE);
    }

    /**
     * Loads the map page at this URL.
     */
    public void load(String url) {
        webView.loadUrl(url);
    }

    public void setOnMapViewLoadListener(OnMapViewLoadListener onMapViewLoadListener) {
        this.onMapViewLoadListener = onMapViewLoadListener;
    }

    /**
     * The page is ready: the listener, if any, gets the controller.
     */
    public void notifyMapViewLoad() {
        if (onMapViewLoadListener != null) {
            onMapViewLoadListener.onMapViewLoad(mapViewController);
        }
    }
}
