/*
 * Tests MGridDownloader over Downloader under Robolectric. Each job copies a 300 000-byte random
 * file from one local path to another. Recorder keeps the state from every onInfo JSON and every
 * error code, and notes whether the downloader still ran when an error arrived. Tests wait with
 * idleUntil, either on isRunning or on what a Recorder has heard. Only one job runs at a time, so
 * the later checks depend on the first job still running.
 */
package kr.co.belrator.mgrid_player

import java.io.File
import kotlin.random.Random
import kr.co.belrator.mgrid.Downloader
import kr.co.belrator.mgrid.Downloader.StartCode
import kr.co.belrator.mgrid.Downloader.StateCode
import kr.co.belrator.mgrid_player.example.DartSide.Companion.idleUntil
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MGridDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()

    private class Recorder : MGridDownloader.Listener {
        val states = mutableListOf<Int>()
        val errors = mutableListOf<Int>()
        var runningAtError: Boolean? = null
        override fun onInfo(json: String) { states += JSONObject(json).getInt("state") }
        override fun onError(code: Int) { errors += code; runningAtError = MGridDownloader.isRunning() }
    }

    /**
     * Random(7) gives the same bytes on every run. tmp.newFile creates the file, so a target made
     * that way already exists.
     */
    private fun media() = tmp.newFile().apply { writeBytes(Random(7).nextBytes(300_000)) }

    private fun job(source: File, target: File) =
        JSONObject().put("url", source.path).put("path", target.path).toString()

    @Test fun downloadReportsProgressThenCompletesTheCopy() {
        assertTrue(Downloader.isLoaded() && MGridDownloader.isAvailable())
        val source = media()
        val target = File(tmp.root, "copy.bin")
        val listener = Recorder()
        val second = Recorder()
        MGridDownloader.start(job(source, target), listener)
        // Started while the first job runs, so this listener hears only ALREADY_RUNNING.
        MGridDownloader.start(job(source, File(tmp.root, "other.bin")), second)
        idleUntil { !MGridDownloader.isRunning() }
        assertEquals(listOf(MGridDownloader.ALREADY_RUNNING), second.errors)
        // Every state except the last is 2, a code StateCode counts as running, and more than two
        // arrive, so progress is reported more than once before the end.
        assertTrue(listener.states.size > 2 && listener.states.dropLast(1).all { it == 2 })
        assertEquals(3, listener.states.last())
        assertArrayEquals(source.readBytes(), target.readBytes())
    }

    @Test fun engineStartCodeReachesOnErrorAfterTheRunEnds() {
        val listener = Recorder()
        // The target comes from tmp.newFile and already exists, so the engine refuses to start
        // with ErrAlreadyFileExist.
        MGridDownloader.start(job(media(), tmp.newFile()), listener)
        idleUntil { listener.errors.isNotEmpty() }
        assertEquals(listOf(StartCode.ErrAlreadyFileExist.value), listener.errors)
        // When onError runs, isRunning already reports false.
        assertEquals(false, listener.runningAtError)
    }

    @Test fun newListenerGetsTheLastInfoAndStopSendsTheFinalOne() {
        val first = Recorder()
        MGridDownloader.start(job(media(), File(tmp.root, "copy.bin")), first)
        idleUntil { first.states.isNotEmpty() }
        val second = Recorder()
        // While a job runs, setListener returns true and moves reports to the new listener, which
        // first gets the last info (state 2).
        assertTrue(MGridDownloader.setListener(second))
        MGridDownloader.stop()
        idleUntil { !MGridDownloader.isRunning() }
        assertEquals(listOf(2, StateCode.Abort.value), second.states)
        assertEquals(listOf(2), first.states)
        // With no job running, setListener refuses and returns false.
        assertFalse(MGridDownloader.setListener(second))
    }

    @Test fun codesNameKnownValuesAndUnknownOnes() {
        // ALREADY_RUNNING has the same value as StartCode.ErrWorking; a value of no known code
        // maps to UnKnown.
        assertEquals(StartCode.ErrWorking, StartCode.of(MGridDownloader.ALREADY_RUNNING))
        assertEquals(StartCode.UnKnown, StartCode.of(-7))
        assertEquals(StateCode.UnKnown, StateCode.of(42))
        assertTrue(StateCode.of(1).isRunning && StateCode.of(2).isRunning)
        assertFalse(StateCode.of(3).isRunning || StateCode.of(0).isRunning)
    }
}
