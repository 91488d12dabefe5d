package kr.co.belrator.mgrid_player

import android.annotation.TargetApi
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.co.belrator.mgrid.Downloader
import org.json.JSONObject

/**
 * mgrid_player 네이티브 플러그인.
 *
 * PiP, 미디어세션, 멀티캐스트 락, 자막 선택([SubtitlePicker]), 재생 위치 저장([PlayPositions])을
 * 메인 스레드에서 처리하고, 그 밖의 메서드는 [Engine.executor] 에서 [Downloader] 엔진으로 넘긴다. */
class MgridPlayerPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    companion object {
        /** 메서드 채널 이름. */
        const val CHANNEL = "kr.co.belrator.mgrid_player/engine"

        /** PiP 재생/일시정지 버튼이 보내는 브로드캐스트 액션. */
        private const val ACTION_PIP_TOGGLE = "kr.co.belrator.mgrid_player.PIP_TOGGLE"
    }

    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 자막 파일 선택. */
    private val subtitlePicker = SubtitlePicker { context }

    /**
     * 시스템 미디어세션 — 미디어 버튼을 Dart 의 `mediaPlay`/`mediaPause`/`pipToggle` 콜로 연결한다.
     * PiP 버튼은 [ACTION_PIP_TOGGLE] 브로드캐스트로 들어와 `pipToggle` 콜이 된다. */
    private var mediaSession: MediaSession? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private val pipReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The receiver is registered without a Handler, so this runs on the main thread, where
            // invokeMethod must be called.
            if (intent.action == ACTION_PIP_TOGGLE) channel.invokeMethod("pipToggle", null)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // 앱 디렉터리들을 미리 한 번 조회해 둔다 (외부 디렉터리는 조회 시 생성된다).
        context.filesDir
        context.cacheDir
        context.getExternalFilesDir(null)
        context.externalCacheDir
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)

        // PiP 제어 브로드캐스트 수신 등록 (해제는 [onDetachedFromEngine]).
        // 33+ 에서는 앱 내부 전용(RECEIVER_NOT_EXPORTED)으로 등록한다.
        val filter = IntentFilter(ACTION_PIP_TOGGLE)
        // On 33+ the receiver gets broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(pipReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(pipReceiver, filter)
        }            
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This must be the same context the receiver was registered on in onAttachedToEngine.
        context.unregisterReceiver(pipReceiver)
        releaseMediaSession()
        setMulticastLock(false)

        channel.setMethodCallHandler(null)

        // 플러그인이 분리되면 엔진 스트리밍도 엔진 스레드에서 멈춘다.
        Engine.executor.execute { Engine.lib?.stopStreaming() }

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(subtitlePicker)
        // PiP 닫힘 감지는 activity 바인딩 수명에 맞춘다 (config change 재등록 대응).
        binding.activity.application.registerActivityLifecycleCallbacks(pipWatch)
    }

    /**
     * A config change tears down fully, so reattaching registers pipWatch and the result listener
     * only once.
     */
    override fun onDetachedFromActivityForConfigChanges() { onDetachedFromActivity() }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        // The application is reached through activity, so this must run before activity is
        // cleared.
        activity?.application?.unregisterActivityLifecycleCallbacks(pipWatch)
        activityBinding?.removeActivityResultListener(subtitlePicker)
        activityBinding = null
        activity = null
    }


    private var pipShown = false
    /**
     * Int.MIN_VALUE can never come back from optInt with the -1 default, so the first info call is
     * always logged, even when its state is -1.
     */
    private var lastInfoState = Int.MIN_VALUE

    /** PiP 닫힘 감지 → Dart `pipClosed` 콜백.
     * PiP 상태에서 pause 되면 [pipShown] 을 세우고, resume 되면 내린다.
     * stop 시점에 [pipShown] 이거나 여전히 PiP 모드이면 창이 닫힌 것으로 보고 `pipClosed` 를 보낸다
     * (화면이 꺼져 있어 생긴 stop 은 제외). */
    private val pipWatch = object : Application.ActivityLifecycleCallbacks {
        // isInPictureInPictureMode exists only from API 24.
        private fun inPip(a: Activity) = Build.VERSION.SDK_INT >= 24 && a.isInPictureInPictureMode
        override fun onActivityPaused(a: Activity) {
            // Pause while in PiP marks the window as shown. Returning to full screen (resume)
            // clears it below.
            if (a === activity && inPip(a)) pipShown = true
        }
        override fun onActivityResumed(a: Activity) {
            if (a === activity) pipShown = false
        }
        override fun onActivityStopped(a: Activity) {
            if (a === activity && (pipShown || inPip(a))) {
                // 화면이 꺼져서(전원/잠금) 생긴 stop 은 닫힘으로 보지 않는다.
                if ((a.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive == false) return
                // This is cleared before notifying so a second stop does not send pipClosed twice.
                pipShown = false
                channel.invokeMethod("pipClosed", null)
            }
        }
        override fun onActivityCreated(a: Activity, state: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // 호스트(Activity)/시스템 API 호출은 메인 스레드에서 바로 처리한다.
            "isAvailable" -> result.success(Downloader.isLoaded())
            "cacheDir" -> result.success(context.cacheDir.absolutePath)
            "pipSupported" -> result.success(pipSupported())
            "pipAllowed" -> result.success(pipAllowed())
            "pipSettings" -> result.success(openPipSettings())
            "pipEnter" -> result.success(enterPip(call))
            "pipExit" -> { exitPip(); result.success(null) }
            "pipAuto" -> { setAutoPip(call); result.success(null) }
            "fullCutout" -> { setFullCutout(call.argument<Boolean>("full") ?: false); result.success(null) }
            "sensorLandscape" -> { activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; result.success(null) }
            "mediaStart" -> { startMediaSession(call.argument<String>("title")); result.success(null) }
            "mediaPlaying" -> { updatePlaybackState(call.argument<Boolean>("playing") ?: true); result.success(null) }
            "mediaStop" -> { releaseMediaSession(); result.success(null) }
            "multicastLock" -> { setMulticastLock(call.argument<Boolean>("held") ?: false); result.success(null) }
            "isOnline" -> result.success(isOnline())
            "decodeKorean" -> result.success(decodeKorean(call.argument<ByteArray>("bytes")))
            "pickSubtitle" -> subtitlePicker.pick(activity, result)
            // 제목별 재생 위치 저장/조회/삭제 — 동기 처리 후 즉시 success.
            "positionGet" -> {
                // A missing title is stored and looked up under the empty-string key.
                val p = PlayPositions.get(context, call.argument<String>("title") ?: "")
                result.success(p?.toList())
            }
            "positionSet" -> {
                PlayPositions.set(context, call.argument<String>("title") ?: "",
                    call.argument<Number>("position")?.toLong() ?: 0L,
                    call.argument<Number>("duration")?.toLong() ?: 0L)
                result.success(null)
            }
            "positionDelete" -> {
                result.success(PlayPositions.delete(context, call.argument<String>("title") ?: ""))
            }
            else -> runEngine(call, result)
        }
    }

    /** 미디어세션 시작. 이미 있으면 재생 상태만 갱신한다. 미디어 버튼은 Dart 콜로 전달되며,
     * 재생/일시정지 토글 키와 헤드셋 버튼은 `pipToggle` 로 연결된다. */
    private fun startMediaSession(title: String?) {
        // A repeated mediaStart keeps the first title and only marks the session as playing again.
        if (mediaSession != null) { updatePlaybackState(true); return }
        mediaSession = MediaSession(context, "mgrid_player").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() { channel.invokeMethod("mediaPlay", null) }
                override fun onPause() { channel.invokeMethod("mediaPause", null) }
                // 정지 요청은 일시정지로 매핑.
                override fun onStop() { channel.invokeMethod("mediaPause", null) }
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    val ev = if (Build.VERSION.SDK_INT >= 33) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                        else @Suppress("DEPRECATION") mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    // Only ACTION_DOWN is acted on, so one press gives one Dart call. Other keys
                    // and the key-up go to the default handling.
                    if (ev?.action == KeyEvent.ACTION_DOWN) {
                        when (ev.keyCode) {
                            // The toggle and headset keys share the same pipToggle path as the PiP
                            // button.
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> channel.invokeMethod("pipToggle", null)
                            KeyEvent.KEYCODE_MEDIA_PAUSE -> channel.invokeMethod("mediaPause", null)
                            KeyEvent.KEYCODE_MEDIA_PLAY -> channel.invokeMethod("mediaPlay", null)
                            else -> return super.onMediaButtonEvent(mediaButtonIntent)
                        }
                        return true
                    }
                    return super.onMediaButtonEvent(mediaButtonIntent)
                }
            })
            // pre-26 에서는 미디어 버튼/전송 제어 처리 플래그를 명시한다.
            if (Build.VERSION.SDK_INT < 26) {
                @Suppress("DEPRECATION")
                setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            }
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title ?: "").build())
        }
        updatePlaybackState(true)
        mediaSession?.setActive(true)
    }

    /** 세션의 재생 상태(재생/일시정지)를 갱신하고 활성화한다. 세션이 없으면 no-op. */
    private fun updatePlaybackState(playing: Boolean) {
        mediaSession?.run {
            setPlaybackState(PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP)
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build())
            isActive = true
        }
    }

    private fun releaseMediaSession() {
        mediaSession?.let { it.isActive = false; it.release() }
        mediaSession = null
    }

    /** Wi-Fi 멀티캐스트 락 획득/해제. 이미 잡혀 있으면 다시 잡지 않는다. */
    private fun setMulticastLock(held: Boolean) {
        if (held) {
            // The lock is not reference counted, so one release frees it however often it was
            // acquired. This guard keeps it to a single lock object.
            if (multicastLock?.isHeld == true) return
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifi.createMulticastLock("mgrid-cast").apply {
                setReferenceCounted(false)
                acquire()
            }
        } else {
            // This releases only a held lock. The reference is dropped either way.
            multicastLock?.let { if (it.isHeld) it.release() }
            multicastLock = null
        }
    }

    /** 노치 영역 처리 전환 — true = 노치 영역까지 사용(30+ ALWAYS, 그 이전 SHORT_EDGES), false = DEFAULT.
     * pre-28 은 no-op. */
    private fun setFullCutout(full: Boolean) {
        val act = activity ?: return
        if (Build.VERSION.SDK_INT < 28) return
        val w = act.window
        val p = w.attributes
        p.layoutInDisplayCutoutMode = if (!full) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            else if (Build.VERSION.SDK_INT >= 30) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // Changes to p take effect only when the attributes are assigned back to the window.
        w.attributes = p
    }

    /** 활성 네트워크가 인터넷 기능을 가졌는지. 활성 네트워크가 없으면 false. */
    private fun isOnline(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetwork is null, no capabilities come back, and the result
        // is false. The INTERNET capability alone does not mean the network was validated.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** 바이트를 MS949 → EUC-KR 순으로 디코드한다. 둘 다 실패하면 null. */
    private fun decodeKorean(bytes: ByteArray?): String? {
        if (bytes == null) return null
        for (name in listOf("MS949", "EUC-KR")) {
            // Decoding with a String constructor replaces malformed bytes instead of throwing.
            // Only a missing charset (forName throwing) moves on to EUC-KR or ends in null.
            try { return String(bytes, Charset.forName(name)) } catch (_: Exception) {}
        }
        return null
    }

    // ---------- PiP (호스트 API, 메인 스레드) ----------

    /** 기기가 PiP 를 지원하는지 (pre-26 / 기능 미탑재 = false). */
    private fun pipSupported(): Boolean =
        Build.VERSION.SDK_INT >= 26 &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** 사용자가 이 앱의 PiP 를 허용했는지 (지원 여부와 별개). */
    private fun pipAllowed(): Boolean {
        if (!pipSupported()) return false
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val uid = context.applicationInfo.uid
        @Suppress("DEPRECATION") val mode =
            if (Build.VERSION.SDK_INT >= 29) ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, uid, context.packageName)
            else ops.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, uid, context.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** 이 앱의 PiP 설정 화면을 연다. 없으면 앱 상세 설정으로 폴백. */
    private fun openPipSettings(): Boolean {
        val act = activity ?: return false
        val uri = Uri.fromParts("package", context.packageName, null)
        // The PiP settings action string is tried first. If no activity handles it, the app
        // details screen opens.
        for (action in listOf("android.settings.PICTURE_IN_PICTURE_SETTINGS", Settings.ACTION_APPLICATION_DETAILS_SETTINGS))
            try { act.startActivity(Intent(action, uri)); return true } catch (_: ActivityNotFoundException) {}
        return false
    }

    /** PiP 파라미터 빌드 — 화면비는 [1/2.39 .. 2.39] 로 제한, width/height 미제공 시 16:9.
     * [autoEnter] 가 null 이 아니고 31+ 일 때만 자동 진입/seamless resize 를 설정한다. */
    private fun pipParams(call: MethodCall, autoEnter: Boolean? = null): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < 26) return null
        val w = call.argument<Int>("width") ?: 16
        val h = call.argument<Int>("height") ?: 9
        // For example, 1920x1080 gives 1.777…, which becomes Rational(1778, 1000). A height of 0
        // gives Infinity, which is clamped to 2.39, or Rational(2390, 1000). Rounding up keeps the
        // tall bound 1/2.39 at Rational(419, 1000), inside the range the system accepts.
        val ratio = (w.toDouble() / h.toDouble()).coerceIn(1.0 / 2.39, 2.39)
        val pb = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(Math.ceil(ratio * 1000).toInt(), 1000))
            .setActions(listOf(playPauseAction(call.argument<Boolean>("playing") ?: true)))
        // enterPip passes no autoEnter, so a manual entry never changes the auto-enter setting
        // made by pipAuto.
        if (autoEnter != null && Build.VERSION.SDK_INT >= 31)
            pb.setAutoEnterEnabled(autoEnter).setSeamlessResizeEnabled(true)
        return pb.build()
    }

    /** PiP 재생/일시정지 버튼 — 누르면 [ACTION_PIP_TOGGLE] 브로드캐스트를 보낸다. */
    @TargetApi(26)
    private fun playPauseAction(playing: Boolean): RemoteAction {
        // setPackage makes the broadcast explicit to this app. That matches the receiver, which is
        // not exported on 33+.
        val toggle = Intent(ACTION_PIP_TOGGLE).setPackage(context.packageName)
        // Request code 0 with the same Intent always resolves to one PendingIntent. FLAG_IMMUTABLE
        // is required on 31+.
        val pending = PendingIntent.getBroadcast(context, 0, toggle,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val (icon, label) = if (playing)
            android.R.drawable.ic_media_pause to "일시정지"
        else android.R.drawable.ic_media_play to "재생"
        return RemoteAction(Icon.createWithResource(context, icon), label, label, pending)
    }

    /** PiP 중이면 액티비티를 다시 앞으로 가져와 풀스크린으로 돌아간다. */
    private fun exitPip() {
        val act = activity ?: return
        if (Build.VERSION.SDK_INT >= 26 && act.isInPictureInPictureMode)
            // REORDER_TO_FRONT with SINGLE_TOP brings the existing instance forward instead of
            // creating a new one.
            act.startActivity(Intent(act, act.javaClass)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /** PiP 진입. 진입할 수 없는 상태면 false. */
    private fun enterPip(call: MethodCall): Boolean {
        val act = activity ?: return false
        if (!pipSupported()) return false
        // pipSupported() is true only on 26+, so pipParams cannot return null here. An
        // IllegalStateException from the system becomes false.
        return try { act.enterPictureInPictureMode(pipParams(call)!!) }
        catch (_: IllegalStateException) { false }
    }

    /** 자동 PiP 진입 on/off (API 31+). */
    private fun setAutoPip(call: MethodCall) {
        val act = activity ?: return
        if (Build.VERSION.SDK_INT < 31 || !pipSupported()) return
        // The 31+ check above guarantees pipParams returns non-null.
        act.setPictureInPictureParams(pipParams(call, autoEnter = call.argument<Boolean>("enabled") ?: false)!!)
    }

    /** 엔진 호출을 [Engine.executor] 에서 실행하고 결과를 메인 스레드로 돌려준다.
     *   setLogPath(path) / start(json) / stop / pause / resume / info / convertVtt(source, target) */
    private fun runEngine(call: MethodCall, result: MethodChannel.Result) {
        val engine = Engine.lib
        if (engine == null) {
            // Checked on the calling thread, so nothing is queued when the library is absent.
            result.error("ENGINE_UNAVAILABLE", "libMGridEngine is not loaded", null)
            return
        }

        Engine.executor.execute {
            try {
                val value: Any? = when (call.method) {
                    "setLogPath" -> try {
                        // A missing native symbol yields "" instead of an ENGINE_ERROR.
                        engine.setLogPath(call.argument<String>("path") ?: "")
                    } catch (_: UnsatisfiedLinkError) { "" }
                    "start" -> {
                        // 엔진이 아직 돌고 있으면(state 1/2) 먼저 멈추고 상태가 바뀔 때까지 기다린다.
                        val before = streamState(engine)
                        when (before) {
                            // States 1 and 2 count as running. Any other value, including -1 for
                            // unreadable info, starts directly.
                            1, 2 -> {
                                val sr = engine.stopStreaming()
                                val (st, waited) = waitUntilSettled(engine)
                                logEngine("start: engine busy (state=$before) -> stopStreaming=$sr, settled=$st after ${waited}ms")
                            }
                        }
                        // Starts even when the wait above hit its 3000ms cap with the old stream
                        // still in state 1 or 2.
                        engine.startStreaming(call.argument<String>("json") ?: "{}")
                    }
                    "pause" -> engine.pauseStreaming()
                    "resume" -> engine.resumeStreaming()
                    "stop" -> {
                        val r = engine.stopStreaming()
                        val (st, waited) = waitUntilSettled(engine)
                        logEngine("stop: stopStreaming=$r, state reached $st after ${waited}ms")
                        r
                    }
                    "info" -> engine.getStreamInfo()
                    "convertVtt" -> engine.convertVTT(call.argument<String>("source") ?: "",
                        call.argument<String>("target") ?: "")
                    else -> { mainHandler.post { result.notImplemented() }; return@execute }
                }
                Log.i("mgrid_engine", "${call.method} -> $value")
                when (call.method) {
                    "start", "pause", "resume" -> logEngine("${call.method} -> $value")
                    // info: state 가 바뀔 때만 mgrid.log 에 기록.
                    "info" -> {
                        // lastInfoState is touched only on the engine executor thread. An info
                        // reply that is not JSON counts as state -1, so it is logged once and then
                        // only again after a readable state appears.
                        val state = try { JSONObject("$value").optInt("state", -1) } catch (_: Throwable) { -1 }
                        if (state != lastInfoState) { lastInfoState = state; logEngine("info: state=$state  $value") }
                    }
                }
                // Replies are posted back to the main thread, where MethodChannel.Result must be
                // used.
                mainHandler.post { result.success(value) }
            } catch (t: Throwable) {
                // Throwable also catches Errors such as UnsatisfiedLinkError from the other engine
                // calls.
                mainHandler.post { result.error("ENGINE_ERROR", t.message, null) }
            }
        }
    }

    /** 엔진 info JSON 의 state 값. 읽을 수 없으면 -1. */
    private fun streamState(engine: Downloader): Int = try {
        // A null info becomes "", which fails to parse and gives -1.
        JSONObject(engine.getStreamInfo() ?: "").optInt("state", -1)
    } catch (_: Throwable) { -1 }

    /** state 가 음수이거나 3 이상이 될 때까지 100ms 간격으로 최대 3000ms 기다린다.
     * (마지막 state, 기다린 ms) 를 돌려준다. */
    private fun waitUntilSettled(engine: Downloader): Pair<Int, Int> {
        var waited = 0
        var st = -1
        // If the state never leaves 0..2, this loop does 30 polls and returns the last state with
        // waited=3000. If the state reaches 3 on the third read, it returns waited=200.
        while (waited < 3000) {
            st = streamState(engine)
            if (st < 0 || st >= 3) break
            Thread.sleep(100)
            waited += 100
        }
        return st to waited
    }

    /** 외부 파일 디렉터리의 mgrid.log 에 한 줄 추가. 300KB 를 넘으면 비우고 다시 쓴다. 실패는 무시. */
    private fun logEngine(line: String) = try {
        val f = File(context.getExternalFilesDir(null), "mgrid.log")
        // The file is emptied once it passes 300,000 bytes, and this line starts it again. A
        // missing file has length 0.
        if (f.length() > 300_000) f.writeText("")
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        f.appendText("$ts  $line\n")
    } catch (_: Throwable) {}

}
