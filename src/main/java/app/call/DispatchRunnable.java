/*
 * Runs one of several unrelated jobs, chosen by kind, using five untyped slots whose meaning
 * changes with each kind. Kind 0 tries to build a beauty processor and posts a kind-1 task to the
 * plugin's main handler. That task attaches the processor to the local video track keyed by realm
 * and answers the callback with true or false. Kind 2 evaluates chat messages against the PII
 * policy, optionally logs each verdict, and turns the results into plain maps. It then posts them,
 * with the callback, to the audio-turn plugin's main handler. Kind 3 and every other kind forward
 * WebView login and HTTP-auth requests to Flutter over a Pigeon message channel.
 */
package app.call;

import app.evidence.MaskFormatter;
import app.lorrilio.LorriLioPlugin;
import app.lorrilio.ChatPolicyWrapper;
import app.pii.ChatMessage;
import app.pii.ChatNumberWords;
import app.pii.PiiDetector;
import app.pii.Lexicon;
import app.pii.PolicyResult;
import app.pii.PolicyRule;
import app.pii.PolicyValue;
import app.pii.ResultBuilder;
import app.tasks2.PiiTaskRunner;
import app.shared.InstanceHolder;
import kotlin.Pair;
import policy.ChatPolicyRegistry;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import app.channels.MessageChannel;
import app.channels.MessageCodec;
import app.plugin.InstanceTracker;
import app.replies.ReplyAdapter;
import app.webview.WebViewApi;
import webviewclient.WebViewInstance;
import app.messages.MessageSender;
import call.CallResult;

