/*
 * Deletes the directory named by play_list_id under m_storageDir and reports the outcome in a
 * StorageResponce, whose result stays false unless the directory existed and the delete call was
 * reached. Exceptions are caught, logged and turned into a false result, and the response is
 * logged in finally on every path.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log

import java.io.File

/**
 * ファイルを削除する
 * @param play_list_id 削除するファイルのid
 * @return StorageResponce 結果(resultがfalseの場合は失敗)
 */
internal fun FileService.itemRemove(play_list_id : String?, headerString : String) : FileService.StorageResponce {

    val res = FileService.StorageResponce()
    try {
        if(play_list_id == null || play_list_id.length == 0){
            Log.e(headerString, "play_list_id が null")
            return res
        }
        // The id is set before the later checks, so failed responses still carry the requested id.
        res.id = play_list_id

        val path = File(m_storageDir, play_list_id).path
        Log.d(headerString, "delete dir[$path]")

        //保存ディレクトリ配下以外は削除しない
        val baseDir = File(m_storageDir, "").canonicalFile
        val targetDir = File(path).canonicalFile
        // Both paths are canonicalized, so ".." segments and symlinks cannot point outside the
        // storage directory. The trailing separator also rejects sibling names that share the
        // prefix, such as "store2" against "store", and an id that resolves to the storage
        // directory itself.
        if(!targetDir.path.startsWith(baseDir.path.trimEnd(File.separatorChar) + File.separator)){
            Log.e(headerString, "保存ディレクトリ外のパスです")
            return res
        }

        //ファイルが存在しない場合は完了
        val file = File(path)
        if(file.exists()){
            file.deleteRecursively()
        }
        else{
            Log.e(headerString, "ディレクトリが存在しません")
            return res
        }
        res.result = true

        return res
    } catch (e: Exception) {
        Log.e(headerString, "Exception : "+e)
        res.result = false
        return res
    } finally {
        Log.d(headerString, "end $res")
    }
}
