/*
 * Fixed settings for the file service; saveStorageVersion becomes the version line written into
 * each saved info.txt.
 */
package elnerix.cordova.plugin.FileService

class FileService_Content {
    companion object {
         // Cache folder用のファイル名を旧タイプにする場合、trueに書き換える
         val isOldFileName = false

        // mp4のダウンロードにバッファ論理を使う
         val isUseBuffer = false

        // 同時実行最大数の定義
         val MaxQueue = 4

         val saveStorageVersion = "2.0"
    }
}
