/*
 * Runs the coroutine body that starts a recognition request for a RecognitionSession. On first
 * entry it installs a ResultForwarder on the session and builds a request from several pieces: the
 * session's recognizer config, its locale as a language tag, an AMBIENT_CONTINUOUS and
 * on-device-only mode, and a features block. It then sends that request through the producer,
 * which may suspend. Once the send completes, it awaits the producer's close with a
 * SessionAction for the session. The label field records which suspension point was reached, so
 * invokeSuspend resumes in the right place.
 */
package app.speech;

import kotlinx.coroutines.channels.ProduceKt;
import kotlinx.coroutines.channels.ProducerScope;

import app.options.SpeechOptions;

import com.google.android.gms.internal.mlkit_genai_speech.zzaa;
import com.google.android.gms.internal.mlkit_genai_speech.zzagg;
import com.google.android.gms.internal.mlkit_genai_speech.zzakm;
import com.google.android.gms.internal.mlkit_genai_speech.zzbb;
import com.google.android.gms.internal.mlkit_genai_speech.zzbd;
import com.google.android.gms.internal.mlkit_genai_speech.zzbe;
import com.google.android.gms.internal.mlkit_genai_speech.zzbg;
import com.google.android.gms.internal.mlkit_genai_speech.zzbi;
import com.google.android.gms.internal.mlkit_genai_speech.zzcu;
import com.google.android.gms.internal.mlkit_genai_speech.zzcw;
import com.google.android.gms.internal.mlkit_genai_speech.zzdi;
import com.google.android.gms.internal.mlkit_genai_speech.zzdj;
import com.google.android.gms.internal.mlkit_genai_speech.zzdr;
import com.google.android.gms.internal.mlkit_genai_speech.zzds;
import com.google.android.gms.internal.mlkit_genai_speech.zzdt;
import com.google.android.gms.internal.mlkit_genai_speech.zzeu;
import com.google.android.gms.internal.mlkit_genai_speech.zzew;
import com.google.android.gms.internal.mlkit_genai_speech.zzhk;
import com.google.android.gms.internal.mlkit_genai_speech.zzm;
import com.google.android.gms.internal.mlkit_genai_speech.zzw;
import com.google.android.gms.internal.mlkit_genai_speech.zzy;

import java.util.Locale;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * A two-argument suspend lambda, as super(2, ...) shows. The first argument is a ProducerScope producer,
 * and the second is the continuation.
 */
