package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Posts [runnable] to the main thread, even when called from it. */
    @JvmStatic
    fun postToMainThread(runnable: () -> Unit) {
        mainHandler.post(runnable)
    }
}
