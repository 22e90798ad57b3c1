/*
 * A single Runnable picks one of many small jobs by its integer kind and casts its two untyped
 * arguments to the types that branch expects. Some branches do blocking work and then post a
 * second runner of another kind to deliver the result on a UI thread or handler: kind 4 hands off
 * to kind 5, and kind 7 hands off to kind 8. Other branches end an audio call session, deliver
 * channel results, load detection models, wire camera and render surfaces, or finish a video
 * encoding. A runner built with the wrong argument types for its kind fails with a
 * ClassCastException inside run, not at construction.
 */
package app.tasks2

import app.lorrilio.LorriLioPlugin
import app.lorrilio.SummaryListener
import app.lorrilio.TurnSession
import app.call.ChannelResultHandler
import app.call.ChannelResultHolder
import app.call.MaintenanceTask
import app.call.NamedThreadFactory
import app.call.RingtoneBridge
import app.chat.share.EvidenceRecorder
import app.chat.share.NonLatinTransliterator
import app.device.ThermalHeadroom
import app.media.VideoEncoder
import app.metrics.CallMetrics
import app.metrics.CallSummary
import app.models.ModelRegistry
import app.pii.ChatNumberWords
import app.pii.PersonMask
import app.pii.PiiDetector
import app.pii.ModelStore
import app.pii.Lexicon
import app.pii.PolicyRule
import app.stt.SpeechModelDownloads
import app.mask.PersonMaskLoader
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageWriter
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.StrictMode
import android.util.Log
import android.view.Surface
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import renvevex.com.android.IncomingCallRingerService
import renvevex.com.android.MainActivity

/**
 * The kind selects the branch in run, and first and second are kept as Any? until that branch
 * casts them, so nothing is checked when the runner is created.
 */
