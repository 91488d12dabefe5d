/*
 * Shared single background thread, main-thread handler and optional downloader instance that the
 * downloader code runs on and posts results through.
 */
package kr.co.belrator.mgrid_player

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kr.co.belrator.mgrid.Downloader

internal object Engine {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val main = Handler(Looper.getMainLooper())
    val lib: Downloader? = Downloader.getInstance()
}
