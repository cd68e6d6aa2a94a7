// Stand-in for flutter_inappwebview's InAppWebViewManager (a Flutter plugin, not served by any registry).
package com.pichillilorenzo.flutter_inappwebview_android.webview;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class InAppWebViewManager {
    /** WebViews kept alive by keep-alive id; an entry may hold null once its WebView is gone. */
    public final Map<String, WebView> keepAliveWebViews = new HashMap<>();
}
