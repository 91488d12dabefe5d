/*
 * Lets a test answer as the Dart end of a cached engine. The constructor hooks a recorder on both
 * the plug-in channel and the host channel; it keeps every call the platform sends and answers
 * null. send fires a call and returns a Pending that the reply callback fills in. call loops the
 * paused main looper through idleUntil until that reply is set. Replies only land while the looper
 * runs, so code that uses send must idle the looper itself before reading Pending.reply.
 */
package kr.co.belrator.mgrid_player.example

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import kr.co.belrator.mgrid_player.MgridPlayerPlugin
import org.robolectric.Shadows.shadowOf

/**
 * Stands in for the player's Dart code on the engine's Dart end: reads the entrypoint args, calls
 * the plug-in on the engine channel and keeps the calls the platform sends on the engine and host
 * channels.
 */
class DartSide(private val engine: FlutterEngine) {
    /**
     * For an error, value holds the message and error holds the code; a notImplemented reply has
     * neither.
     */
    data class Reply(val value: Any?, val error: String? = null, val notImplemented: Boolean = false)

    /**
     * Calls from both channels in arrival order. The list is never cleared, so tests search it for
     * the first or last match.
     */
    val received = mutableListOf<MethodCall>()
    val args: List<String> get() = engine.dartExecutor.entrypointArgs
    private val channel = MethodChannel(engine.dartExecutor.dartMessenger, MgridPlayerPlugin.CHANNEL)

    init {
        for (name in listOf(MgridPlayerPlugin.CHANNEL, HOST_CHANNEL))
            MethodChannel(engine.dartExecutor.dartMessenger, name)
                .setMethodCallHandler { call, result -> received += call; result.success(null) }
    }

    class Pending { var reply: Reply? = null }

    /** Calls the plug-in and returns at once; the reply arrives while the main looper runs. */
    fun send(method: String, args: Map<String, Any?>? = null) = Pending().also { pending ->
        channel.invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { pending.reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                pending.reply = Reply(errorMessage, errorCode)
            }
            override fun notImplemented() { pending.reply = Reply(null, notImplemented = true) }
        })
    }

    fun call(method: String, args: Map<String, Any?>? = null): Reply {
        val pending = send(method, args)
        idleUntil { pending.reply != null }
        // Non-null here, since idleUntil only returns once the reply is set and otherwise throws.
        return pending.reply!!
    }

    companion object {
        const val HOST_CHANNEL = "kr.co.belrator.mgrid_player/host"

        /** Runs the paused main looper, its clock included, until done or 20 s have passed. */
        fun idleUntil(done: () -> Boolean) {
            // 20 s of wall time, not looper time: each round moves the shadow clock 100 ms, so
            // that clock can run far ahead.
            val end = System.nanoTime() + 20_000_000_000L
            while (!done()) {
                check(System.nanoTime() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // A real pause, so that work on other threads can progress between rounds; idleFor
                // does not wait for them.
                Thread.sleep(5)
            }
        }
    }
}
