/*
 * Launches the Flutter player screen for a play JSON, a local file or a streaming URL, using
 * global options set on this object. Each launch builds an argument list of mode, value, aesKey
 * and an options JSON. If no engine is cached under ENGINE_ID, it creates one, runs the default
 * entrypoint with those arguments and caches it. It then opens MGridPlayerActivity on the cached
 * engine with the same list, setting EXTRA_DELIVER only when the engine already existed, since
 * only a new engine got the arguments through its entrypoint.
 */
package kr.co.belrator.mgrid_player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import org.json.JSONObject

object MGridPlayer {
    const val ACTION_LAST_PLAY_TIME = "belrator.PLAYER.lastPlayTime"
    const val EXTRA_POS = "pos"
    const val EXTRA_DURATION = "duration"
    const val EXTRA_TITLE = "title"

    private const val SCHEME = "streaming"
    const val ENGINE_ID = "kr.co.belrator.mgrid_player.engine"

    /**
     * Defaults read at each launch; theme applies only when a call passes none.
     */
    @JvmStatic var theme: MGridPlayerTheme? = null
    @JvmStatic var engineLog = false
    @JvmStatic var statusGesture = true
    @JvmStatic var statusPanel = false
    /**
     * Seek thumbnails are sent only when this is non-blank; a null user code becomes an empty
     * string.
     */
    @JvmStatic var seekThumbnailServer: String? = null
    @JvmStatic var seekThumbnailUserCode: String? = null
    /**
     * Must be JSON object text; anything that doesn't parse is dropped silently at launch.
     */
    @JvmStatic var autoTest: String? = null

    @JvmStatic fun engineLogDir(context: Context) = File(context.cacheDir, "mgrid_logs")

    /**
     * First stored value for the title, or 0 when none is stored.
     */
    @JvmStatic fun getPlayPosition(context: Context, title: String) = PlayPositions.get(context, title)?.get(0) ?: 0L

    @JvmStatic fun deletePlayPosition(context: Context, title: String) = PlayPositions.delete(context, title)

    /**
     * site is ignored; deletion goes by title alone.
     */
    @JvmStatic
    fun deletePlayPosition(context: Context, site: String, title: String) = deletePlayPosition(context, title)

    @JvmStatic
    @JvmOverloads
    fun play(context: Context, json: String, aesKey: String = "", theme: MGridPlayerTheme? = null) {
        start(context, "play", json, aesKey, theme)
    }

    @JvmStatic
    @JvmOverloads
    fun playLocal(
        context: Context, path: String, subtitle: String? = null, title: String? = null,
        aiSubtitle: Boolean = false, theme: MGridPlayerTheme? = null
    ) {
        // Null subtitle and title become empty strings, so every key is present.
        val json = JSONObject().apply {
            put("path", path)
            put("subtitle", subtitle ?: "")
            put("title", title ?: "")
            put("aiSubtitle", aiSubtitle)
        }
        start(context, "local", json.toString(), "", theme)
    }

    @JvmStatic
    @JvmOverloads
    fun handleUrl(context: Context, url: String, aesKey: String = "", theme: MGridPlayerTheme? = null): Boolean {
        // Only the exact scheme "streaming" is accepted; anything else returns false without
        // launching.
        if (Uri.parse(url).scheme != SCHEME) return false
        start(context, "url", url, aesKey, theme)
        return true
    }

    private fun start(context: Context, mode: String, value: String, aesKey: String, theme: MGridPlayerTheme?) {
        val options = JSONObject()
        (theme ?: MGridPlayer.theme)?.let { options.put("theme", JSONObject(it.toJson())) }
        options.put("engineLog", engineLog)
        options.put("statusGesture", statusGesture)
        options.put("statusPanel", statusPanel)
        seekThumbnailServer?.takeIf { it.isNotBlank() }?.let {
            options.put("seekThumbnails", JSONObject().apply {
                put("server", it)
                put("userCode", seekThumbnailUserCode ?: "")
            })
        }
        autoTest?.let {
            try { options.put("autoTest", JSONObject(it)) } catch (_: Throwable) {}
        }

        // The same list, in this order, goes to the entrypoint and to the intent.
        val args = arrayListOf(mode, value, aesKey, options.toString())
        var isNew = false
        val cache = FlutterEngineCache.getInstance()
        // Once cached, the engine is reused by later launches, which pass their arguments only
        // through the intent.
        if (cache.get(ENGINE_ID) == null) {
            isNew = true
            // Built on the application context so the cached engine doesn't hold the calling
            // activity.
            cache.put(ENGINE_ID, FlutterEngine(context.applicationContext).also {
                it.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault(), args)
            })
        }
        val intent = FlutterActivity
            .CachedEngineIntentBuilder(MGridPlayerActivity::class.java, ENGINE_ID)
            .build(context)
            .putStringArrayListExtra(MGridPlayerActivity.EXTRA_ARGS, args)
            .putExtra(MGridPlayerActivity.EXTRA_DELIVER, !isNew)
        // Android requires NEW_TASK when an activity is started from a non-activity context.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
