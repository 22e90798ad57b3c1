/*
 * Stands for webview_flutter_android's JavaScriptChannel: a named channel a page posts messages to,
 * forwarded to Dart through its pigeon API.
 */
package app.webview;

public final class JsChannelProxy {
    public final WebViewApi api;
    public final String channelName;

    public JsChannelProxy(WebViewApi api, String channelName) {
        this.api = api;
        this.channelName = channelName;
    }
}
