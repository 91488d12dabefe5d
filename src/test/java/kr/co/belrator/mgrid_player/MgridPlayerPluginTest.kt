/*
 * Drives MgridPlayerPlugin one method at a time through OpenPlayer's DartSide. Each test gets a
 * fresh open player as a field, which the @After method closes. call returns only the reply value;
 * stream builds a start argument from a local file; log reads mgrid.log from the external files
 * dir, where the plug-in records call outcomes; idleUntilReceived waits for a call from the
 * platform to Dart. Some tests reach private state by reflection (pipParams, the mediaSession
 * field and MediaSession's inner callback), so renaming those breaks them.
 */
package kr.co.belrator.mgrid_player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.util.Rational
import android.view.KeyEvent
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.nio.charset.Charset
import kr.co.belrator.mgrid_player.example.DartSide.Companion.idleUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MgridPlayerPluginTest {
    @get:Rule val tmp = TemporaryFolder()
    private val p = OpenPlayer()

    @After fun close() = p.close()

    /**
     * An error reply is not told apart here: its message comes back as the value, and a
     * notImplemented reply gives null.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = p.dart.call(method, mapOf(*args)).value

    private fun stream(file: File) = "json" to JSONObject().put("url", file.path).toString()

    private fun log() = File(p.app.getExternalFilesDir(null), "mgrid.log").readText()

    private fun idleUntilReceived(method: String) = idleUntil { p.dart.received.any { it.method == method } }

    @Test fun positionsAreSetBroadcastReadAndDeleted() {
        var sent: Intent? = null
        p.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { sent = intent }
        }, IntentFilter(MGridPlayer.ACTION_LAST_PLAY_TIME), Context.RECEIVER_NOT_EXPORTED)
        // position goes in as an Int and duration as a Long; both come back as Long.
        call("positionSet", "title" to "A", "position" to 1500, "duration" to 60_000L)
        idleUntil { sent != null }
        assertEquals(listOf(1500L, 60_000L, "A"), sent!!.run {
            listOf(getLongExtra(MGridPlayer.EXTRA_POS, 0), getLongExtra(MGridPlayer.EXTRA_DURATION, 0),
                getStringExtra(MGridPlayer.EXTRA_TITLE))
        })
        // positionGet returns [position, duration]. positionDelete then gives true, and a second
        // delete gives false.
        assertEquals(listOf(1500L, 60_000L), call("positionGet", "title" to "A"))
        assertEquals(1500L, MGridPlayer.getPlayPosition(p.app, "A"))
        assertEquals(true, call("positionDelete", "title" to "A"))
        assertFalse(MGridPlayer.deletePlayPosition(p.app, "A"))
        assertEquals(0L, MGridPlayer.getPlayPosition(p.app, "A"))
    }

    @Test fun storedPositionsWithoutDurationOrWithABadPosition() {
        p.app.getSharedPreferences("kr.co.belrator.mgrid_player.positions", Context.MODE_PRIVATE).edit()
            .putString("short", "1500").putString("bad", "x,9").commit()
        assertEquals(listOf(1500L, 0L), call("positionGet", "title" to "short"))
        assertNull(call("positionGet", "title" to "bad"))
    }

    @Test fun streamingStartsPausesReportsAndStopsIntoTheLogs() {
        val logDir = MGridPlayer.engineLogDir(p.app)
        // setLogPath answers with the path of the engine log inside that dir.
        assertEquals(File(logDir, "mgrid_engine.log").path, call("setLogPath", "path" to logDir.path))
        val media = tmp.newFile("m.mp4")
        assertEquals("file://" + media.canonicalPath, call("start", stream(media)))
        assertEquals(0, call("pause"))
        val info = JSONObject(call("info") as String)
        // info is a JSON string: state 2 with paused true here, and state 4 after stop.
        assertEquals(2, info.getInt("state"))
        assertTrue(info.getBoolean("paused"))
        assertEquals(0, call("resume"))
        assertEquals(0, call("stop"))
        assertEquals(4, JSONObject(call("info") as String).getInt("state"))
        // Each call leaves a line in mgrid.log; the lines are checked as substrings.
        for (line in listOf("start -> file://", "pause -> 0", "resume -> 0", "info: state=2", "info: state=4"))
            assertTrue(line, line in log())
        // The engine writes its own log into the dir given to setLogPath.
        assertTrue("startStreaming" in File(logDir, "mgrid_engine.log").readText())
    }

    @Test fun startStopsABusyStreamFirstAndUnknownCallsAreNotImplemented() {
        val media = tmp.newFile()
        call("start", stream(media))
        // A second start while the first stream is at state 2 stops it first and waits for state
        // 4, as the log line shows.
        call("start", stream(media))
        assertTrue("start: engine busy (state=2) -> stopStreaming=0, settled=4" in log())
        // The plug-in answers notImplemented for unknown methods; the call helper would hide that,
        // so DartSide.call is used directly.
        assertTrue(p.dart.call("seek").notImplemented)
    }

    @Test fun convertVttTurnsSubRipIntoWebVtt() {
        // The input uses CRLF; the output expected below has LF endings, a WEBVTT header and a dot
        // before the milliseconds.
        val srt = tmp.newFile("a.srt").apply { writeText("1\r\n00:00:01,000 --> 00:00:02,500\r\nHello, world\r\n") }
        val vtt = File(tmp.root, "a.vtt")
        assertEquals(0, call("convertVtt", "source" to srt.path, "target" to vtt.path))
        assertEquals("WEBVTT\n\n1\n00:00:01.000 --> 00:00:02.500\nHello, world\n", vtt.readText())
    }

    @Test fun pickedSubtitleIsKeptInFilesDirAndCancelGivesNull() {
        val picked = tmp.newFile("x.srt").apply { writeText("1\n") }
        // One pass returns a picked file and the other a cancel.
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(Uri.fromFile(picked)), Activity.RESULT_CANCELED to null)) {
            val pending = p.dart.send("pickSubtitle")
            // send returns at once; running the looper lets the plug-in start the picker for a
            // result.
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(p.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            // The result goes to the activity, and FlutterActivity passes it on to the engine's
            // plug-ins.
            shadowOf(p.activity).receiveResult(request.intent, code, data)
            idleUntil { pending.reply != null }
            // A cancel replies null and skips to the next pass; a pick replies a map with the
            // copy's name and path.
            val kept = pending.reply!!.value as Map<*, *>? ?: continue
            assertEquals(Activity.RESULT_OK, code)
            // The copy is named subtitle.srt, not after the picked x.srt, and is kept under
            // filesDir/mgrid_subtitles.
            assertEquals("subtitle.srt", kept["name"])
            val file = File(kept["path"] as String)
            assertEquals(File(p.app.filesDir, "mgrid_subtitles"), file.parentFile)
            assertEquals("1\n", file.readText())
        }
    }

    @Test fun decodeKoreanReadsMs949() {
        // The bytes go over the channel as a ByteArray and must be decoded as MS949.
        assertEquals("안녕하세요", call("decodeKorean", "bytes" to "안녕하세요".toByteArray(Charset.forName("MS949"))))
    }

    @Test fun pipEntersClosesExitsAndOpensSettings() {
        // Without the picture-in-picture system feature, pipEnter returns false.
        assertEquals(false, call("pipEnter"))
        shadowOf(p.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(listOf(true, true), listOf(call("pipSupported"), call("pipAllowed")))
        assertEquals(true, call("pipEnter", "width" to 1920, "height" to 1080))
        assertTrue(p.activity.isInPictureInPictureMode)
        call("pipAuto", "enabled" to true)
        call("pipExit")
        // pipExit brings the activity back by starting it with REORDER_TO_FRONT and SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            shadowOf(p.activity).nextStartedActivity.flags)
        assertEquals(true, call("pipSettings"))
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", shadowOf(p.activity).nextStartedActivity.action)
        // Stopping the activity while in picture-in-picture makes the plug-in send pipClosed to
        // Dart.
        p.controller.pause().stop()
        idleUntilReceived("pipClosed")
    }

    @Test fun pipParamsClampTheRatioAndTheirButtonSendsPipToggle() {
        // Calls the private pipParams with a null Boolean as its second argument. A width of 1000
        // with a height of 0 must still give a usable ratio.
        val params = ReflectionHelpers.callInstanceMethod<PictureInPictureParams>(p.plugin, "pipParams",
            ClassParameter.from(MethodCall::class.java, MethodCall("pipEnter", mapOf("width" to 1000, "height" to 0, "playing" to false))),
            ClassParameter.from(Boolean::class.javaObjectType, null))
        // The ratio is clamped to 2390:1000 (2.39), Android's widest picture-in-picture ratio;
        // playing false gives the play action.
        assertEquals(Rational(2390, 1000), params.aspectRatio)
        assertEquals("재생", params.actions[0].title)
        // The action's PendingIntent comes back to the plug-in, which sends pipToggle to Dart.
        params.actions[0].actionIntent.send()
        idleUntilReceived("pipToggle")
    }

    @Test fun mediaSessionForwardsButtonsUntilStopped() {
        call("mediaStart", "title" to "A")
        call("mediaPlaying", "playing" to false)
        val session = p.field<MediaSession>("mediaSession")!!
        assertTrue(session.isActive)
        // The session keeps the callback inside a handler object, hence the two mCallback reads.
        val callback = ReflectionHelpers.getField<MediaSession.Callback>(ReflectionHelpers.getField(session, "mCallback"), "mCallback")
        // A play/pause key maps to pipToggle, onPlay to mediaPlay and onStop to mediaPause, in
        // that order.
        callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        callback.onPlay()
        callback.onStop()
        idleUntil { p.dart.received.size == 3 }
        assertEquals(listOf("pipToggle", "mediaPlay", "mediaPause"), p.dart.received.map { it.method })
        call("mediaStop")
        assertFalse(session.isActive)
        // mediaStop deactivates the session and clears the field.
        assertNull(p.field<MediaSession>("mediaSession"))
    }

    @Test fun screenCutoutAndOrientation() {
        call("fullCutout", "full" to true)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, p.activity.window.attributes.layoutInDisplayCutoutMode)
        call("fullCutout", "full" to false)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, p.activity.window.attributes.layoutInDisplayCutoutMode)
        call("sensorLandscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.activity.requestedOrientation)
    }

    @Test fun onlineNeedsAnInternetNetworkAndMulticastLockIsHeldOnce() {
        val cm = p.app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the INTERNET capability, which isOnline needs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        assertEquals(true, call("isOnline"))
        // With no active network, isOnline is false.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(false, call("isOnline"))
        val wifi = shadowOf(p.app.getSystemService(WifiManager::class.java))
        call("multicastLock", "held" to true)
        // A second hold keeps one lock, not two, and one release frees it.
        call("multicastLock", "held" to true)
        assertEquals(1, wifi.activeLockCount)
        call("multicastLock", "held" to false)
        assertEquals(0, wifi.activeLockCount)
    }

    @Test fun pluginFacts() {
        assertEquals(true, call("isAvailable"))
        assertEquals(p.app.cacheDir.absolutePath, call("cacheDir"))
    }

    @Test fun detachingReleasesTheReceiverSessionAndStream() {
        call("start", stream(tmp.newFile()))
        call("mediaStart")
        // Destroying the activity detaches the plug-in from it, so pipSettings has no activity and
        // returns false.
        p.controller.pause().stop().destroy()
        assertEquals(false, call("pipSettings"))
        // Destroying the engine detaches the plug-in. The session is gone, the toggle broadcast no
        // longer reaches Dart, the channel answers notImplemented and the stream ends at state 4.
        p.engine.destroy()
        assertNull(p.field<MediaSession>("mediaSession"))
        p.app.sendBroadcast(Intent("kr.co.belrator.mgrid_player.PIP_TOGGLE").setPackage(p.app.packageName))
        assertTrue(p.dart.call("isAvailable").notImplemented)
        assertTrue(p.dart.received.isEmpty())
        // Waits on an empty task on Engine.executor before reading the stream state.
        Engine.executor.submit {}.get()
        assertEquals(4, JSONObject(Engine.lib!!.streamInfo).getInt("state"))
    }
}
