/*
 * Bridges Flutter method calls to a single realtime audio engine and streams the engine's
 * callbacks back as typed event maps. connect first tears down any previous engine, then creates a
 * new one and configures codecs, capture, playback, optional volume indication and optional frame
 * observers before connecting. It answers with a map of each step's return code, keyed by step
 * name. Other calls run against the current engine through withEngine, while release is the one
 * teardown path shared by connect, disconnect and detachment. The engine field is the shared state
 * that gates the 200 ms meter loop, withEngine and release.
 */
package com.zalbevio.aoq_realtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.alibaba.aoq.clientsdk.AoqClientEngine
import com.alibaba.aoq.clientsdk.AoqClientListener

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Locale

/**
 * Flutter bridge to [AoqClientEngine]. Calls arrive on the "aoq_realtime" method channel; engine
 * callbacks are posted to [main] and delivered as maps on the "aoq_realtime/events" event channel.
 */
class AoqRealtimePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private lateinit var context: Context
    private lateinit var methods: MethodChannel
    private lateinit var events: EventChannel

    /**
     * Set by onListen and cleared by onCancel; emit reads it only when its posted block runs, so
     * events produced while nobody listens are dropped.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * Non-null only between a successful createEngine in connect and the next release.
     */
    private var engine: AoqClientEngine? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Whatever the meter reports is forwarded as a "playback" event carrying audible and ms.
     */
    private val meter = PlaybackMeter { audible, ms -> emit("playback", "audible" to audible, "ms" to ms) }
    @Volatile private var dump: UplinkDump? = null
    /**
     * One listener serves all three audio sources; which callbacks receive frames depends on the
     * sources enabled in connect.
     */
    private val frames = object : AoqClientListener.AoqAudioFrameListener {
        override fun onPlaybackAudioFrame(frame: AoqClientEngine.AoqAudioFrameData) { meter.onPlaybackAudioFrame(frame) }
        override fun onCapturedAudioFrame(frame: AoqClientEngine.AoqAudioFrameData) { dump?.cap?.write(frame) }
        override fun onPublishAudioFrame(track: AoqClientEngine.AoqTrackType, frame: AoqClientEngine.AoqAudioFrameData) { dump?.pub?.write(frame) }
    }
    private val meterTick = object : Runnable {
        // The loop keeps rescheduling itself every 200 ms only while an engine exists; release
        // also removes any pending post, so the loop stops at once.
        override fun run() { meter.tick(SystemClock.elapsedRealtime()); if (engine != null) main.postDelayed(this, 200) }
    }
    private val listener = object : AoqClientListener() {
        override fun onAudioDeviceFocusChanged(focus: Int) { emit("focus", "focus" to focus) }
        override fun onAudioDeviceInterrupted(began: Boolean) { emit("interrupted", "began" to began) }
        override fun onAudioDeviceRouteChanged(route: Int) { emit("route", "route" to route) }
        override fun onAudioDeviceStateChanged(state: AoqClientEngine.AoqAudioDeviceState) {
            // The enum prefix is stripped, so a name like "AoqAudioDeviceFoo" is sent as "Foo"; a
            // null state is sent as "".
            emit("device",
                "state" to (state.state?.name?.removePrefix("AoqAudioDevice") ?: ""),
                "reason" to state.reason)
        }
        override fun onConnectionStatusChange(status: AoqClientEngine.AoqConnectionStatus) {
            // The prefix is stripped and the rest lowercased, so "AoqConnectionStatusFoo" is sent
            // as "foo".
            emit("status", "status" to status.name.removePrefix("AoqConnectionStatus").lowercase(Locale.ROOT))
        }
        override fun onDataMsg(msg: AoqClientEngine.AoqDataMsg) {
            // A message with null data produces no event; the bytes are decoded as UTF-8.
            val data = msg.data ?: return
            emit("data", "text" to String(data, Charsets.UTF_8))
        }
        // Errors and warnings share the "error" type, and the fatal flag tells them apart.
        override fun onError(code: Int, message: String?) {
            emit("error", "code" to code, "message" to (message ?: ""), "fatal" to true)
        }
        override fun onLocalAudioVolumeIndication(volume: AoqClientEngine.AoqAudioVolume) {
            emit("volume", "volume" to volume.volume, "speech" to volume.isSpeech)
        }
        override fun onStats(stats: AoqClientEngine.AoqStats) {
            // Stats without networkStats are skipped; the bitrates are divided by 1000 to fill the
            // Kbps keys.
            val network = stats.networkStats ?: return
            emit("stats",
                "rtt" to network.rtt,
                "loss" to network.loss,
                "sendKbps" to network.sendBitrate / 1000,
                "recvKbps" to network.recvBitrate / 1000)
        }
        override fun onWarning(code: Int, message: String?) {
            emit("error", "code" to code, "message" to (message ?: ""), "fatal" to false)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Kept for filesDir, which connect uses for the engine work directory and the dump
        // directory.
        context = binding.applicationContext
        methods = MethodChannel(binding.binaryMessenger, "aoq_realtime").also { it.setMethodCallHandler(this) }
        events = EventChannel(binding.binaryMessenger, "aoq_realtime/events").also { it.setStreamHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Releasing before unhooking the channels means no engine or meter loop outlives the
        // plugin.
        release()
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) { this.sink = sink }
    override fun onCancel(arguments: Any?) { sink = null }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Does not need an engine; answers "" when the SDK version can't be read.
            "version" -> result.success(runCatching { AoqClientEngine.getVersion() }.getOrDefault(""))
            "connect" -> connect(call.arguments as? Map<*, *> ?: emptyMap<String, Any>(), result)
            "enableSendAudio" -> withEngine(result) {
                // A missing or non-boolean argument counts as false; the same holds for mute and
                // on below.
                enableSendMediaStream(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio,
                    call.argument<Boolean>("enable") == true)
            }
            "muteCapture" -> withEngine(result) {
                muteAudioCapture(call.argument<Boolean>("mute") == true)
            }
            "setSpeakerphone" -> withEngine(result) {
                enableSpeakerphone(call.argument<Boolean>("on") == true)
            }
            "send" -> withEngine(result) {
                val payload = AoqClientEngine.AoqDataMsg()
                // A missing json argument sends an empty payload instead of failing.
                payload.data = (call.argument<String>("json") ?: "").toByteArray(Charsets.UTF_8)
                sendDataMsg(payload)
            }
            "interruptPlayback" -> withEngine(result) {
                // The fade defaults to 100 ms when fadeMs is absent.
                interruptAudioPlayer(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio,
                    call.argument<Int>("fadeMs") ?: 100)
            }
            "disconnect" -> { release(); result.success(0) }
            else -> result.notImplemented()
        }
    }

    private fun connect(args: Map<*, *>, result: MethodChannel.Result) {
        // Releasing first makes a repeated connect replace the old engine rather than run two at
        // once.
        release()
        val voipMode = args["voipMode"] as? Boolean ?: false

        // Engine creation may throw; report it as an "unsupported" error instead of letting it escape.
        engine = try {
            // The work directory is filesDir/aoq; the result of mkdirs is not checked.
            val workDir = File(context.filesDir, "aoq").apply { mkdirs() }.absolutePath
            AoqClientEngine.createEngine(context, AoqClientEngine.AoqCreateConfig().also { it.workDir = workDir }, listener)
        } catch (t: Throwable) {
            // The return happens before assignment, so engine stays null after the release above.
            result.error("unsupported", t.message ?: t.javaClass.simpleName, null)
            return
        }
        // Any codec value other than "pcm", including a missing one, selects Opus.
        val codec = if (args["codec"] == "pcm") AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioPCM
                    else AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioOpus
        // No step is aborted on a nonzero code; every result is collected here and returned
        // together.
        val report = mutableMapOf<String, Int>()

        // Sending starts switched off, so Dart must call enableSendAudio to publish audio.
        report["send_off"] = engine!!.enableSendMediaStream(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, false)
        // By default the encoder runs at 16000 Hz and the decoder at 24000 Hz, both mono.
        report["encoder"] = engine!!.setAudioEncoderConfig(audioCodec(codec, args["encoderSampleRate"] as? Int ?: 16_000))
        report["decoder"] = engine!!.setAudioDecoderConfig(audioCodec(codec, args["decoderSampleRate"] as? Int ?: 24_000))
        report["capture"] = engine!!.startAudioCapture(AoqClientEngine.AoqAudioCaptureConfig().also {
            it.channel = 1; it.isExternal = false; it.isVoipMode = voipMode
        })
        report["player"] = engine!!.startAudioPlayer(AoqClientEngine.AoqAudioPlaybackConfig().also {
            it.channel = 1; it.isExternal = false; it.isVoipMode = voipMode; it.isDefaultSpeaker = args["defaultSpeaker"] as? Boolean ?: true
        })
        // When the interval is absent or 0 or less, volume indication is not enabled and the
        // report has no "volume" key.
        val volumeInterval = args["volumeIntervalMs"] as? Int ?: 0
        if (volumeInterval > 0) {
            report["volume"] = engine!!.enableLocalAudioVolumeIndication(AoqClientEngine.AoqAudioVolumeIndicationConfig().also {
                it.interval = volumeInterval; it.smooth = 3; it.reportSpeech = true
            })
        }
        val wantObserver = args["observePlayback"] == true
        val wantDump = args["dumpUplink"] == true
        // The observer is registered once whenever either feature is wanted, even though it serves
        // up to three sources.
        if (wantObserver || wantDump) report["observer_set"] = engine!!.setAudioFrameObserver(frames)
        if (wantObserver) {
            report["observer"] = engine!!.enableAudioFrameObserver(
                true, AoqClientEngine.AoqAudioSource.AoqAudioSourcePlayback, observerConfig())
            // Starts the meter loop, which runs until release.
            main.postDelayed(meterTick, 200)
        }
        if (wantDump) {
            // The dump is created before its sources are enabled, so it already exists when
            // captured and publish frames reach the listener.
            dump = UplinkDump(File(context.filesDir, "aoq_dump").apply { mkdirs() })
            report["dump_cap"] = engine!!.enableAudioFrameObserver(
                true, AoqClientEngine.AoqAudioSource.AoqAudioSourceCaptured, observerConfig())
            report["dump_pub"] = engine!!.enableAudioFrameObserver(
                true, AoqClientEngine.AoqAudioSource.AoqAudioSourcePublish, observerConfig())
        }
        // Connecting comes last, after all media setup, and its code is the final entry in the
        // report.
        report["connect"] = engine!!.connect(connectConfig(args))
        result.success(report)
    }

    private fun connectConfig(args: Map<*, *>): AoqClientEngine.AoqConnectConfig {
        // Only the subscribed audio track follows streamPlayback; the published tracks and the
        // data track always use segment mode.
        val playbackTrackMode = if (args["streamPlayback"] == true) AoqClientEngine.AoqTrackMode.AoqTrackModeStream
            else AoqClientEngine.AoqTrackMode.AoqTrackModeSegment
        val config = AoqClientEngine.AoqConnectConfig()
        config.token = args["token"] as? String ?: ""
        config.sid = args["sid"] as? String ?: ""
        config.certFingerprint = args["certFingerprint"] as? String ?: ""
        config.workspaceIdHash = args["workspaceIdHash"] as? String ?: ""
        // Entries that are not maps are skipped.
        val relays = (args["relayEndpoints"] as? List<*>).orEmpty().mapNotNull { raw ->
            val map = raw as? Map<*, *> ?: return@mapNotNull null
            AoqClientEngine.AoqRelayEndpoint().also {
                it.endpoint = map["endpoint"] as? String ?: ""
                // Reading as Number accepts any numeric boxing; ports default to 0 and routeIndex
                // defaults to -1.
                it.port = (map["port"] as? Number)?.toInt() ?: 0
                it.tcpPort = (map["tcpPort"] as? Number)?.toInt() ?: 0
                it.routeIndex = (map["routeIndex"] as? Number)?.toInt() ?: -1
            }
        }
        config.relayEndpoints = relays
        // Audio and data are both published and both subscribed.
        config.publishTracks = listOf(track(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio), track(AoqClientEngine.AoqTrackType.AoqTrackTypeData))
        config.subscribeTracks = listOf(
            track(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, playbackTrackMode),
            track(AoqClientEngine.AoqTrackType.AoqTrackTypeData))
        return config
    }

    private fun audioCodec(codec: AoqClientEngine.AoqEncoderType, sampleRate: Int) =
        AoqClientEngine.AoqAudioCodecConfig().also {
            it.trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeAudio
            it.codecType = codec; it.sampleRate = sampleRate; it.channel = 1
        }

    private fun track(
        trackType: AoqClientEngine.AoqTrackType,
        trackMode: AoqClientEngine.AoqTrackMode = AoqClientEngine.AoqTrackMode.AoqTrackModeSegment,
    ) = AoqClientEngine.AoqTrackParam().also { it.trackType = trackType; it.trackMode = trackMode }

    // 16 kHz mono, read-only observer.
    private fun observerConfig() = AoqClientEngine.AoqAudioObserverConfig().also {
        it.sampleRate = 16_000
        it.channels = 1
        it.mode = AoqClientEngine.AoqAudioObserverMode.AoqAudioObserverModeReadOnly
    }

    private fun release() {
        main.removeCallbacks(meterTick)
        // With no engine the method stops after cancelling the meter loop, so the meter and dump
        // are left untouched.
        val current = engine ?: return
        // Clearing the field before teardown makes meterTick and withEngine treat the engine as
        // gone even if disconnect throws.
        engine = null
        // Failures while tearing down are ignored.
        runCatching { current.disconnect() }
        // destroy is called on the class, not on the instance.
        runCatching { AoqClientEngine.destroy() }
        meter.reset()
        dump?.close(); dump = null
    }

    private fun emit(type: String, vararg payload: Pair<String, Any?>) {
        val event = mapOf("type" to type) + payload
        // Delivery is moved to the main looper, because engine callbacks arrive there only through
        // this post.
        main.post {
            val current = sink ?: return@post
            current.success(event)
        }
    }

    private fun withEngine(result: MethodChannel.Result, action: AoqClientEngine.() -> Int) {
        // The engine call's integer code is returned as success; with no engine, the call fails
        // with "not_connected".
        val current = engine ?: return result.error("not_connected", "engine not created", null)
        result.success(current.action())
    }
}
