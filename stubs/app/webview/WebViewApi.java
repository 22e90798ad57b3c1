/*
 * Stands for a webview_flutter_android pigeon API (PigeonApiJavaScriptChannel): its registrar.
 */
package app.webview;

import app.shared.InstanceHolder;

public final class WebViewApi {
    public final InstanceHolder registrar;

    public WebViewApi(InstanceHolder registrar) {
        this.registrar = registrar;
    }
}