import android.content.Context;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Each constructor fixes kind and fills the slots in its own order. run casts every slot back to
 * the type its kind expects, so a slot holding another type fails with ClassCastException when the
 * task runs.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 are the two beauty-setup steps, 2 is the PII check, 3 is
     * the login request, and every other value, 4 included, takes the HTTP-auth branch.
     */
    public final int kind;
    /**
     * Holds the Context for kind 0, the processor for kind 1, the turn list for kind 2 and the
     * WebView instance for kind 3 and the default branch.
     */
    public final Object primary;
    /**
     * Holds the CallResult for kinds 0 to 2, the account string for kind 3 and the
     * HttpAuthHandler for the default branch.
     */
    public final Object callback;
    /**
     * Holds the BeautyPlugin for kinds 0 and 1, the message list for kind 2 and the WebView for
     * kind 3 and the default branch.
     */
    public final Object secondary;
    /**
     * Holds the track key for kinds 0 and 1, the realm handed to evaluation for kind 2 and the
     * login realm for kind 3; in the default branch it is checked and sent as the host.
     */
    public final String realm;
    /**
     * Holds the BeautyOptions for kinds 0 and 1, the LorriLioPlugin for kind 2, the args string
     * for kind 3 and the auth realm for the default branch.
     */
    public final Object extra;

    /**
     * Builds the kind-1 task that case 0 posts once the processor attempt is finished. processor
     * may be null, and case 1 reports that as false.
     */
    public DispatchRunnable(BeautyProcessor processor, CallResult callback, BeautyPlugin plugin, String realm, BeautyOptions options) {
        this.kind = 1;
        this.primary = processor;
        this.callback = callback;
        this.secondary = plugin;
        this.realm = realm;
        this.extra = options;
    }

    @Override
    public final void run() {
        // Every branch ends in its own return, so no case falls through into the next.
        switch (this.kind) {
            case 0:
                {
                    Context context = (Context) primary;
                    BeautyPlugin plugin = (BeautyPlugin) secondary;
                    CallResult callback = (CallResult) this.callback;
                    String trackId = this.realm;
                    BeautyOptions options = (BeautyOptions) extra;
                    // Support is checked before anything is constructed, so an unsupported device
                    // skips the pipeline build and goes straight to a null processor.
                    GpuSupport gpuSupport = BeautyProcessor.gpuSupport;
                    Intrinsics.checkNotNullParameter(context, "context");
                    BeautyProcessor processor;
                    if (gpuSupport.isSupported(context)) {
                        try {
                            // Only the non-null check matters here. A null application context
                            // throws inside the try and is handled like a failed build, which
                            // disables beauty.
                            Intrinsics.checkNotNullExpressionValue(context.getApplicationContext(), "getApplicationContext(...)");
                            processor = new BeautyProcessor();
                            // A processor that was constructed but is not ready is released at
                            // once, so its resources are not held, and is then treated as null.
                            if (!processor.ready) {
                                processor.release();
                                processor = null;
                            }
                        } catch (Throwable e) {
                            Log.w("GpuPixelBeauty", "gpupixel pipeline build failed; beauty disabled", e);
                            processor = null;
                        }
                    } else {
                        processor = null;
                    }
                    // The outcome always reaches the callback through case 1 on the plugin's main
                    // handler; this branch never answers the callback itself.
                    plugin.mainHandler.post(new DispatchRunnable(processor, callback, plugin, trackId, options));
                    return;
                }
            case 1:
                {
                    BeautyProcessor processor = (BeautyProcessor) primary;
                    CallResult callback = (CallResult) this.callback;
                    BeautyPlugin plugin = (BeautyPlugin) secondary;
                    String trackId = this.realm;
                    BeautyOptions options = (BeautyOptions) extra;
                    // A null processor covers three cases: unsupported GPU, failed construction
                    // and a pipeline that was not ready. All three answer false.
                    if (processor == null) {
                        Log.w("BeautyFilterPlugin", "gpupixel processor unavailable (init failed / non-arm64)");
                        callback.success(Boolean.FALSE);
                    } else {
                        // If a processor is already stored for this track, it takes the new
                        // options and the freshly built one is released. Each track therefore
                        // keeps one stored processor, and repeat calls answer true.
                        synchronized (plugin.processors) {
                            BeautyProcessor existing = plugin.processors.get(trackId);
                            if (existing != null) {
                                existing.applyOptions(options);
                                processor.release();
                                callback.success(Boolean.TRUE);
                                return;
                            }
                        }
                        // The lock is held only around the map read and the map write; the track
                        // lookup and the attach happen outside it.
                        LocalVideoTrack track = plugin.findTrack(trackId);
                        // When no track matches, the new processor is released and the call
                        // answers false.
                        if (track == null) {
                            processor.release();
                            callback.success(Boolean.FALSE);
                        } else {
                            // Options are set before the processor is added, so it is already
                            // configured when the track first gets it.
                            processor.applyOptions(options);
                            try {
                                track.addProcessor(processor);
                            } catch (Throwable e) {
                                Log.w("BeautyFilterPlugin", "addProcessor failed", e);
                                processor.release();
                                callback.success(Boolean.FALSE);
                                return;
                            }
                            // A processor is stored under trackId only after a successful attach.
                            // Later calls consult this map in the early-return check above.
                            synchronized (plugin.processors) {
                                plugin.processors.put(trackId, processor);
                            }
                            Log.i("BeautyFilterPlugin", "beauty processor attached to track ".concat(trackId));
                            callback.success(Boolean.TRUE);
                        }
                    }
                    return;
                }
            case 2:
                {
                    // Results are matched to messages by position: result i belongs to
                    // messages.get(i), both in the debug log and in the payload id.
                    ArrayList turns = (ArrayList) primary;
                    ArrayList messages = (ArrayList) secondary;
                    String realm = this.realm;
                    LorriLioPlugin plugin = (LorriLioPlugin) extra;
                    CallResult callback = (CallResult) this.callback;
                    PiiDetector detector = PiiDetector.INSTANCE;
                    Object policyMap = Lexicon.entries;
                    ArrayList results;
                    checked: {
                        // The policy map and the number-word table must both be non-empty. If
                        // either is empty, the check is skipped and results becomes null without
                        // an error log.
                        if (!Lexicon.entries.isEmpty()) {
                            ChatPolicyRegistry registry = ChatNumberWords.registry;
                            if (!ChatNumberWords.words.isEmpty()) {
                                PolicyRule rule = PiiDetector.sttModel;
                                // The STT-model rule is optional; when PiiDetector.sttModel is
                                // null, evaluate receives a null wrapper.
                                ChatPolicyWrapper wrapper = rule != null ? new ChatPolicyWrapper(rule, 1) : null;
                                Throwable e;
                                failed: {
                                    catchBlock: {
                                        skipLog: {
                                            int messageIndex;
                                            int resultCount;
                                            int resultIndex;
                                            try {
                                                // turns is passed through takeLast with 60 before
                                                // evaluation, while the messages list and realm are
                                                // passed unchanged.
                                                results = ChatNumberWords.evaluate(CollectionsKt.takeLast(turns, 60), messages, wrapper, realm);
                                                // Per-result logging runs only when
                                                // PiiDetector.debuggable is set. Otherwise control
                                                // jumps straight to keeping the results.
                                                if (!PiiDetector.debuggable) {
                                                    break skipLog;
                                                }
                                                // resultIndex walks the results and messageIndex the
                                                // matching message; both start at 0 and advance
                                                // together once per result.
                                                resultCount = results.size();
                                                messageIndex = 0;
                                                resultIndex = 0;
                                            } catch (Throwable e1) {
                                                e = e1;
                                                break catchBlock;
                                            }
                                            while (true) {
                                                handled: {
                                                    negative: {
                                                        int nextIndex;
                                                        logged: {
                                                            unblocked: {
                                                                PolicyResult policyResult;
                                                                String decision;
                                                                described: {
                                                                    unmasked: {
                                                                        String blockName;
                                                                        StringBuilder builder;
                                                                        try {
                                                                            // The loop ends normally once every result has been
                                                                            // visited, and that path keeps the results.
                                                                            if (resultIndex >= resultCount) {
                                                                                break;
                                                                            }
                                                                            Object item = results.get(resultIndex);
                                                                            resultIndex++;
                                                                            nextIndex = messageIndex + 1;
                                                                            // messageIndex can only become negative through int
                                                                            // overflow. That path throws and is handled as a
                                                                            // failed check.
                                                                            if (messageIndex < 0) {
                                                                                break negative;
                                                                            }
                                                                            policyResult = (PolicyResult) item;
                                                                            // Unflagged results are not logged; for them the
                                                                            // loop only advances the message index.
                                                                            if (!policyResult.isFlagged()) {
                                                                                break unblocked;
                                                                            }
                                                                            // A flagged result with a block name logs BLOCKED
                                                                            // followed by that name. One without a block name
                                                                            // logs an arrow and the masked text, or shown when
                                                                            // masked is null.
                                                                            blockName = policyResult.block;
                                                                            if (blockName == null) {
                                                                                break unmasked;
                                                                            }
                                                                            builder = new StringBuilder();
                                                                        } catch (Throwable e1) {
                                                                            e = e1;
                                                                            break catchBlock;
                                                                        }
                                                                        try {
                                                                            decision = builder.append("BLOCKED ").append(blockName)
                                                                                    .toString();
                                                                            if (decision != null) {
                                                                                break described;
                                                                            }
                                                                        } catch (Throwable e1) {
                                                                            e = e1;
                                                                            break handled;
                                                                        }
                                                                    }
                                                                    try {
                                                                        String masked = policyResult.masked;
                                                                        if (masked != null) {
                                                                            decision = "-> " + masked;
                                                                        } else {
                                                                            decision = "shown";
                                                                        }
                                                                    } catch (Throwable e1) {
                                                                        e = e1;
                                                                        break handled;
                                                                    }
                                                                }
                                                                try {
                                                                    // If there are more results than messages, this
                                                                    // lookup throws. Like any failure in this loop, that
                                                                    // discards all results and logs check failed.
                                                                    String role = ((ChatMessage) messages.get(messageIndex)).role;
                                                                    String text = ((ChatMessage) messages.get(messageIndex)).text;
                                                                    Iterable values = policyResult.values;
                                                                    // sizeOrDefault only sets the initial ArrayList
                                                                    // capacity; the list still grows to fit however many
                                                                    // items follow.
                                                                    int capacity = CollectionsKt.collectionSizeOrDefault(values, 10);
                                                                    ArrayList typeNames = new ArrayList<>(capacity);
                                                                    for (PolicyValue value : (Iterable<PolicyValue>) values) {
                                                                        typeNames.add(value.type);
                                                                    }
                                                                    Iterable intents = policyResult.intents;
                                                                    int intentCapacity = CollectionsKt.collectionSizeOrDefault(intents, 10);
                                                                    ArrayList intentParts = new ArrayList<>(intentCapacity);
                                                                    Iterator iterator = intents.iterator();
                                                                    while (iterator.hasNext()) {
                                                                        Object[] args = new Object[1];
                                                                        Pair intent = (Pair) iterator.next();
                                                                        Object label = intent.getFirst();
                                                                        // Locale.ROOT keeps the decimal separator a dot on
                                                                        // every device, so a score of 0.91234 logs as 0.912
                                                                        // even where the locale uses a comma.
                                                                        Locale locale = Locale.ROOT;
                                                                        args[0] = intent.getSecond();
                                                                        String formatted = String.format(locale, "%.3f",
                                                                                Arrays.copyOf(args, 1));
                                                                        intentParts.add(label + "=" + formatted);
                                                                    }
                                                                    // The log line reports only how many maskedEarlier
                                                                    // entries there are, not what they contain.
                                                                    int earlierCount = policyResult.maskedEarlier.size();
                                                                    Log.i("PII-CHAT",
                                                                            "[" + role + "] \"" + text + "\" " + decision
                                                                            + " values=" + typeNames + " intents=" + intentParts
                                                                            + " earlier=" + earlierCount);
                                                                    break logged;
                                                                } catch (Throwable e1) {
                                                                    e = e1;
                                                                    break handled;
                                                                }
                                                            }
                                                            try {} catch (Throwable e1) {
                                                                e = e1;
                                                                break handled;
                                                            }
                                                        }
                                                        try {
                                                            messageIndex = nextIndex;
                                                            continue;
                                                        } catch (Throwable e1) {
                                                            e = e1;
                                                            break handled;
                                                        }
                                                    }
                                                    // Reached only from the negative-index guard. The
                                                    // thrown error is captured into e and reported as a
                                                    // failed check.
                                                    try {
                                                        CollectionsKt.throwIndexOverflow();
                                                        throw null;
                                                    } catch (Throwable e1) {
                                                        e = e1;
                                                    }
                                                }
                                                // Every failure inside the logging loop lands here
                                                // and falls through to the error log below.
                                                break failed;
                                            }
                                        }
                                        try {
                                            // Normal completion, with or without logging, leaves
                                            // the check block with results still set.
                                            break checked;
                                        } catch (Throwable e1) {
                                            e = e1;
                                        }
                                    }
                                }
                                // Any Throwable from evaluation or logging ends here. It is logged
                                // and results becomes null, so the callback receives null rather
                                // than partial data.
                                Log.e("PII", "[PII][chat] check failed", e);
                            }
                        }
                        results = null;
                    }
                    ArrayList payloads;
                    // Each result becomes a map with id, block, masked, flagged, values, intents
                    // and maskedEarlier. The id comes from the message at the same position.
                    if (results != null) {
                        int count = CollectionsKt.collectionSizeOrDefault(results, 10);
                        payloads = new ArrayList<>(count);
                        int resultCount = results.size();
                        int resultIndex = 0;
                        int messageIndex = 0;
                        while (resultIndex < resultCount) {
                            Object item = results.get(resultIndex);
                            resultIndex++;
                            int nextIndex = messageIndex + 1;
                            // This is the same overflow guard as in the logging loop, but here the
                            // throw is not caught and propagates out of run.
                            if (messageIndex < 0) {
                                CollectionsKt.throwIndexOverflow();
                                throw null;
                            }
                            PolicyResult policyResult = (PolicyResult) item;
                            String messageId = ((ChatMessage) messages.get(messageIndex)).id;
                            Pair idPair = new Pair("id", messageId);
                            String block = policyResult.block;
                            Pair blockPair = new Pair("block", block);
                            String masked = policyResult.masked;
                            Pair maskedPair = new Pair("masked", masked);
                            Boolean flagged = policyResult.isFlagged();
                            Pair flaggedPair = new Pair("flagged", flagged);
                            Iterable values = policyResult.values;
                            int valuesCapacity = CollectionsKt.collectionSizeOrDefault(values, 10);
                            ArrayList valueMaps = new ArrayList<>(valuesCapacity);
                            Iterator iterator = values.iterator();
                            while (iterator.hasNext()) {
                                Pair[] pairs = new Pair[2];
                                PolicyValue value = (PolicyValue) iterator.next();
                                String type = value.type;
                                pairs[0] = new Pair("type", type);
                                // Each detected value's text goes through MaskFormatter.format
                                // together with its type, and the map carries that returned text.
                                String valueText = MaskFormatter.format(type, value.text);
                                pairs[1] = new Pair("value", valueText);
                                valueMaps.add(MapsKt.mapOf(pairs));
                            }
                            Pair valuesPair = new Pair("values", valueMaps);
                            Iterable intents = policyResult.intents;
                            int intentCapacity = CollectionsKt.collectionSizeOrDefault(intents, 10);
                            ArrayList intentMaps = new ArrayList<>(intentCapacity);
                            Iterator iterator1 = intents.iterator();
                            while (iterator1.hasNext()) {
                                Pair[] pairs = new Pair[2];
                                Pair intent = (Pair) iterator1.next();
                                Object label = intent.getFirst();
                                pairs[0] = new Pair("label", label);
                                // Scores are read as float and then widened to double, so a score
                                // of 0.1 reaches the map as 0.10000000149011612.
                                Double score = (double) ((Number) intent.getSecond()).floatValue();
                                pairs[1] = new Pair("score", score);
                                intentMaps.add(MapsKt.mapOf(pairs));
                            }
                            Pair[] pairs = new Pair[7];
                            Pair intentsPair = new Pair("intents", intentMaps);
                            // maskedEarlier is handed to Pair as the map object itself,
                            // without conversion.
                            Map maskedEarlier = policyResult.maskedEarlier;
                            Pair earlierPair = new Pair("maskedEarlier", maskedEarlier);
                            pairs[0] = idPair;
                            pairs[1] = blockPair;
                            pairs[2] = maskedPair;
                            pairs[3] = flaggedPair;
                            pairs[4] = valuesPair;
                            pairs[5] = intentsPair;
                            pairs[6] = earlierPair;
                            payloads.add(MapsKt.mapOf(pairs));
                            messageIndex = nextIndex;
                        }
                    } else {
                        // A null payload list marks a check that was skipped or failed.
                        payloads = null;
                    }
                    // The reply is always posted to the audio-turn plugin's main handler, carrying
                    // either the payload list or null.
                    plugin.mainHandler.post(new PiiTaskRunner(11, callback, payloads));
                    return;
                }
            case 3:
                {
                    WebViewInstance webViewInstance = (WebViewInstance) primary;
                    WebView view = (WebView) secondary;
                    String realm = this.realm;
                    // In this branch the callback slot holds the account string. Unlike view,
                    // realm and args, it is not null-checked.
                    String account = (String) this.callback;
                    String args = (String) this.extra;
                    WebViewApi api = webViewInstance.api;
                    ResultBuilder resultBuilder = new ResultBuilder(17);
                    // api.getClass() and holder.getClass() only force a NullPointerException when
                    // api or holder is null.
                    api.getClass();
                    // checkNotNullParameter throws when view, realm or args is null, before
                    // anything is sent.
                    Intrinsics.checkNotNullParameter(view, "viewArg");
                    Intrinsics.checkNotNullParameter(realm, "realmArg");
                    Intrinsics.checkNotNullParameter(args, "argsArg");
                    InstanceHolder holder = api.registrar;
                    holder.getClass();
                    // The message is sent only while the instance manager still holds this WebView
                    // instance. Otherwise nothing is sent and the missing-instance-error call is
                    // made instead.
                    if (!((InstanceTracker) holder.instanceManager).containsInstance(webViewInstance)) {
                        com.google.android.gms.internal.mlkit_genai_speech.c_2.z("missing-instance-error",
                                "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        MessageChannel channel = (MessageChannel) holder.messenger;
                        MessageCodec codec = holder.codec();
                        // Arguments are wrapped in the fixed positional order instance, view,
                        // realm, account, args.
                        new MessageSender(channel,
                                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", codec,
                                null).send(CollectionsKt.listOf(webViewInstance, view, realm, account, args), new ReplyAdapter(resultBuilder, 9));
                    }
                    return;
                }
            default:
                {
                    // The default kind carries onReceivedHttpAuthRequest: the callback slot holds
                    // the HttpAuthHandler, the realm field the host and extra the auth realm, as
                    // the check names show.
                    WebViewInstance webViewInstance = (WebViewInstance) primary;
                    WebView view = (WebView) secondary;
                    HttpAuthHandler handler = (HttpAuthHandler) callback;
                    String host = this.realm;
                    String authRealm = (String) this.extra;
                    WebViewApi api = webViewInstance.api;
                    ResultBuilder resultBuilder = new ResultBuilder(17);
                    api.getClass();
                    Intrinsics.checkNotNullParameter(view, "webViewArg");
                    Intrinsics.checkNotNullParameter(handler, "handlerArg");
                    Intrinsics.checkNotNullParameter(host, "hostArg");
                    Intrinsics.checkNotNullParameter(authRealm, "realmArg");
                    InstanceHolder holder = api.registrar;
                    holder.getClass();
                    // This is the same instance-manager gate as the login branch; an untracked
                    // instance means the handler is never forwarded.
                    if (!((InstanceTracker) holder.instanceManager).containsInstance(webViewInstance)) {
                        com.google.android.gms.internal.mlkit_genai_speech.c_2.z("missing-instance-error",
                                "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        MessageChannel channel = (MessageChannel) holder.messenger;
                        MessageCodec codec = holder.codec();
                        // The handler itself is sent among the arguments, in the order instance,
                        // view, handler, host, realm.
                        new MessageSender(channel,
                                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest",
                                codec, null).send(CollectionsKt.listOf(webViewInstance, view, handler, host, authRealm), new ReplyAdapter(resultBuilder, 16));
                    }
                    return;
                }
        }
    }

    /**
     * The generic constructor is the only one that can set kind 0 or any kind above 3. Its
     * argument order (primary, secondary, callback, realm, extra, kind) differs from the typed
     * constructors.
     */
    public DispatchRunnable(Object primary, Object secondary, Object callback, String realm, Object extra, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.callback = callback;
        this.realm = realm;
        this.extra = extra;
    }

    /**
     * Builds a kind-2 PII task: turns go to primary, messages to secondary and the plugin to
     * extra.
     */
    public DispatchRunnable(ArrayList turns, ArrayList messages, String realm, LorriLioPlugin plugin, CallResult callback) {
        this.kind = 2;
        this.primary = turns;
        this.secondary = messages;
        this.realm = realm;
        this.extra = plugin;
        this.callback = callback;
    }

    /**
     * Builds a kind-3 login-request task: account is stored in the callback slot and args in
     * extra.
     */
    public DispatchRunnable(WebViewInstance webViewInstance, WebView view, String realm, String account, String args) {
        this.kind = 3;
        this.primary = webViewInstance;
        this.secondary = view;
        this.realm = realm;
        this.callback = account;
        this.extra = args;
    }
}
