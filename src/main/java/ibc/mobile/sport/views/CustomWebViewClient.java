/*
 * Injects a caller-supplied CSS string into every page once it finishes loading, by running
 * JavaScript that appends a style element to the first head element.
 */
package ibc.mobile.sport.views;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {

    private String customCss;

    public CustomWebViewClient(String customCss) {
        this.customCss = customCss;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String css = "javascript: var style = document.createElement('style'); " +
                "style.innerHTML = '" + customCss + "'; " +
                "document.getElementsByTagName('head')[0].appendChild(style);";
        view.loadUrl(css);
    }
}
