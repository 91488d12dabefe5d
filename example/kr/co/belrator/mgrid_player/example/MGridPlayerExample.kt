/*
 * A single Robolectric run that wires the real plug-in to the FlutterEngine cached by
 * MGridPlayer.playLocal. It builds MGridPlayerActivity from the intent that call started, then
 * uses DartSide to make each plug-in call in turn and print its reply. The order matters: the
 * engine exists only after playLocal, and the plug-in is added before the activity is set up so
 * that onCreate attaches it. The second playLocal reaches the same activity through newIntent.
 * Most results are printed rather than asserted, so the run fails only on exceptions or a 20 s
 * timeout.
 */
package kr.co.belrator.mgrid_player.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.flutter.embedding.engine.FlutterEngineCache
import java.io.File
import kr.co.belrator.mgrid_player.MGridDownloader
import kr.co.belrator.mgrid_player.MGridPlayer
import kr.co.belrator.mgrid_player.MGridPlayerActivity
import kr.co.belrator.mgrid_player.MGridPlayerTheme
import kr.co.belrator.mgrid_player.MgridPlayerPlugin
import kr.co.belrator.mgrid_player.example.DartSide.Companion.idleUntil
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the hosts' part once, under Robolectric: the app opens a local file in the player, the
 * player's Dart side (DartSide) drives the plug-in, then the app reads the resume position, plays
 * again and downloads the file. Run with -Dmedia=FILE -Dsubtitle=SRT (see README).
 */
@RunWith(RobolectricTestRunner::class)
class MGridPlayerExample {
    @Test fun run() {
        // Both system properties are required; a missing one ends the run at once through error().
        val media = File(System.getProperty("media") ?: error("give -Dmedia=FILE")).absoluteFile
        val subtitle = File(System.getProperty("subtitle") ?: error("give -Dsubtitle=FILE.srt")).absoluteFile
        val app = RuntimeEnvironment.getApplication()

        // The app: opens the player, and the app's plug-in registration runs on the new engine.
        MGridPlayer.theme = MGridPlayerTheme(accentColor = 0xFFE53935.toInt())
        MGridPlayer.playLocal(app, media.path, subtitle.path, media.name)
        // playLocal is expected to have cached an engine under ENGINE_ID; otherwise the cache
        // gives null and the next line throws.
        val engine = FlutterEngineCache.getInstance().get(MGridPlayer.ENGINE_ID)
        engine.plugins.add(MgridPlayerPlugin())
        // nextStartedActivity takes the intent playLocal sent; setup runs onCreate through
        // onResume, which attaches the engine's plug-ins to this activity.
        val player = Robolectric.buildActivity(MGridPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        var lastPlayTime: Intent? = null
        // Registered only after the player opens, so it catches later broadcasts, such as the one
        // positionSet causes.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { lastPlayTime = intent }
        }, IntentFilter(MGridPlayer.ACTION_LAST_PLAY_TIME), Context.RECEIVER_NOT_EXPORTED)

        // The player's Dart side.
        val dart = DartSide(engine)
        fun show(step: String, reply: DartSide.Reply) =
            println("dart $step: " + (reply.error?.let { "error $it ${reply.value}" } ?: reply.value))
        println("dart entrypoint args: ${dart.args}")
        show("isAvailable", dart.call("isAvailable"))
        show("setLogPath", dart.call("setLogPath", mapOf("path" to MGridPlayer.engineLogDir(app).path)))
        // The converted file goes to the cache dir with the subtitle's stem, so movie.srt becomes
        // movie.vtt.
        val vtt = File(app.cacheDir, subtitle.nameWithoutExtension + ".vtt")
        show("convertVtt", dart.call("convertVtt", mapOf("source" to subtitle.path, "target" to vtt.path)))
        if (vtt.exists()) println("dart ${vtt.name}: ${vtt.readLines().take(4)}")
        // start takes its settings as a JSON string; here that is only the local path as url.
        show("start", dart.call("start", mapOf("json" to JSONObject().put("url", media.path).toString())))
        show("info", dart.call("info"))
        // The position is stored under media.name, the same title getPlayPosition reads below.
        show("positionSet", dart.call("positionSet", mapOf("title" to media.name, "position" to 42_000, "duration" to 600_000)))
        show("stop", dart.call("stop"))

        // The app again.
        idleUntil { lastPlayTime != null }
        println("app lastPlayTime broadcast: title=${lastPlayTime!!.getStringExtra(MGridPlayer.EXTRA_TITLE)} " +
            "pos=${lastPlayTime!!.getLongExtra(MGridPlayer.EXTRA_POS, -1)} duration=${lastPlayTime!!.getLongExtra(MGridPlayer.EXTRA_DURATION, -1)}")
        println("app getPlayPosition: ${MGridPlayer.getPlayPosition(app, media.name)}")
        // Uses the converted subtitle if convertVtt wrote one, otherwise the original .srt.
        MGridPlayer.playLocal(app, media.path, if (vtt.exists()) vtt.path else subtitle.path, media.name)
        // The running activity gets the new intent instead of a second activity being built; the
        // plug-in is then expected to pass it to Dart as an open call.
        player.newIntent(shadowOf(app).nextStartedActivity)
        idleUntil { dart.received.any { it.method == "open" } }
        println("dart open: ${dart.received.first { it.method == "open" }.arguments}")

        val target = File(app.filesDir, "download-" + media.name)
        var done = false
        MGridDownloader.start(JSONObject().put("url", media.path).put("path", target.path).toString(),
            object : MGridDownloader.Listener {
                // onInfo can come many times; the wait ends at the first info that arrives after
                // the downloader has stopped running.
                override fun onInfo(json: String) { println("app download info: $json"); done = !MGridDownloader.isRunning() }
                override fun onError(code: Int) { println("app download error: $code"); done = true }
            })
        idleUntil { done }
        // The whole copy is compared to the source only if the target was written.
        if (target.exists()) println("app download copy equals media: ${target.readBytes().contentEquals(media.readBytes())}")
        // The activity goes first so it detaches from the plug-ins before the engine removes them.
        player.destroy()
        engine.destroy()
    }
}
