/*
 * Tests MGridPlayer's launch calls through OpenPlayer. A call either starts a fresh engine whose
 * Dart entrypoint args carry the request, or, when a player is open, reaches Dart as an open call.
 * In that second case the started intent is handed to the activity with newIntent. openArgs waits
 * for an open call and returns the arguments of the last one, laid out like the entrypoint args:
 * mode, payload, key, then an options JSON. The options test sets process-wide MGridPlayer
 * settings and resets them in finally, so they do not carry into later tests.
 */
package kr.co.belrator.mgrid_player

import android.os.Looper
import kr.co.belrator.mgrid_player.example.DartSide.Companion.idleUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MGridPlayerTest {
    private fun OpenPlayer.openArgs(): List<*> {
        idleUntil { dart.received.any { it.method == "open" } }
        return dart.received.last { it.method == "open" }.arguments as List<*>
    }

    @Test fun playStartsTheEngineOnceThenSendsOpenToTheOpenPlayer() {
        val p = OpenPlayer { MGridPlayer.play(it, "{\"id\":1}") }
        // With no key given, the third arg is empty.
        assertEquals(listOf("play", "{\"id\":1}", ""), p.dart.args.take(3))
        // Running the looper shows that starting the engine alone sends nothing to Dart.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(p.dart.received.isEmpty())
        MGridPlayer.play(p.app, "{\"id\":2}", "key")
        p.controller.newIntent(shadowOf(p.app).nextStartedActivity)
        assertEquals(listOf("play", "{\"id\":2}", "key"), p.openArgs().take(3))
        // The entrypoint args are still those of the first play, so the second play reused the
        // engine.
        assertEquals(listOf("play", "{\"id\":1}", ""), p.dart.args.take(3))
        p.close()
    }

    @Test fun playLocalSendsTheFileToANewActivity() {
        val p = OpenPlayer()
        // The trailing true comes back as aiSubtitle in the JSON payload.
        MGridPlayer.playLocal(p.app, "/media/a.mp4", "/media/a.srt", "A", true)
        // While a player is open, playLocal starts another activity, which is built here as a
        // second one.
        val second = Robolectric.buildActivity(MGridPlayerActivity::class.java, shadowOf(p.app).nextStartedActivity).setup()
        val args = p.openArgs()
        assertEquals("local", args[0])
        val json = JSONObject(args[1] as String)
        assertEquals(listOf("/media/a.mp4", "/media/a.srt", "A", true),
            listOf(json["path"], json["subtitle"], json["title"], json["aiSubtitle"]))
        second.destroy()
        p.close()
    }

    @Test fun handleUrlOpensOnlyStreamingLinks() {
        val app = RuntimeEnvironment.getApplication()
        // An https link is refused: false, and no activity starts.
        assertFalse(MGridPlayer.handleUrl(app, "https://example.com/v.mp4"))
        assertNull(shadowOf(app).nextStartedActivity)
        // A streaming link is accepted and passed on unchanged as the payload of the url mode.
        val p = OpenPlayer { assertTrue(MGridPlayer.handleUrl(it, "streaming://host/v?id=1")) }
        assertEquals(listOf("url", "streaming://host/v?id=1", ""), p.dart.args.take(3))
        p.close()
    }

    @Test fun optionsCarryTheThemeAndOnlyUsableSettings() {
        // 0x80FF0000 becomes the string #80FF0000, keeping the alpha byte in front.
        MGridPlayer.theme = MGridPlayerTheme(accentColor = 0x80FF0000.toInt())
        MGridPlayer.engineLog = true
        // A blank server and a non-JSON autoTest are both left out of the options.
        MGridPlayer.seekThumbnailServer = " "
        MGridPlayer.autoTest = "not json"
        try {
            val p = OpenPlayer()
            val first = JSONObject(p.dart.args[3])
            assertEquals("{\"accent\":\"#80FF0000\"}", first.getJSONObject("theme").toString())
            assertTrue(first.getBoolean("engineLog"))
            assertFalse(first.has("seekThumbnails") || first.has("autoTest"))

            MGridPlayer.seekThumbnailServer = "http://thumbs"
            MGridPlayer.autoTest = "{\"steps\":2}"
            // A theme passed to play replaces MGridPlayer.theme for that request, so only the icon
            // entry appears.
            MGridPlayer.play(p.app, "{}", "", MGridPlayerTheme(iconColor = 0xFF00FF00.toInt()))
            p.controller.newIntent(shadowOf(p.app).nextStartedActivity)
            val second = JSONObject(p.openArgs()[3] as String)
            assertEquals("{\"icon\":\"#FF00FF00\"}", second.getJSONObject("theme").toString())
            // org.json writes the slash as \/; userCode comes out empty when none is set.
            assertEquals("{\"server\":\"http:\\/\\/thumbs\",\"userCode\":\"\"}", second.getJSONObject("seekThumbnails").toString())
            assertEquals(2, second.getJSONObject("autoTest").getInt("steps"))
            p.close()
        } finally {
            MGridPlayer.theme = null
            MGridPlayer.engineLog = false
            MGridPlayer.seekThumbnailServer = null
            MGridPlayer.autoTest = null
        }
    }
}
