/*
 * Packs one of many deferred actions and up to three untyped arguments into a single Runnable, so
 * callers can post it to a handler or an executor. run() switches on kind and casts first, second
 * and third to the types that branch expects, so the arguments given at construction must match
 * the kind or run() throws ClassCastException. Each branch passes the work to another component:
 * it completes futures, starts emoji metadata loading, forwards WebView callbacks over a message
 * channel, releases audio tracks, starts an audio device switch, or forwards to renderer helpers.
 * Kinds 8 and 15 have their own constructors that fix the kind, and any kind above 22 falls
 * through to the video file renderer branch.
 */
package app.bridge

import ai.sellevik.app.MainActivity
import ai.sellevik.app.ScreenShareService

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.lifecycle.LifecycleOwner

import api.Payload
import audio.AudioOutput
import audio.ListenerTask
import audioswitch.DeviceScanner
import audioswitch.LegacyAudioSwitch
import audioswitch.ModernAudioSwitch
import capture.CaptureController
import capture.ConfigSnapshot
import com.google.common.collect.ImmutableList
import common.MediaQueueTracker
import io.flutter.plugin.common.BasicMessageChannel
import concurrent.Completer
import config.Config
import devices.DeviceChangeMonitor
import emoji.BackgroundEmojiLoader
import emojicompat.ExecutorLoaderCallback
import emojicompat.FontMetadataLoader
import emojiconfig.EmojiConfigFactory
import emojiconfig.LoaderCallback
import events.ReleaseListener
import handlers.Callbacks
import logging.SwitchLog
import app.tasks.DartDeliveryTask
import io.flutter.plugin.common.MethodChannel
import model.Request
import pipeline.PendingCall
import pipeline.Processor
import pipeline.Source
import playercore.PlayerHolder
import playercore.PlayerImpl
import app.channel.LocalRecorder
import app.channel.RecordingSession
import kotlin.jvm.internal.Ref
import registry.EntryHandler
import results.Response
import rtc.AudioController
import rtc.AudioSwitchManager
import rtc.DeviceConfig
import rtc.DeviceListener
import rtc.SwitchCallback
import session.SessionController
import source.PeriodId
import tasks.ResultTask
import ui.ItemInfo
import ui.RequestHandler
import ui.Session
import app.bridge2.ReplyWrapper
import app.bridge2.WebViewClientHost

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor

