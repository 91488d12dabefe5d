/*
 * Saves, reads and removes per-title resume positions in one private preferences file shared
 * across the app, and each save also sends the values to the app's own package as a broadcast.
 */
package kr.co.belrator.mgrid_player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * 기기 레벨 "마지막 재생 위치"(이어보기) 저장소.
 *
 * 키는 제목, 값 형식 `"position,duration"`(ms).
 * 위치를 저장할 때 `belrator.PLAYER.lastPlayTime` 브로드캐스트를 앱 패키지로 보낸다.
 */
internal object PlayPositions {
    private const val PREFS = "kr.co.belrator.mgrid_player.positions"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** `[position, duration]`(ms). 기록 없으면 null. */
    fun get(context: Context, title: String): LongArray? {
        val raw = prefs(context).getString(title, null) ?: return null
        val parts = raw.split(',')
        // A missing or non-numeric position makes the record count as absent, so "abc,5000"
        // returns null.
        val pos = parts.getOrNull(0)?.toLongOrNull() ?: return null
        // A missing or unparsable duration falls back to 0, so "1200" yields [1200, 0].
        val dur = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        return longArrayOf(pos, dur)
    }

    fun set(context: Context, title: String, position: Long, duration: Long) {
        // apply() writes in the background, so the broadcast below may arrive before the value is
        // on disk.
        prefs(context).edit().putString(title, "$position,$duration").apply()
        context.sendBroadcast(
            Intent(MGridPlayer.ACTION_LAST_PLAY_TIME)
                .setPackage(context.packageName)
                .putExtra(MGridPlayer.EXTRA_POS, position)
                .putExtra(MGridPlayer.EXTRA_DURATION, duration)
                .putExtra(MGridPlayer.EXTRA_TITLE, title)
        )
    }

    /** 기록 삭제. 실제로 있었으면 true. */
    fun delete(context: Context, title: String): Boolean {
        val p = prefs(context)
        // The check comes first so that the return value tells whether a record existed.
        if (!p.contains(title)) return false
        p.edit().remove(title).apply()
        return true
    }
}