class PiiTaskRunner(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : Runnable {
    /**
     * Runs on whatever thread executes it. Kinds 4, 7, 9, 12, 21 and 27 do file, codec or executor
     * waits and sleeps, so they need a background thread.
     */
    override fun run() {
        when (kind) {
            0 -> (first as j0.i<Any?>).b(null).also { (second as j0.l_2<*>).cancel(true) }
            1 -> (first as K6.b_2).F.success(second as ArrayList<*>?)
            2 -> (first as t.Q0_2).onImageReleased(second as ImageWriter?)
            3 -> {
                val service = first as IncomingCallRingerService
                val player = second as MediaPlayer?
                if (service.player === player) {
                    service.stopRinging()
                    service.startRinging(true)
                }
            }
            4 -> {
                val activity = first as MainActivity
                val result = second as ChannelResultHandler
                // Any failure while probing reports null instead of a partial map.
                val info: HashMap<String, Any?>? = try {
                    val sdk = Build.VERSION.SDK_INT
                    val out = HashMap<String, Any?>()
                    out["model"] = Build.MODEL
                    out["maker"] = Build.MANUFACTURER
                    out["sdk"] = sdk
                    // Build.SOC_MODEL exists only from API 31, so older devices report
                    // Build.HARDWARE under the same key.
                    out["soc"] = if (sdk >= Build.VERSION_CODES.S) Build.SOC_MODEL else Build.HARDWARE
                    out["mpc"] = if (sdk >= Build.VERSION_CODES.S) Build.VERSION.MEDIA_PERFORMANCE_CLASS else 0
                    // Headroom is read only on API 30 and up, so the key is missing on older
                    // devices and is null on newer ones when the reading is NaN or cannot be
                    // taken.
                    if (sdk >= Build.VERSION_CODES.R) {
                        val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
                        val headroom = pm?.let { ThermalHeadroom.read(it) }
                        out["headroom"] = headroom?.takeIf { !it.isNaN() }?.toDouble()
                    }
                    // Collects the encoders that list the AVC type. On API 29 and up a software
                    // AVC encoder is skipped, and both capability checks below see only this list.
                    val encoders = ArrayList<MediaCodecInfo>()
                    for (codec in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                        if (!codec.isEncoder) continue
                        for (type in codec.supportedTypes) {
                            if (type.equals("video/avc", ignoreCase = true)) {
                                // From Q on, only hardware encoders count.
                                if (!(sdk >= Build.VERSION_CODES.Q && !codec.isHardwareAccelerated)) {
                                    encoders.add(codec)
                                }
                                // The break stops after the first AVC type match, so a codec that
                                // lists the type more than once is added only once.
                                break
                            }
                        }
                    }
                    out["avc720"] = MainActivity.maxAvcFrameRate(encoders, 1280, 720)
                    out["avc540"] = MainActivity.maxAvcFrameRate(encoders, 960, 540)
                    // Front camera preview sizes up to 1920 wide; null when unavailable.
                    out["front"] = runCatching {
                        val cm = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                        // Uses the first camera whose lens faces front. With none, front stays
                        // null and the front key ends up null.
                        val front = cm.cameraIdList.firstOrNull {
                            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                                CameraCharacteristics.LENS_FACING_FRONT
                        }
                        val streamMap = front?.let {
                            cm.getCameraCharacteristics(it)
                                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        }
                        // Sizes wider than 1920 are dropped before joining. For example,
                        // 3840x2160, 1920x1080 and 1280x720 give "1920x1080,1280x720".
                        streamMap?.getOutputSizes(SurfaceTexture::class.java)
                            ?.filter { it.width <= 1920 }
                            ?.joinToString(",") { "${it.width}x${it.height}" }
                    }.getOrNull()
                    out
                } catch (error: Throwable) {
                    null
                }
                // The probe runs off the UI thread, and the result is delivered on the UI thread
                // through a kind 5 runner.
                activity.runOnUiThread(PiiTaskRunner(5, result, info))
            }
            5 -> (first as ChannelResultHandler).success(second as HashMap<*, *>?)
            6 -> {
                val holder = first as ChannelResultHolder
                val event = second as Map<*, *>?
                runCatching { holder.sink?.success(event) }
            }
            7 -> {
                val bridge = first as RingtoneBridge
                val uri = second as Uri
                val ctx = bridge.context
                val dir = File(ctx.filesDir, "ringtones")
                val target = File(dir, "custom_ringtone")
                // The temporary file sits in the same directory as the final file, so the rename
                // at the end stays within one directory.
                val temp = File(target.parentFile, "custom_ringtone.tmp")
                val outcome = runCatching {
                    target.parentFile?.mkdirs()
                    // If the resolver returns no stream, the outcome is the "failed" error before
                    // any file is written.
                    val opened = ctx.contentResolver.openInputStream(uri)
                        ?: return@runCatching RingtoneBridge.error("failed")
                    var total = 0L
                    opened.use { input ->
                        temp.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                total += n
                                // The 15 MiB limit (15,728,640 bytes) is checked before each chunk
                                // is written, so the chunk that crosses it is never written. The
                                // partial temporary file is removed below.
                                if (total > 15 * 1024 * 1024) return@runCatching RingtoneBridge.error("too_large")
                                out.write(buf, 0, n)
                            }
                        }
                    }
                    // Validate by decoding: a file that does not play is rejected.
                    val mp = MediaPlayer()
                    val durationMs = try {
                        mp.setDataSource(temp.path)
                        mp.prepare()
                        // A duration of zero or less becomes null, and so does any exception from
                        // setDataSource or prepare. Both lead to the "unplayable" error.
                        mp.duration.takeIf { it > 0 }
                    } catch (error: Throwable) {
                        null
                    } finally {
                        runCatching { mp.release() }
                    } ?: return@runCatching RingtoneBridge.error("unplayable")
                    // Clips shorter than one second are refused. For example, a duration of 800 ms
                    // gives "too_short".
                    if (durationMs < 1_000) return@runCatching RingtoneBridge.error("too_short")
                    // The existing custom ringtone file is touched only by this rename, so any
                    // earlier rejection leaves the previously saved ringtone in place.
                    if (!temp.renameTo(target)) return@runCatching RingtoneBridge.error("failed")
                    val label = bridge.displayName(uri)
                    // Stores the display name and marks the custom ringtone as selected. apply()
                    // writes the preferences asynchronously, so the outcome can be posted before
                    // they reach disk.
                    ctx.applicationContext.getSharedPreferences("peppy_ringtone", Context.MODE_PRIVATE)
                        .edit().putString("custom_name", label)
                        .putString("selected", "custom").apply()
                    // Uses integer division. For example, 300,000 bytes and 5,400 ms are logged as
                    // 292 KB and 5s.
                    Log.i("RingtoneBridge", "custom ringtone saved (${total / 1024} KB, ${durationMs / 1000}s)")
                    mapOf("ok" to true, "name" to label)
                }.getOrElse {
                    // Any exception thrown inside the import becomes the generic "failed" error,
                    // and only its message is logged.
                    Log.w("RingtoneBridge", "importCustom failed: ${it.message}")
                    RingtoneBridge.error("failed")
                }
                // Runs for every outcome. After a successful rename the temporary file no longer
                // exists, so this only clears leftovers from rejected or failed imports.
                temp.delete()
                bridge.handler.post(PiiTaskRunner(8, bridge, outcome))
            }
            8 -> {
                val bridge = first as RingtoneBridge
                val outcome = second
                // The pending result is cleared before success is called, so an outcome is
                // delivered at most once. If no result is pending, the outcome is dropped.
                bridge.pendingResult?.let { result ->
                    bridge.pendingResult = null
                    result.success(outcome)
                }
            }
            9 -> {
                val sess = first as TurnSession
                val plugin = second as LorriLioPlugin
                // Waits up to five seconds each for the capture and write executors. An
                // interruption ends the wait early and is ignored.
                try {
                    sess.captureExecutor.awaitTermination(5L, TimeUnit.SECONDS)
                    sess.writeExecutor.awaitTermination(5L, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                }
                // The capture is released and the call end is recorded right after the bounded
                // wait, even if the executors are still running. The backlog loop below may do
                // both again.
                sess.capture.release()
                EvidenceRecorder.instance?.let { recorder ->
                    recorder.mark("call end") { recorder.endCall(sess.id) }
                }
                sess.encodeExecutor.shutdown()
                // Waits up to ten seconds for encoding to finish before the output directory is
                // queued for archiving, so the archive normally sees the final encoded files.
                try {
                    sess.encodeExecutor.awaitTermination(10L, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                }
                plugin.evidence?.let { evidence ->
                    val outputDir = sess.output.dir
                    evidence.enqueue("call end ${outputDir.name}") { evidence.archive(outputDir) }
                }
                // The upload flush is only requested when the upload is active.
                plugin.upload?.let { upload -> if (upload.active) upload.flush() }
                // Wait for the audio backlog to drain; drop it once the next call takes over.
                var lateDrain = true
                var dropped = false
                try {
                    var waited = false
                    // Polls every 500 ms. waited shows whether at least one sleep happened: if
                    // both executors are already done on the first check, lateDrain becomes false
                    // and the second release below is skipped.
                    while (true) {
                        if (sess.captureExecutor.isTerminated &&
                            sess.writeExecutor.isTerminated
                        ) {
                            lateDrain = waited
                            break
                        }
                        // When a newer call has superseded this capture, the remaining audio work
                        // is cancelled with shutdownNow instead of waited for.
                        if (sess.capture.state.superseded) {
                            sess.captureExecutor.shutdownNow()
                            sess.writeExecutor.shutdownNow()
                            Log.w("LORRILIO", "[LORRILIO] ${sess.id}: dropped audio backlog after the next call took over")
                            dropped = true
                            break
                        }
                        Thread.sleep(500L)
                        waited = true
                    }
                } catch (e: InterruptedException) {
                }
                // Work that finished while waiting is released and marked again.
                if (lateDrain && !dropped) {
                    // Runs only when the executors finished after at least one sleep, or when an
                    // interruption stopped the loop. For example, not done at 0 ms and done at 500
                    // ms leads to a second release and call-end mark.
                    sess.capture.release()
                    EvidenceRecorder.instance?.let { recorder ->
                        recorder.mark("call end") { recorder.endCall(sess.id) }
                    }
                }
            }
            10 -> {
                val plugin = first as LorriLioPlugin
                // The thread string is passed with the "packaged" name only if the plugin has a
                // channel. Otherwise nothing is sent.
                val thread = second as String?
                plugin.channel?.a("packaged", thread, null)
            }
            // A null list gives a null result. Otherwise the results are sent together with the
            // detector's current model version.
            11 -> (first as ChannelResultHandler).success(
                (second as List<*>?)?.let { mapOf("modelVersion" to PiiDetector.modelVersion, "results" to it) }
            )
            12 -> {
                val language = first as String
                val downloads = second as SpeechModelDownloads
                try {
                    // runBlocking keeps this thread busy until the download finishes. The finally
                    // block removes the language from pending whether the download worked or
                    // failed, so it can be requested again.
                    runBlocking { downloads.download(language) }
                } catch (error: Throwable) {
                    Log.w("LORRILIO", "[STT][mlkit-$language] model download failed: ${error.message}")
                } finally {
                    downloads.pending.remove(language)
                }
            }
            13 -> {
                // The lambda's return value is discarded. A failure is only logged with the label,
                // so the caller is never told about it.
                val proceed = first as () -> Any?
                val label = second as String?
                runCatching { proceed() }
                    .onFailure { Log.e("LORRILIO", "[STT] $label failed", it) }
            }
            14 -> (first as Q.f_2).O.add(second as Q.a_2)
            15 -> {
                val processor = first as Q.f_2
                val output = second as Q.o_2
                val surface = output.c(processor.G, L.d_2(1, processor, output))
                processor.a.h(surface)
                processor.L.put(output, surface)
            }
            16 -> {
                val processor = first as Q.f_2
                val request = second as A.Q0_2
                processor.M++
                val renderer = processor.a
                S.i.d(renderer.d as AtomicBoolean, true)
                S.i.c(renderer.f as Thread)
                val texture = SurfaceTexture(renderer.c)
                val size = request.b
                // The producer's buffer size comes from the request, for example 1280 by 720, and
                // must be set before the Surface is handed out.
                texture.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(texture)
                val executor = processor.G
                request.c(executor, A.z_2(7, processor, request))
                request.b(surface, executor, Q.e_2(processor, request, texture, surface))
                // Frame callbacks for this texture are delivered on the handler processor.H, with
                // processor itself as the listener.
                texture.setOnFrameAvailableListener(processor, processor.H)
            }
            17 -> {
                val output = first as Q.o_2
                ((second as AtomicReference<*>).get() as C0.a_2<Any?>).accept(A.k_2(output))
            }
            18 -> {
                val processor = first as R.e_2
                val request = second as A.Q0_2
                processor.I++
                val renderer = processor.a
                val primary = request.f
                val size = request.b
                S.i.d(renderer.d as AtomicBoolean, true)
                S.i.c(renderer.f as Thread)
                // The primary flag chooses which texture name backs the new SurfaceTexture.
                val texture = SurfaceTexture(if (primary) renderer.o else renderer.p)
                texture.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(texture)
                request.b(surface, processor.G, R.d_2(processor, texture, surface))
                // Only the non-primary texture gets a frame listener. The primary one is just
                // stored in M.
                if (primary) {
                    processor.M = texture
                } else {
                    processor.N = texture
                    texture.setOnFrameAvailableListener(processor, processor.H)
                }
            }
            19 -> {
                val processor = first as R.e_2
                val output = second as Q.o_2
                // Same steps as kind 15, except for the processor type and the first argument
                // passed to L.d_2.
                val surface = output.c(processor.G, L.d_2(2, processor, output))
                processor.a.h(surface)
                processor.L.put(output, surface)
            }
            20 -> (first as ChannelResultHandler).success(second as String?)
            21 -> {
                val encoder = first as VideoEncoder
                val result = second as ChannelResultHandler
                val path = encoder.outputPath
                var durationUs = 0L
                try {
                    encoder.stopInput()
                    val codec = encoder.codec
                    if (codec != null) {
                        // Queue an empty end-of-stream buffer, then drain what is left.
                        val index = codec.dequeueInputBuffer(50_000L)
                        if (index >= 0) {
                            val last = encoder.lastPtsUs
                            val next = last + 1L
                            // The end-of-stream timestamp is one microsecond after the last queued
                            // frame. For example, a last value of 2,000,000 gives 2,000,001, so
                            // timestamps keep increasing.
                            encoder.lastPtsUs = if (next <= last) last + 1L else next
                            codec.queueInputBuffer(
                                index, 0, 0, encoder.lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                        }
                        encoder.drain(codec, true)
                    }
                    // The duration is read only if stopping and draining succeed. After an
                    // exception, 0 is reported.
                    durationUs = encoder.durationUs
                } catch (error: Throwable) {
                }
                // release runs after both success and failure, so the codec is always let go
                // before the reply.
                encoder.release()
                // The reply is posted to the main handler with the output path even when encoding
                // failed, and in that case durationUs is 0.
                encoder.mainHandler.post { result.success(mapOf("path" to path, "durationUs" to durationUs)) }
            }
            22 -> {
                val provider = first as S4.q<Any?>
                val value = second as s5.b_2<Any?>
                // A second call throws, because the check compares b with the shared S4.q.d value
                // that only an unset provider still holds.
                if (provider.b !== S4.q.d) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val handler: s5.a_2<Any?>
                // The handler is read and the fields are swapped inside one lock on the provider,
                // so concurrent readers see either the old state or the new state and never a mix.
                synchronized(provider) {
                    handler = provider.a
                    provider.a = null
                    provider.b = value
                }
                // The handler is called after the lock is released, so its work never runs while
                // the provider is locked.
                handler.e(value)
            }
            23 -> {
                val lazySet = first as S4.p_2<Any?>
                val provider = second as s5.b_2<Any?>
                // Both cases run under the same lock. While b is null the provider itself is
                // queued in a. Otherwise its value is fetched immediately, so a provider added
                // during the switch is not lost.
                synchronized(lazySet) {
                    if (lazySet.b == null) {
                        lazySet.a.add(provider)
                    } else {
                        lazySet.b.add(provider.get())
                    }
                }
            }
            24 -> {
                val entry = first as Map.Entry<*, *>
                val event = second as p5.a_2<Any?>
                (entry.key as p5.b_2<Any?>).a(event)
            }
            25 -> {
                val factory = first as T4.a_2
                val runnable = second as Runnable
                // Priority and strict-mode policy apply to the thread running this runner, and
                // they stay set on that thread after the wrapped runnable returns. A null policy
                // leaves the current one unchanged.
                android.os.Process.setThreadPriority(factory.c)
                val policy = factory.d
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                runnable.run()
            }
            26 -> {
                val callable = first as Callable<*>
                val future = (second as A5.c_2).F as T4.i<Any?>
                // The call's value goes to future.i and an Exception goes to future.j. An Error is
                // not caught and escapes run.
                try {
                    future.i(callable.call())
                } catch (e: Exception) {
                    future.j(e)
                }
            }
            27 -> {
                val ctx = first as Context
                val store = second as ModelStore
                try {
                    // The number-word tables are loaded from assets before the detector starts,
                    // and the transliterator is attached before the detector is used.
                    Lexicon.load(
                        ctx.assets.open("pii/number_words.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
                    )
                    ChatNumberWords.load(
                        ctx.assets.open("pii/chat_number_words.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
                    )
                    ChatNumberWords.transliterate = NonLatinTransliterator.INSTANCE::toLatin
                    PiiDetector.INSTANCE.start(ctx)

                    // The update callback is registered before the fallback load below, so a
                    // delivered model file can replace whatever the settings supply.
                    ModelRegistry.register(
                        "pii-model",
                        { file: File -> PiiDetector.installModel("pii-model", file.readBytes()) },
                        { error: Throwable -> Log.w("PII", "[PII] pii-model update failed", error) },
                    )
                    // The model from settings is used only if no model has been loaded yet. Its
                    // name is built from the version, so version 3 loads as "pii-v3".
                    if (PiiDetector.sttModel == null) {
                        val active = store.activeModel()
                        if (active != null) {
                            PiiDetector.installModel("pii-v${active.version}", active.file.readBytes())
                        }
                    }

                    ModelRegistry.register(
                        "pii-refusal",
                        { file: File -> PiiDetector.hostModel = PolicyRule(file.readBytes()) },
                        { error: Throwable -> Log.w("PII", "[PII] pii-refusal update failed", error) },
                    )
                    // Debug override from the app's external files directory.
                    if (PiiDetector.debuggable) {
                        val override = File(ctx.getExternalFilesDir(null), "moderation_test/pii-refusal.bin")
                            .takeIf { it.exists() }
                        if (override != null) {
                            val model = PolicyRule(override.readBytes())
                                .takeIf { it.labels == listOf("REFUSE") }
                            if (model != null) {
                                PiiDetector.hostModel = model
                                Log.i("PII", "[PII] refusal model from $override (debug)")
                            }
                        }
                    }
                    // The null check and the creation share one lock on PiiDetector, so running
                    // this branch twice still creates only one maintenance executor.
                    synchronized(PiiDetector.INSTANCE) {
                        if (PiiDetector.scheduler == null) {
                            PiiDetector.scheduler = Executors
                                .newSingleThreadScheduledExecutor(NamedThreadFactory(10))
                                .apply {
                                    // The first run is five seconds after creation. Each later run
                                    // starts five seconds after the previous one finishes, so runs
                                    // never overlap.
                                    scheduleWithFixedDelay(
                                        MaintenanceTask(4),
                                        5000L,
                                        5000L,
                                        TimeUnit.MILLISECONDS,
                                    )
                                }
                        }
                    }
                    ModelRegistry.register(
                        "segmentation-multiclass",
                        { file: File ->
                            // kind 3 reloads the mask from this file after a background free
                            PersonMask.maskFile = file
                            PersonMaskLoader.load(file)?.let { mask ->
                                val previous = PersonMask.current
                                // The new mask becomes current before the previous interpreter is
                                // closed. A load that returns null leaves the current mask
                                // untouched.
                                PersonMask.current = mask
                                previous?.interpreter?.close()
                            }
                        },
                        { error: Throwable -> Log.w("PII", "[PII] segmentation-multiclass update failed", error) },
                    )

                    // Debug override from the app's external files directory.
                    if (PiiDetector.debuggable) {
                        val override = File(ctx.getExternalFilesDir(null), "moderation_test/segmentation-multiclass.tflite")
                            .takeIf { it.exists() }
                        if (override != null) {
                            PersonMaskLoader.load(override)?.let {
                                val previous = PersonMask.current
                                PersonMask.current = it
                                previous?.interpreter?.close()
                                Log.i("PII", "[PII] person mask from $override (debug)")
                            }
                        }
                    }
                } catch (error: Throwable) {
                    // A failure stops the remaining steps, but tables, models and registrations
                    // set up earlier stay in effect.
                    Log.e("PII", "[PII] model failed to load", error)
                }
            }
            28 -> {
                val config = first as C.c_2?
                val owner = second as A.v0_2
                val set = HashSet<Any?>()
                if (config != null) {
                    set.addAll(config.a)
                }
                owner.K as A.G0_2
            }
            else -> {
                // Any kind not matched above, including negative values and values from 29 up, is
                // handled as the end of a call.
                val metrics = first as CallMetrics
                val listener = second as SummaryListener
                // A failed or disconnected signal is ignored, so the summary is always delivered.
                try {
                    val signal = metrics.signal
                    if (signal.connected) {
                        signal.send("call_end")
                    }
                } catch (error: Throwable) {
                }
                // The counters are read after the signal attempt and passed to CallSummary in the
                // order frames, bytes, elapsed.
                val bytes = metrics.byteCount.get()
                val frames = metrics.frameCount.get()
                val elapsed = metrics.elapsedMs.get()
                listener.onCallEnded(CallSummary(frames, bytes, elapsed))
            }
        }
    }
}
