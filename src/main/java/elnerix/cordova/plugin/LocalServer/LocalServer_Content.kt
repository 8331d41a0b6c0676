/*
 * The Query constant names, via toString, are the exact query-parameter keys the request callback
 * looks up, so renaming a constant changes the key clients must send.
 */
package elnerix.cordova.plugin.LocalServer

class LocalServer_Content {
    companion object {}

    /**
     * リクエストクエリ
     */
    enum class Query {
        /**
         * 開始時間
         */
        starttime,

        /**
         * 終了時間
         */
        endtime,

        /**
         * Offlineか否か
         */
        isoffline,

        /**
         * リロードの有無
         */
        isReload
    }
}
