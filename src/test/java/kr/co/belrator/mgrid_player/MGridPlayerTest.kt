package kr.co.belrator.mgrid_player

import io.flutter.embedding.engine.FlutterEngineCache
import kr.co.belrator.mgrid_player.example.DartSide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MGridPlayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun playCachesEngineThenReusesItWithOpen() {
        FlutterEngineCache.getInstance().put(MGridPlayer.ENGINE_ID, null)
        MGridPlayer.play(app, "{\"id\":1}")
        val engine = FlutterEngineCache.getInstance().get(MGridPlayer.ENGINE_ID)
        engine.plugins.add(MgridPlayerPlugin())
        val dart = DartSide(engine)
        assertEquals(listOf("play", "{\"id\":1}", ""), dart.args.take(3))
        assertEquals(true, JSONObject(dart.args[3]).getBoolean("statusGesture"))
        val first = shadowOf(app).nextStartedActivity
        assertEquals(MGridPlayerActivity::class.java.name, first.component!!.className)
        val activity = Robolectric.buildActivity(MGridPlayerActivity::class.java, first).setup()
        DartSide.idleUntil { true }
        assertEquals(emptyList<Any>(), dart.received)

        MGridPlayer.play(app, "{\"id\":2}", "key")
        activity.newIntent(shadowOf(app).nextStartedActivity)
        DartSide.idleUntil { dart.received.isNotEmpty() }
        assertEquals("open", dart.received[0].method)
        assertEquals(listOf("play", "{\"id\":2}", "key"), (dart.received[0].arguments as List<*>).take(3))
        activity.destroy()
        engine.destroy()
    }
}
