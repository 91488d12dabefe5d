/*
 * Runs one download at a time: start hands the request to the background thread, then a loop polls
 * the status every half second and reports it on the main thread. A session counter voids queued
 * callbacks once stop or a terminal state ends the run. end then stops the library and reports a
 * final status, and finish clears the shared fields.
 */
package kr.co.belrator.mgrid_player

import org.json.JSONObject

/** 다운로드 매니저. 한 번에 하나만 돈다. */
object MGridDownloader {

    interface Listener {
        fun onInfo(json: String)
        fun onError(code: Int)
    }

    const val NOT_AVAILABLE = -100
    const val ALREADY_RUNNING = -6

    private const val INTERVAL_MS = 500L

    @Volatile private var isRunning = false
    private var listener: Listener? = null
    private var lastInfo = ""
    /**
     * Raised by each start, by stop and by a terminal poll; queued work drops itself when its
     * captured id differs, e.g. a poll for id 3 after stop raised the counter to 4 does nothing.
     */
    private var session = 0

    @JvmStatic fun isAvailable() = Engine.lib != null

    @JvmStatic fun isRunning() = isRunning

    @JvmStatic fun getLastInfo() = lastInfo

    @JvmStatic
    fun start(json: String, listener: Listener) {
        if (!isAvailable()) {
            Engine.main.post { listener.onError(NOT_AVAILABLE) }
            return
        }
        if (isRunning) {
            Engine.main.post { listener.onError(ALREADY_RUNNING) }
            return
        }
        // Set before the work is queued, so a second start right away gets ALREADY_RUNNING.
        isRunning = true
        val id = ++session
        this.listener = listener
        lastInfo = ""

        Engine.executor.execute {
            val code = try { Engine.lib?.startDownload(json) ?: NOT_AVAILABLE }
                       catch (t: Throwable) { NOT_AVAILABLE }
            Engine.main.post {
                if (id != session) return@post
                if (code != 0) {
                    // finish() runs before onError so the callback can call start() again without
                    // getting ALREADY_RUNNING. The error goes to the listener registered now, which
                    // setListener may have replaced while the start was pending.
                    val callback = this.listener
                    finish()
                    callback?.onError(code)
                } else {
                    poll(id)
                }
            }
        }
    }

    @JvmStatic
    fun setListener(listener: Listener): Boolean {
        // A new listener gets the last status replayed rather than waiting for the next poll.
        if (!isRunning) return false
        this.listener = listener
        if (lastInfo.isNotEmpty()) {
            val info = lastInfo
            Engine.main.post { listener.onInfo(info) }
        }
        return true
    }

    @JvmStatic
    fun stop() {
        if (!isRunning) return
        // Raising the session first discards any pending start result or poll.
        ++session
        end(null)
    }

    private fun poll(id: Int) {
        Engine.executor.execute {
            val info = try { Engine.lib?.downInfo ?: "" } catch (t: Throwable) { "" }
            Engine.main.post {
                if (id != session) return@post
                val state = stateOf(info)
                // A missing, negative or unparsable state keeps polling; a state of 3 or more ends
                // the run.
                if (state != null && state >= 3) {
                    ++session
                    end(info)
                } else {
                    // An empty result still reaches the listener but never overwrites lastInfo.
                    if (info.isNotEmpty()) lastInfo = info
                    listener?.onInfo(info)
                    // The next poll is queued only after this one is handled, so polls never
                    // overlap.
                    Engine.main.postDelayed({ poll(id) }, INTERVAL_MS)
                }
            }
        }
    }

    // finalInfo 가 없으면 정지 후의 downInfo 를 마지막 상태로 전달한다.
    private fun end(finalInfo: String?) {
        Engine.executor.execute {
            try { Engine.lib?.stopDownload() } catch (t: Throwable) {}
            val info = finalInfo
                ?: try { Engine.lib?.downInfo ?: "" } catch (t: Throwable) { "" }
            Engine.main.post {
                val callback = listener
                // Read before finish clears lastInfo.
                val last = info.ifEmpty { lastInfo }
                finish()
                if (last.isNotEmpty()) callback?.onInfo(last)
            }
        }
    }

    private fun finish() {
        isRunning = false
        listener = null
        lastInfo = ""
    }

    private fun stateOf(json: String): Int? =
        try { JSONObject(json).optInt("state", -1).takeIf { it >= 0 } }
        catch (e: Exception) { null }
}
