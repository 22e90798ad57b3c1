/*
 * Stands for webview_flutter_android's WebViewClient implementation (WebViewClientProxy): the
 * client a Dart-made WebView gets. A login request or an HTTP-auth request is forwarded to Dart on
 * the main thread by DispatchRunnable kind 3 or 4 through the client's pigeon API.
 */
package webviewclient;

import android.os.Handler;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.call.DispatchRunnable;
import app.webview.WebViewApi;

public class WebViewInstance extends WebViewClient {
    public final WebViewApi api;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebViewInstance(WebViewApi api) {
        this.api = api;
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        mainHandler.post(new DispatchRunnable(this, view, realm, account, args));
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        mainHandler.post(new DispatchRunnable(this, view, handler, host, realm, 4));
    }
}
