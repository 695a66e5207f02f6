/*
 * Routes Flutter method-channel calls to Android features, with the constructor's channel number
 * fixing which group of methods one handler instance answers. Each call is matched first on that
 * number and then on the method name, and any unrecognised name gets notImplemented. State is
 * shared through fields on MainActivity (initialLink, activeToneGenerator, toneGenerator) and
 * through static fields on MeetingService and ScreenShareService. Those statics let later calls
 * such as update or status see the service state, and let screen-share start results come back
 * asynchronously.
 */
package app.channel

import app.bridge.DispatchTask
import app.bridge.ResultCallback
import app.bridge.ServiceLauncher
import app.bridge.Strings
import ai.sellevik.app.MainActivity
import ai.sellevik.app.MeetingService
import ai.sellevik.app.ScreenShareService

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle

import com.valsaza.webrtc.OrientationAwareScreenCapturer
import com.valsaza.webrtc.audio.ScreenAudioCapture

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 平台方法通道处理器 — 按 [channel] 编号分派到对应通道的方法集。
 */
class PlatformCallRouter(
    private val activity: MainActivity,
    private val channel: Int,
) : MethodChannel.MethodCallHandler {

    /**
     * Runs the branch for this instance's channel. The argument types are checked inside each
     * branch, so wrong or missing arguments fall back to defaults or to an error reply rather than
     * throwing out of this method.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (channel) {
            CH_LINK -> {
                // 取出并清空 initialLink
                if (call.method == "takeLink") {
                    // Reading the link and then clearing it hands it out at most once: a second
                    // takeLink returns null until the activity sets initialLink again.
                    val initialLink = activity.initialLink
                    activity.initialLink = null
                    result.success(initialLink)
                } else {
                    result.notImplemented()
                }
            }
            CH_MEETING_FGS -> {
                // 会议前台服务：start / update / stop / status
                val intent = Intent(activity, MeetingService::class.java)
                try {
                    when (call.method) {
                        "start" -> {
                            MainActivity.applyMeetingExtras(intent, call, "ai.sellevik.app.meeting.START")
                            // On Android O and above the launch goes through ServiceLauncher;
                            // older versions use plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceLauncher.launch(activity, intent)
                            else activity.startService(intent)
                            result.success(true)
                        }
                        "update" -> {
                            // 服务未运行时返回 false，不启动服务
                            if (!MeetingService.serviceRunning) { result.success(false); return }
                            MainActivity.applyMeetingExtras(intent, call, "ai.sellevik.app.meeting.UPDATE")
                            // This point is reached only when serviceRunning is true, and the
                            // update is sent with plain startService on every SDK level.
                            activity.startService(intent)
                            result.success(true)
                        }
                        "stop" -> { activity.stopService(intent); result.success(true) }
                        "status" -> result.success(mapOf(
                            "running" to MeetingService.serviceRunning,
                            "error" to MeetingService.lastStartError,
                        ))
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    // The message joins the exception's simple class name and its message, for
                    // example "IllegalStateException: " followed by the text. The error code lets
                    // the Dart side tell this case apart.
                    result.error("meeting_fgs_failed", Strings.concat(e.javaClass.simpleName, ": ", e.message), null)
                }
            }
            CH_TONE -> {
                /* 复用单个 ToneGenerator，新播放前先释放旧的 */
                when (call.method) {
                    "playTone" -> {
                        // The duration is clamped. A missing ms gives 4000, 50 becomes 200 and
                        // 20000 becomes 15000.
                        val toneMs = (call.argument<Int>("ms") ?: 4000).coerceIn(200, 15000)
                        val tone = call.argument<Int>("tone") ?: TEST_TONE
                        try {
                            // The previous generator is released and the field cleared before a
                            // new one is built. If the constructor throws, activeToneGenerator is
                            // left null rather than pointing at a released object.
                            activity.activeToneGenerator?.release()
                            activity.activeToneGenerator = null
                            // The volume is 90 on ToneGenerator's 0–100 scale. The startTone
                            // result below is not checked, so this branch reports true whether or
                            // not the tone began.
                            val gen = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
                            activity.activeToneGenerator = gen
                            gen.startTone(tone, toneMs)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("tone_failed", e.message, null)
                        }
                    }
                    "stopTone" -> {
                        // With no active generator the null-safe calls do nothing, and the method
                        // still returns true.
                        activity.activeToneGenerator?.stopTone()
                        activity.activeToneGenerator?.release()
                        activity.activeToneGenerator = null
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            CH_TEST_TONE -> {
                /* 根据通话模式选择流类型：通信模式(MODE_IN_COMMUNICATION)走 VOICE_CALL，普通模式走 MUSIC。 */
                when (call.method) {
                    "playTestTone" -> {
                        // The duration is clamped. A missing ms gives 1500, 100 becomes 300 and
                        // 5000 becomes 3000.
                        val toneMs = (call.argument<Int>("ms") ?: 1500).coerceIn(300, 3000)
                        try {
                            // Any earlier test tone goes to stopTestTone before a new generator is
                            // stored in activity.toneGenerator, so the identity check in the
                            // delayed task compares against the newest one.
                            activity.stopTestTone()
                            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // 通话中用 VOICE_CALL 流，通话外用 MUSIC 流
                            val streamType = if (am.mode == AudioManager.MODE_IN_COMMUNICATION) {
                                AudioManager.STREAM_VOICE_CALL
                            } else {
                                AudioManager.STREAM_MUSIC
                            }
                            val gen = ToneGenerator(streamType, 80)
                            activity.toneGenerator = gen
                            // A tone that fails to start is cleaned up and reported as false, not
                            // as an error.
                            val started = gen.startTone(TEST_TONE, toneMs)
                            if (started) {
                                // 播放结束后停止；仅当仍是本次的 ToneGenerator 时才停止
                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (activity.toneGenerator === gen) activity.stopTestTone()
                                }, toneMs + 200L)
                                result.success(true)
                            } else {
                                activity.stopTestTone()
                                result.success(false)
                            }
                        } catch (e: Exception) {
                            // The cleanup runs before the error is returned, so a failed attempt
                            // leaves no generator behind.
                            activity.stopTestTone()
                            result.error("test_tone_failed", e.message, null)
                        }
                    }
                    "stopTestTone" -> {
                        activity.stopTestTone()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            CH_CLIP -> {
                when (call.method) {
                    "setSensitive" -> {
                        val text = call.argument<String>("text")
                        // A missing or non-string text returns a bad-args error naming the
                        // argument and stops there.
                        if (text == null) { result.error("bad-args", "text", null); return }
                        try {
                            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("", text)
                            // 标记为敏感内容，剪贴板预览中隐藏文本
                            val extras = PersistableBundle()
                            extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
                            clip.description.extras = extras
                            cm.setPrimaryClip(clip)
                            result.success(null)
                        } catch (e: Exception) {
                            // Only the exception's class name is returned, not its message.
                            result.error("clip-failed", e::class.java.simpleName, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            CH_KEEP_ON -> {
                when (call.method) {
                    "setKeepOn" -> { val on = call.arguments as? Boolean ?: false; activity.runOnUiThread(UiToggleTask(on, activity)); result.success(null) }
                    else -> result.notImplemented()
                }
            }
            CH_BRIGHTNESS -> {
                when (call.method) {
                    "setMax" -> { val on = call.arguments as? Boolean ?: false; activity.runOnUiThread(UiToggleTask(activity, on, 1)); result.success(null) }
                    else -> result.notImplemented()
                }
            }
            else -> {  // 屏幕共享服务通道
                // Any channel number outside the companion constants, negative or above 6, lands
                // in this screen-share branch.
                val intent = Intent(activity, ScreenShareService::class.java)
                when (call.method) {
                    "startService" -> {
                        // testDelayMs 限制在 0..3000 ms，大于 0 时作为 extra 传给服务
                        val done = kotlin.jvm.internal.Ref.BooleanRef()
                        val pendingMain = Handler(Looper.getMainLooper())
                        // Number is read so that an int or a long from Dart both work. For
                        // example, -5 becomes 0, 5000 becomes 3000, and 0 adds no extra.
                        var testDelayMs = (call.argument<Number>("testDelayMs") ?: 0).toLong()
                        if (testDelayMs < 0) testDelayMs = 0
                        if (testDelayMs > 3000) testDelayMs = 3000
                        if (testDelayMs > 0) intent.putExtra("test_delay_ms", testDelayMs)
                        // 启动结果由服务回调返回；4 秒后超时兜底
                        ScreenShareService.pendingResultCallback = ResultCallback(done, pendingMain, result, 1)
                        // Whichever fires first between the service callback and this 4-second
                        // timeout completes the result. Both get the same done and handler, as
                        // does the launch-failure path.
                        pendingMain.postDelayed(DispatchTask(done, pendingMain, result, 14), 4_000)
                        // The callback is stored and the timeout posted before the launch, so both
                        // are in place whether the launch returns or throws.
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceLauncher.launch(activity, intent)
                            else activity.startService(intent)
                        } catch (e: Exception) {
                            ScreenShareService.pendingResultCallback = null  // 解回调引用，避免重复 finish
                            // When the exception has no message, its simple class name is used as
                            // the failure text.
                            MainActivity.completeStart(done, pendingMain, result, e.message ?: e.javaClass.simpleName)
                        }
                    }
                    "stopService" -> {
                        // 幂等：未运行也返回 true
                        try {
                            activity.stopService(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("fgs_stop_failed", e.message, null)
                        }
                    }
                    "screenAudioSet" -> {
                        // A missing or null on argument becomes false.
                        val want = call.argument<Boolean>("on") == true
                        // The reply is whatever setWanted returns.
                        result.success(ScreenAudioCapture.instance.setWanted(want))
                    }
                    "screenAudioState" -> result.success(ScreenAudioCapture.instance.state())
                    "screenAudioSilence" -> result.success(
                        mapOf(
                            "silentMs" to ScreenAudioCapture.instance.silentMillis(),
                            "musicActive" to ScreenAudioCapture.instance.musicActive(),
                        ),
                    )
                    "screenCaptureCap" -> {
                        // A missing px argument is passed on as 0. The reply is always true.
                        OrientationAwareScreenCapturer.setCaptureMaxLongSide(call.argument<Int>("px") ?: 0)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * These numbers select the branches in onMethodCall; no constant is defined for the
     * screen-share branch, which is the fallback.
     */
    private companion object {
        const val CH_KEEP_ON = 0
        const val CH_CLIP = 1
        const val CH_BRIGHTNESS = 2
        const val CH_LINK = 3
        const val CH_TONE = 4
        const val CH_TEST_TONE = 5
        const val CH_MEETING_FGS = 6

        /**
         * Besides the test tone, this value is also the default for playTone when no tone argument
         * is given.
         */
        const val TEST_TONE = ToneGenerator.TONE_DTMF_A
    }
}
