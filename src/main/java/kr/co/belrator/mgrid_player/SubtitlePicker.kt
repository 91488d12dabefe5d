package kr.co.belrator.mgrid_player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.FileOutputStream

/**
 * 자막 시스템 파일 선택 + 영속 보관.
 *
 * SAF(`ACTION_OPEN_DOCUMENT`) 로 고르고, 선택 즉시 내부 디렉터리
 * (`filesDir/mgrid_subtitles/`)에 복사해 **로컬 경로**와 이름을 돌려준다.
 */
internal class SubtitlePicker(private val context: () -> Context) :
    PluginRegistry.ActivityResultListener {

    private var result: MethodChannel.Result? = null
    private val main = Handler(Looper.getMainLooper())

    fun pick(activity: Activity?, result: MethodChannel.Result) {
        if (activity == null) { result.success(null); return }
        // A second pick answers the earlier caller with null so it never waits forever.
        this.result?.success(null) // 중복 호출은 이전 건을 null로 끝낸다
        this.result = result
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        try {
            activity.startActivityForResult(intent, REQUEST)
        } catch (_: Exception) {
            // If no app can handle the picker, the caller gets null instead of an error.
            finish(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false leaves other request codes to other listeners.
        if (requestCode != REQUEST) return false
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            finish(null)
            return true
        }
        // 보관(복사)은 I/O — 메인에서 내리고 결과는 메인으로 올린다.
        // The copy answers only the pick it belongs to. A pick made meanwhile has already ended this
        // one with null and waits for its own file.
        val pending = result
        Thread {
            val kept = try {
                keep(uri)
            } catch (_: Exception) {
                // Any copy failure reaches Dart as null, not as an error.
                null
            }
            // The reply is posted back to the main looper, where the Flutter result is answered.
            main.post { if (result === pending) finish(kept) }
        }.start()
        return true
    }

    private fun finish(value: Map<String, String>?) {
        result?.success(value)
        // Cleared so each result is answered at most once.
        result = null
    }

    /** 선택 파일을 내부 보관소로 복사 → `{path,name}`. */
    private fun keep(uri: Uri): Map<String, String>? {
        val ctx = context()
        // Used when the provider reports no display name.
        val name = displayName(ctx, uri) ?: "subtitle.srt"
        val dir = File(ctx.filesDir, "mgrid_subtitles").apply { mkdirs() }
        // The time prefix keeps repeated picks of one name from overwriting each other. Replacing
        // '/' keeps the file inside dir, e.g. "a/b.srt" at 1000 gives "1000_a_b.srt".
        val target = File(dir, "${System.currentTimeMillis()}_${name.replace('/', '_')}")
        // A null stream returns null before any file is created.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        } ?: return null
        return mapOf("path" to target.absolutePath, "name" to name)
    }

    private fun displayName(ctx: Context, uri: Uri): String? {
        ctx.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) return c.getString(0) }
        return null
    }

    private companion object {
        const val REQUEST = 1463
    }
}