public final class StartRecognitionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the producer given to create and keeps it across the first suspension, so the resumed
     * call can restore it. It is cleared before the second suspension, since nothing after that
     * needs it.
     */
    public Object scope;
    /**
     * Resume point: 0 on first entry, 1 after the request send suspended, and 2 after the final
     * awaitClose call.
     */
    public int label;
    public final RecognitionSession session;

    public StartRecognitionCoroutine(RecognitionSession session, Continuation continuation) {
        super(2, continuation);
        this.session = session;
    }

    @Override
    public final Continuation create(Object producer, Continuation continuation) {
        StartRecognitionCoroutine startRecognitionCoroutine = new StartRecognitionCoroutine(this.session, continuation);
        startRecognitionCoroutine.scope = producer;
        return startRecognitionCoroutine;
    }

    @Override
    public final Object invoke(Object producer, Object continuation) {
        // Builds a new instance bound to the given producer and starts it with Unit as the first
        // resume value.
        return ((StartRecognitionCoroutine) create((ProducerScope) producer, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int label = this.label;
        RecognitionSession recognitionSession = this.session;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ProducerScope producer;
        // Any label other than 0 or 1 can only be 2, where the body has already finished. It only
        // rethrows a failure passed in, or returns Unit.
        if (label != 0) {
            if (label != 1) {
                ResultKt.throwOnFailure(result);
                return Unit.INSTANCE;
            }
            // Label 1 resumes after the send: it restores the producer and goes straight to the
            // final step.
            producer = (ProducerScope) this.scope;
            ResultKt.throwOnFailure(result);
        } else {
            ResultKt.throwOnFailure(result);
            producer = (ProducerScope) this.scope;
            // The forwarder is installed before the request is sent, so results that arrive for
            // this request already have a target.
            recognitionSession.forwarder = new ResultForwarder(producer, recognitionSession, null);
            // Builds the request bottom-up. Each nested message is built and set into its parent
            // before the parent is built, ending with the config being set on the request.
            zzdt requestBuilder = zzds.zza(zzdr.zza());
            zzdi configBuilder = zzdj.zza();
            Intrinsics.checkNotNullParameter(configBuilder, "builder");
            configBuilder.zzb(recognitionSession.recognizerConfig());
            Intrinsics.checkNotNullParameter(zzakm.AMBIENT_CONTINUOUS, "value");
            configBuilder.zza(zzakm.AMBIENT_CONTINUOUS);
            SpeechOptions options = recognitionSession.options;
            // The session locale is sent as a BCP 47 tag; for example, Locale.US becomes "en-US".
            String languageTag = ((Locale) options.locale).toLanguageTag();
            Intrinsics.checkNotNullExpressionValue(languageTag, "toLanguageTag(...)");
            configBuilder.zzd(languageTag);
            Intrinsics.checkNotNullParameter(zzm.RECOGNIZER_MODE_ONDEVICE_ONLY, "value");
            configBuilder.zze(zzm.RECOGNIZER_MODE_ONDEVICE_ONLY);
            // The features block always receives the latency message and the zzcw and zzew
            // messages. The zzaa message is added only when the session's feature set contains 1.
            zzbb featuresBuilder = zzbd.zza();
            Intrinsics.checkNotNullParameter(featuresBuilder, "builder");
            zzbe latencyBuilder = zzbi.zza();
            Intrinsics.checkNotNullParameter(latencyBuilder, "builder");
            Intrinsics.checkNotNullParameter(zzbg.OPTIMIZE_LATENCY, "value");
            // The latency message pairs OPTIMIZE_LATENCY with its boolean flag set to true.
            latencyBuilder.zzb(zzbg.OPTIMIZE_LATENCY);
            latencyBuilder.zza(true);
            zzagg latencyMessage = latencyBuilder.zzn();
            Intrinsics.checkNotNullExpressionValue(latencyMessage, "build(...)");
            featuresBuilder.zzb((zzbi) latencyMessage);
            zzcu zzcwBuilder = zzcw.zza();
            Intrinsics.checkNotNullParameter(zzcwBuilder, "builder");
            zzcwBuilder.zza(true);
            zzagg zzcwMessage = zzcwBuilder.zzn();
            Intrinsics.checkNotNullExpressionValue(zzcwMessage, "build(...)");
            featuresBuilder.zzc((zzcw) zzcwMessage);
            // Feature 1 in the session options adds an ALWAYS_ENFORCED message to the features
            // block; without it, that field is left unset.
            if (((zzhk) options.features).contains(1)) {
                zzw enforcementBuilder = zzaa.zza();
                Intrinsics.checkNotNullParameter(enforcementBuilder, "builder");
                Intrinsics.checkNotNullParameter(zzy.ALWAYS_ENFORCED, "value");
                enforcementBuilder.zza(zzy.ALWAYS_ENFORCED);
                zzagg enforcementMessage = enforcementBuilder.zzn();
                Intrinsics.checkNotNullExpressionValue(enforcementMessage, "build(...)");
                featuresBuilder.zza((zzaa) enforcementMessage);
            }
            zzeu zzewBuilder = zzew.zza();
            Intrinsics.checkNotNullParameter(zzewBuilder, "builder");
            zzewBuilder.zza(true);
            zzagg zzewMessage = zzewBuilder.zzn();
            Intrinsics.checkNotNullExpressionValue(zzewMessage, "build(...)");
            featuresBuilder.zzd((zzew) zzewMessage);
            zzagg featuresMessage = featuresBuilder.zzn();
            Intrinsics.checkNotNullExpressionValue(featuresMessage, "build(...)");
            configBuilder.zzc((zzbd) featuresMessage);
            zzagg configMessage = configBuilder.zzn();
            Intrinsics.checkNotNullExpressionValue(configMessage, "build(...)");
            requestBuilder.zzb((zzdj) configMessage);
            zzdr request = requestBuilder.zza();
            // Scope and label are saved before the send, so that if it suspends, the resumed call
            // restores the producer and continues at label 1.
            this.scope = producer;
            this.label = 1;
            // Hands the request to the producer's channel.
            if (producer.send(request, this) == suspended) {
                return suspended;
            }
        }
        // Reached whether the send returned directly or resumed later. The SessionAction is built
        // for this session with argument 1.
        SessionAction sessionAction = new SessionAction(recognitionSession, 1);
        // Scope is dropped before the last suspension because nothing after it reads the producer,
        // and label 2 marks the body as finished on resume.
        this.scope = null;
        this.label = 2;
        if (ProduceKt.awaitClose(producer, sessionAction, this) == suspended) {
            return suspended;
        }
        return Unit.INSTANCE;
    }
}
