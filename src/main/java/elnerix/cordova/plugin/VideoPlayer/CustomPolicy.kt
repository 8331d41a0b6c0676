/*
 * ExoPlayer load-error policy that keeps retrying HTTP data-source failures every five seconds
 * without a practical limit, and treats any other load error as fatal.
 */
package elnerix.cordova.plugin.VideoPlayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

class CustomPolicy : DefaultLoadErrorHandlingPolicy(){

    // エラー時のリトライインターバル
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {

        if  (loadErrorInfo.exception is HttpDataSource.HttpDataSourceException) {
            return 5000L // 5秒後にリトライ
        } else {
            // TIME_UNSET tells ExoPlayer not to retry this error.
            return C.TIME_UNSET
        }
    }

    // リトライ回数の設定
    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        return Int.MAX_VALUE // 再生エラー時にリトライする回数
    }
}
