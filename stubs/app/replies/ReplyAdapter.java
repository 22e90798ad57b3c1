/*
 * Stands for the pigeon reply lambdas of webview_flutter_android (a kind-switched class): the Dart
 * answer becomes a kotlin Result for the callback: success for [] or [value], a failure built from
 * [code, message, details], and a channel-error failure when no answer came (null). The kind names
 * the channel: 9 WebViewClient.onReceivedLoginRequest, 16 WebViewClient.onReceivedHttpAuthRequest,
 * 21 JavaScriptChannel.postMessage.
 */
package app.replies;

import app.pii.ResultBuilder;

import com.google.android.gms.internal.mlkit_genai_speech.c_2;

import java.util.List;

public final class ReplyAdapter {
    private final ResultBuilder callback;
    private final int kind;

    public ReplyAdapter(ResultBuilder callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    public void reply(Object answer) {
        if (!(answer instanceof List)) {
            String channel = kind == 9 ? "WebViewClient.onReceivedLoginRequest"
                    : kind == 16 ? "WebViewClient.onReceivedHttpAuthRequest" : "JavaScriptChannel.postMessage";
            callback.invoke(c_2.z("channel-error",
                    "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android." + channel + "'.", ""));
            return;
        }
        List<?> list = (List<?>) answer;
        if (list.size() > 1) {
            callback.invoke(c_2.z((String) list.get(0), (String) list.get(1), list.get(2) == null ? "" : String.valueOf(list.get(2))));
        } else {
            callback.invoke(list.isEmpty() ? null : list.get(0));
        }
    }
}