import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Runs one of several deferred actions; [kind] selects the action and
 * [first], [second] and [third] carry its arguments.
 */
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Runnable {

    /**
     * Stores processor, request and extra as first, second and third with the given kind. Kinds 0
     * and 1 later read them back as Processor, Request, and Payload or Response.
     */
    constructor(processor: Processor, mapper: RequestMapper?, request: Request, extra: Any?, kind: Int) :
        this(processor, request, extra, kind)

    /**
     * Fixes kind to 8, so run() applies config to the capture controller's target and reports the
     * outcome through completer.
     */
    constructor(controller: CaptureController, config: Config, completer: Completer) :
        this(controller, config, completer, 8)

    /**
     * Fixes kind to 15, which is the SessionController counterpart of kind 8 and has the same
     * success and failure handling.
     */
    constructor(controller: SessionController, config: Config, completer: Completer) :
        this(controller, config, completer, 15)

    /**
     * Almost every cast uses as, not as?, so a mismatched or null argument throws from run()
     * instead of being skipped. Only kind 4 (first and third), kind 6 (third) and kind 12 (third)
     * cast to nullable types.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val task = first as Processor
                val request = second as Request
                val payload = third as Payload
                // The request is converted with RequestMapper.map before it is submitted. Kind 1
                // does the same conversion before it completes with a response.
                task.submit(RequestMapper.map(request), payload)
            }
            1 -> {
                val task = first as Processor
                val request = second as Request
                val response = third as Response
                task.complete(RequestMapper.map(request), response)
            }
            2 -> {
                val loader = first as BackgroundEmojiLoader
                val emojiStartCallback = second as LoaderCallback
                val threadPoolExecutor = third as ThreadPoolExecutor
                // Any failure is reported to the callback and the executor is shut down, so a
                // failed start leaves no running pool. Failures include a missing provider and a
                // metadata loader that is not a FontMetadataLoader, where the cast throws.
                try {
                    val emojiProvider = EmojiConfigFactory.create(loader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val fontLoader = emojiProvider.metadataLoader as FontMetadataLoader
                    // The executor is set while holding the loader's own lock. The load then
                    // starts with a callback wrapper that carries the same executor.
                    synchronized(fontLoader.lock) { fontLoader.executor = threadPoolExecutor }
                    emojiProvider.metadataLoader.load(ExecutorLoaderCallback(emojiStartCallback, threadPoolExecutor))
                } catch (throwable: Throwable) {
                    emojiStartCallback.onFailed(throwable)
                    threadPoolExecutor.shutdown()
                }
            }
            3 -> {
                val viewGroup = first as ViewGroup
                val view = second as View
                val effect = third as AnimationEffectHolder
                // The view transition is ended before the effect's controller is told that the
                // effect is complete.
                viewGroup.endViewTransition(view)
                val info = effect.info
                val controller = info.controller as EffectControllerHolder
                controller.complete(effect)
            }
            4 -> {
                val throwable = first as Throwable?
                val call = second as PendingCall
                val any = third as List<*>?
                if (throwable != null) {
                    call.completer.fail(throwable)
                } else {
                    call.completer.succeed(any)
                }
            }
            5 -> {
                val sources = first as ArrayList<*>
                val lifecycleOwner = second as LifecycleOwner
                val tag = third as String
                try {
                    // Picks the first Source whose id equals tag and returns from run() if none
                    // matches. Every element must be a Source or the cast throws. An
                    // IllegalArgumentException from the lookup or the state call is caught and
                    // dropped, so the task ends quietly.
                    val source = sources.find { (it as Source).id() == tag } as Source? ?: return
                    source.state()?.removeObservers(lifecycleOwner)
                } catch (_: IllegalArgumentException) {
                }
            }
            6 -> {
                val holder = first as PlayerHolder
                val queueBuilder = second as ImmutableList.Builder<Any>
                val readingPeriod = third as PeriodId?
                with(holder.analytics) {
                    val queue = queueBuilder.build()
                    checkNotNull(player)
                    // An immutable copy of the built queue is stored, and findCurrentPeriod later
                    // searches that same copy.
                    val queueCopy: ImmutableList<Any> = ImmutableList.copyOf(queue)
                    queueTracker.queue = queueCopy
                    // For a non-empty queue the first entry becomes the playing period, and the
                    // third argument becomes the reading period, so a null there throws. With an
                    // empty builder both fields keep their old values and a null third argument is
                    // accepted.
                    if (!queue.isEmpty()) {
                        queueTracker.playingPeriod = queue[0] as PeriodId
                        queueTracker.readingPeriod = checkNotNull(readingPeriod)
                    }
                    // The current period is computed only when none is set yet. It is derived from
                    // the player, the stored copy, the playing period and the tracked period.
                    if (queueTracker.currentPeriod == null) {
                        queueTracker.currentPeriod = MediaQueueTracker.findCurrentPeriod(
                            player,
                            queueCopy,
                            queueTracker.playingPeriod,
                            queueTracker.period
                        )
                    }
                    // Timelines are refreshed last, after the queue fields are in place. The
                    // player must be a PlayerImpl.
                    queueTracker.updateTimelines((player as PlayerImpl).currentTimeline())
                }
            }
            7 -> {
                val controller = first as CaptureController
                val runnable = second as Runnable
                val runnable2 = third as Runnable
                // Exactly one of the two runnables runs, chosen by the controller's active flag at
                // the moment the task runs. Kind 16 does the same for a SessionController.
                if (controller.active) {
                    runnable.run()
                } else {
                    runnable2.run()
                }
            }
            8 -> {
                val controller = first as CaptureController
                val config = second as Config
                val completer = third as Completer
                try {
                    // On success the completer is set to null. A RuntimeException from applyConfig
                    // goes into the completer instead of escaping run(), but other Throwables are
                    // not caught here.
                    controller.target.applyConfig(config)
                    completer.set(null)
                } catch (runtimeException: RuntimeException) {
                    completer.setException(runtimeException)
                }
            }
            9 -> {
                val handler = first as EntryHandler
                val snapshot = second as ConfigSnapshot
                val entry = third as Map.Entry<*, *>
                // Hands the snapshot and the entry straight to the handler.
                handler.handleEntry(snapshot, entry)
            }
            10 -> {
                val client = first as WebViewClientHost
                val webView = second as WebView
                val clientCertRequest = third as ClientCertRequest
                val proxyApi = client.host
                val callback = PigeonReplyCallback(8)
                val registrar = proxyApi.pigeonRegistrar
                // When the client is not registered in the instance manager, a missing-instance
                // failure is built and nothing is sent over the channel.
                if (!registrar.instanceManager.containsInstance(client)) {
                    Strings.error(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = registrar.binaryMessenger
                    val codec = registrar.createMessageCodec()
                    // Sends the client, the WebView and the certificate request as a three-element
                    // list on the named channel, using the registrar's messenger and codec. The
                    // reply goes to a ReplyWrapper of kind 21 that wraps callback.
                    BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        codec,
                        null,
                        14
                    ).send(listOf(client, webView, clientCertRequest), ReplyWrapper(21, callback))
                }
            }
            11 -> {
                val client = first as WebViewClientHost
                val webView = second as WebView
                val webResourceRequest = third as WebResourceRequest
                val proxyApi = client.host
                val callback = PigeonReplyCallback(8)
                val registrar = proxyApi.pigeonRegistrar
                // Follows the same sequence as kind 10, but for the requestLoading channel with a
                // reply handler of kind 22.
                if (!registrar.instanceManager.containsInstance(client)) {
                    Strings.error(
                        "missing-instance-error",
                        "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = registrar.binaryMessenger
                    val codec = registrar.createMessageCodec()
                    BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        codec,
                        null,
                        14
                    ).send(listOf(client, webView, webResourceRequest), ReplyWrapper(22, callback))
                }
            }
            12 -> {
                val channel = first as MethodChannel
                // Builds a two-entry map with the keys status and detail, then invokes
                // installStatus on the channel without a result callback.
                val entries = arrayOfNulls<Pair<String, String?>>(2)
                val status = second as String
                val detail = third as String?
                entries[0] = Pair("status", status)
                entries[1] = Pair("detail", detail)
                channel.invokeMethod("installStatus", mapOf(*entries.requireNoNulls()), null)
            }
            13 -> {
                val recorder = first as LocalRecorder
                val result = second as MethodChannel.Result
                val hashMap = third as Map<*, *>
                // The registry's current recorder is cleared only if it is this exact instance,
                // compared by identity, so a different recorder registered since then stays in
                // place. The result succeeds with the map in both cases.
                if (RecordingSession.recorder === recorder) {
                    RecordingSession.recorder = null
                }
                result.success(hashMap)
            }
            14 -> {
                val done = first as Ref.BooleanRef
                val handler = second as Handler
                val result = third as MethodChannel.Result
                // The pending start result on ScreenShareService is cleared first. The start is
                // then completed through MainActivity with a timeout message.
                ScreenShareService.pendingResultCallback = null
                MainActivity.completeStart(done, handler, result, "foreground service did not start in time")
            }
            15 -> {
                val controller = first as SessionController
                val config = second as Config
                val completer = third as Completer
                try {
                    controller.target.applyConfig(config)
                    completer.set(null)
                } catch (runtimeException: RuntimeException) {
                    completer.setException(runtimeException)
                }
            }
            16 -> {
                val controller = first as SessionController
                val runnable = second as Runnable
                val runnable2 = third as Runnable
                if (controller.active) {
                    runnable.run()
                } else {
                    runnable2.run()
                }
            }
            17 -> {
                val audioTrack = first as AudioTrack
                val handler = second as Handler
                val listener = third as ReleaseListener
                try {
                    // flush and release run inside try, so the listener post and the counter
                    // update in finally happen even if either of them throws.
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // The listener task is posted only while the handler's looper thread is still
                    // alive.
                    if (handler.looper.thread.isAlive) {
                        handler.post(ListenerTask(0, listener))
                    }
                    // The shared release executor is shut down once the last pending release is done.
                    synchronized(AudioOutput.releaseLock) {
                        // The counter is decremented under the lock. For example, if two releases
                        // are pending, the first leaves 1 and the second reaches 0; at 0 the
                        // executor is shut down and the field is set to null.
                        val i = --AudioOutput.pendingReleaseCount
                        if (i == 0) {
                            val scheduledExecutorService = AudioOutput.releaseExecutor
                            scheduledExecutorService.shutdown()
                            AudioOutput.releaseExecutor = null
                        }
                    }
                }
            }
            18 -> {
                val manager = first as AudioSwitchManager
                val listener = second as DeviceListener
                val preferredDevices = (third as DeviceConfig).preferredDevices
                // The switch is created only when the manager has none. Otherwise the cached one
                // is reused and the construction below is skipped.
                var audioSwitch = manager.audioSwitch
                if (audioSwitch == null) {
                    val context = manager.context
                    val callback = SwitchCallback(0)
                    // API level 31 and above builds the modern switch, with a device scanner and a
                    // change monitor on a main-looper handler. Older levels build the legacy
                    // switch. Both receive the preferred device list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val log = SwitchLog(false)
                        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val scanner = DeviceScanner(context, log, audioManager, callback)
                        val mainLooper = Looper.getMainLooper()
                        val handler = Handler(mainLooper)
                        val monitor = DeviceChangeMonitor(audioManager, handler, log)
                        audioSwitch = ModernAudioSwitch(context, callback, monitor, log, preferredDevices, scanner, 0)
                    } else {
                        audioSwitch = LegacyAudioSwitch(context, false, callback, preferredDevices)
                    }
                    // The listener is attached and the logger set before the switch is stored on
                    // the manager.
                    AudioSwitchManager.attach(audioSwitch, listener)
                    audioSwitch.setLogger(Callbacks(7))
                    manager.audioSwitch = audioSwitch
                }
                // start and selectDevices run only while started is false, and the flag is set
                // afterward. A later task with a different preferred list therefore does not
                // reselect devices.
                if (!manager.started) {
                    audioSwitch.start()
                    audioSwitch.selectDevices(preferredDevices)
                    manager.started = true
                }
            }
            19 -> {
                val javaAudioDeviceModule = first as JavaAudioDeviceModule
                val controller = second as AudioController
                val mainHandler = controller.mainHandler
                val result = third as MethodChannel.Result
                try {
                    // Stopping is requested on the calling thread. Success or failure is then
                    // posted to the controller's main handler, so the result is answered on
                    // that handler's thread.
                    javaAudioDeviceModule.requestStopRecording()
                    mainHandler.post(ResultTask(result, 3))
                } catch (throwable: Throwable) {
                    mainHandler.post(DartDeliveryTask(19, result, throwable))
                }
            }
            20 -> {
                val requestHandler = first as RequestHandler
                val key = second as String
                val info = third as ItemInfo
                // owner.target must be a Session.
                val session = requestHandler.owner.target as Session
                val view = session.view
                // The key is always stored. When an item is present, it goes into the cache at the
                // info's position and the view is marked dirty. refresh runs either way.
                session.key = key
                val item = info.item()
                if (item != null) {
                    view.host.cache.items.put(info.position(), item)
                    view.dirty = true
                }
                view.refresh()
            }
            21 -> {
                val eglRenderer = first as EglRenderer
                val countDownLatch = second as CountDownLatch
                val frameListener = third as EglRenderer.FrameListener
                // Forwards the renderer, the latch and the frame listener unchanged to a static
                // EglRenderer helper.
                EglRenderer.removeFrameListenerOnRenderThread(eglRenderer, countDownLatch, frameListener)
            }
            22 -> {
                val eglRenderer = first as EglRenderer
                val countDownLatch = second as CountDownLatch
                val renderListener = third as EglRenderer.RenderListener
                // Forwards the renderer, the latch and the render listener unchanged to a static
                // EglRenderer helper.
                EglRenderer.removeRenderListenerOnRenderThread(eglRenderer, countDownLatch, renderListener)
            }
            else -> {
                // Reached for every kind not listed above, including negative values. The
                // arguments must be a VideoFileRenderer, an I420 buffer and a frame.
                val videoFileRenderer = first as VideoFileRenderer
                val buffer = second as VideoFrame.I420Buffer
                val frame = third as VideoFrame
                VideoFileRenderer.writeFrameOnFileThread(videoFileRenderer, buffer, frame)
            }
        }
    }
}
