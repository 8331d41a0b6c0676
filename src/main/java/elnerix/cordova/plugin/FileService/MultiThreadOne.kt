package elnerix.cordova.plugin.FileService

/**
 * 子プレイリスト登録の1スレッド分 : 解析結果の [start, end) を担当する
 */
class MultiThreadOne(val start: Int, val end: Int)

/**
 * 解析結果 list の item の範囲を UrlInfo にして、info の子(m_childPlayList2)に行番号順で登録する
 * @return UrlInfo が取得できなかった場合 false
 */
internal fun threadOneWork(info: UrlInfo, item: MultiThreadOne, list: List<DownloadWorker.PlaylistParseCollection>, worker: DownloadWorker): Boolean
{
    for (i in item.start until item.end) {
        val elm = list[i]
        val childUrl = worker.getUrlInfo(elm.m_fullUrl, info.m_signature, true, false, false, info.m_isOldType, true) ?: return false
        // 各urlの再生時間を保存
        childUrl.m_movietime = elm.m_time
        info.m_childPlayList2[i] = childUrl
    }
    return true
}
