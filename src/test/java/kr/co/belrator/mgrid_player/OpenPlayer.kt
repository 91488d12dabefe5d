/*
 * Builds one open player in a fixed order. It clears the cached engine so that mode must create a
 * new one, runs mode (MGridPlayer.play by default), and adds the plug-in to the engine mode
 * cached. It then hooks DartSide and sets up the activity from the intent mode started, so
 * onCreate attaches the plug-in. field reads a private plug-in field by reflection. close destroys
 * the activity unless a test already did, and then the engine.
 */
package kr.co.belrator.mgrid_player

import io.flutter.embedding.engine.FlutterEngineCache
import kr.co.belrator.mgrid_player.example.DartSide
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The player as its hosts join it: a new engine cached by MGridPlayer.play, the plug-in registered
 * on it, the activity started from the intent that was sent, and the Dart side's end.
 */
class OpenPlayer(mode: (android.content.Context) -> Unit = { MGridPlayer.play(it, "{}") }) {
    val app = RuntimeEnvironment.getApplication()!!
    val plugin = MgridPlayerPlugin()
    val engine = run {
        // Otherwise an engine left by an earlier test would still be in the process-wide cache.
        FlutterEngineCache.getInstance().put(MGridPlayer.ENGINE_ID, null)
        mode(app)
        FlutterEngineCache.getInstance().get(MGridPlayer.ENGINE_ID).also { it.plugins.add(plugin) }
    }
    val dart = DartSide(engine)
    val controller = Robolectric.buildActivity(MGridPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()!!
    val activity = controller.get()!!

    fun <T> field(name: String): T? = ReflectionHelpers.getField(plugin, name)

    fun close() {
        if (!activity.isDestroyed) controller.destroy()
        engine.destroy()
    }
}
