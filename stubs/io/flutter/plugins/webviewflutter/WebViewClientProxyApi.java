// Stand-in for webview_flutter_android's WebViewClientProxyApi (io.flutter.plugins.webviewflutter), a Flutter plugin that no registry serves;
// only the statics the app calls (R8 names of its callback lambdas) are here.
package io.flutter.plugins.webviewflutter;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;

public class WebViewClientProxyApi {
  /** The WebViewClient the Dart side controls; here it keeps the events it was given. */
  public static class WebViewClientImpl extends WebViewClient {
    private final List<String> events = new ArrayList<>();

    public synchronized List<String> getEvents() { return new ArrayList<>(events); }

    private synchronized void record(String event) { events.add(event); }

    /** A URL is about to load in the view. */
    public static void e(WebViewClientImpl client, WebView view, WebResourceRequest request) {
      client.record("requestLoading:" + request.getUrl());
    }

    /** The view's history gained url (or reloaded it). */
    public static void j(WebViewClientImpl client, WebView view, String url, boolean isReload) {
      client.record("doUpdateVisitedHistory:" + url + ":" + isReload);
    }

    /** A site asked for a client certificate; none is offered here. */
    public static void s(WebViewClientImpl client, WebView view, ClientCertRequest request) {
      client.record("clientCertRequest:" + request.getHost());
      request.cancel();
    }
  }
}
