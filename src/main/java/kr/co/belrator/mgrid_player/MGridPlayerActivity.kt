package kr.co.belrator.mgrid_player

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

/**
 * 인텐트로 받은 인자(ARGS)를 host 채널의 `open` 호출로 Flutter에 전달하는
 * 액티비티.
 *
 * 처음 생성될 때는 DELIVER 플래그가 있을 때만 전달하고, 이미 떠 있는
 * 상태에서 새 인텐트를 받으면 항상 전달한다. ARGS가 없으면 아무것도 하지 않는다.
 */
class MGridPlayerActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 복원이 아닌 첫 생성이고 DELIVER 플래그가 있을 때만 인자를 전달한다.
        if (savedInstanceState == null &&
            intent.getBooleanExtra(EXTRA_DELIVER, false)
        ) deliver(intent)
    }

    // 이미 떠 있는 액티비티에 새 인텐트가 들어왔을 때.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This path ignores the DELIVER flag.
        deliver(intent)
    }

    private fun deliver(intent: Intent) {
        // A missing ARGS extra sends nothing, but an empty list is still sent as an empty `open`
        // call.
        val args = intent.getStringArrayListExtra(EXTRA_ARGS) ?: return
        // If no Flutter engine is attached yet, the arguments are dropped, not queued.
        val messenger = flutterEngine?.dartExecutor?.binaryMessenger ?: return
        // The Dart side must listen on this same channel name for `open` to arrive.
        MethodChannel(messenger, HOST_CHANNEL)
            .invokeMethod("open", args)
    }

    companion object {
        private const val HOST_CHANNEL = "kr.co.belrator.mgrid_player/host"

        /** Flutter로 전달할 인자 목록을 담는 extra 키. */
        const val EXTRA_ARGS = "kr.co.belrator.mgrid_player.ARGS"

        /**
         * 액티비티가 처음 생성될 때 인자를 바로 Flutter로 전달할지 알리는 플래그.
         */
        const val EXTRA_DELIVER = "kr.co.belrator.mgrid_player.DELIVER"
    }
}
