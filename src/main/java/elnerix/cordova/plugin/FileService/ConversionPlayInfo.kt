package elnerix.cordova.plugin.FileService

/**
 * 再生URLの変換結果 (FileService.conversionAccessUrl)
 * <p>
 *     newUrl はローカルサーバーのURL。時間指定のプレイリストは開始時間を含むセグメントから始まるため、
 *     プレイヤー上の開始・終了時間 (parseStartTime / parseEndTime) はそのセグメントの開始時間 (startSegmentOffset) を引いた値になる。
 *     MP4 では parseStartTime / parseEndTime は startTime / endTime と同じ。
 * </p>
 */
data class ConversionPlayInfo(
    val url: String,                    // 元のURL
    val newUrl: String,                 // ローカルサーバーのURL
    val startTime: Double,              // 指定された開始時間
    val parseStartTime: Double,         // 変換後の開始時間
    val startSegmentOffset: Double,     // 開始セグメントの開始時間
    val endTime: Double,                // 指定された終了時間
    val parseEndTime: Double,           // 変換後の終了時間
    val endSegmentTime: Double          // 終了セグメントの終了時間
)
