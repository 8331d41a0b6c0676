package elnerix.cordova.plugin.FileService

/**
 * プレイリスト解析の1スレッド分 : 行 [startLine, endLine) の解析結果を collection に集める
 */
class CollectionMultiThreadOne(val startLine: Int, val endLine: Int)
{
    val collection: MutableList<DownloadWorker.PlaylistParseCollection> = mutableListOf()
}
