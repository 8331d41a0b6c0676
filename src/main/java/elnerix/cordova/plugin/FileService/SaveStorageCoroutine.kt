/*
 * Saves a list of items for one offline ID and lets only one save per ID run at a time. Under the
 * service's storage mutex, invoke finds or adds the ID's StorageActionInfo in the shared action
 * list. If a save for the ID is already running, the call ends at once; if a cancel or removal is
 * pending, it polls until that is over; otherwise it marks the entry as saving. Each item then
 * loads in its own coroutine, sharing the error code and the action entry through mutable boxes,
 * and all results are awaited together. The finally block marks the entry finished whenever this
 * call claimed it.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref
import elnerix.cordova.plugin.VideoPlayer.Common_Utils
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode

internal class SaveStorageCoroutine(
    private val offlineID: String, private val signature: List<Map<String, Any?>>,
    private val list: List<Map<String, Any?>>, private val service: FileService) {
    /**
     * Returns the error code and one response per item, in list order. An empty list skips all
     * locking and returns Success with an empty result.
     */
    suspend operator fun invoke ():Pair<ErrorCode, List<FileService.StorageResponce>> {
        var errorCode = ErrorCode.Internal
        var result = listOf<FileService.StorageResponce>()
        val logHeader = Common_Utils.createLogHeader(FileService.s_ClassName, "saveStorage")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] offlineID[$offlineID]")

        // Stays null unless this call claimed the entry, and the finally block checks that before
        // marking the entry finished.
        var actionInfo: FileService.StorageActionInfo? = null
        // Only called from finally after the null check, so the non-null assertion holds.
        suspend fun finishStorage() {
            service.m_mutexStorageAction.withLock {
                // 完了に設定
                actionInfo!!.m_status = FileService.StorageActionInfo.Status.Finish
            }
        }

        try {
            // The signature is converted once and passed to every item load.
            val sigunature = CloudFrontSigunature.create_toArray(signature)

            if (0 < list.size) {
                // The loop ends only by break after the entry is claimed, or by return when
                // another save for the same ID is active.
                while (true) {
                    // アクション状態を確認
                    var isAction = false
                    var isCancel = false
                    service.m_mutexStorageAction.withLock {
                        // The lookup and the status change happen in one locked block, so two
                        // calls for the same ID cannot both claim the entry.
                        actionInfo = service.m_storageActionList.firstOrNull { offlineID == it.m_offlineInfo }
                        if (null != actionInfo) {
                            when (actionInfo!!.m_status) {
                                FileService.StorageActionInfo.Status.Saveing -> {
                                    // このアクションが進行中
                                    isAction = true
                                }
                                FileService.StorageActionInfo.Status.Cancel, FileService.StorageActionInfo.Status.Removeing -> {
                                    // キャンセル実行中
                                    isCancel = true
                                }
                                else -> {
                                    // キャンセルされていない場合には進行中へ変更
                                    actionInfo!!.m_status = FileService.StorageActionInfo.Status.Saveing
                                }
                            }
                        } else {
                            // アクション情報を追加
                            actionInfo = FileService.StorageActionInfo(offlineID)
                            service.m_storageActionList.add(actionInfo!!)
                            // 進行中に設定
                            actionInfo!!.m_status = FileService.StorageActionInfo.Status.Saveing
                        }
                    }
                    // アクションされている場合には何もせず終了
                    if (isAction) {
                        Log.e(logHeader, "同一ID[$offlineID]が動作しています")
                        // 未完了にする
                        actionInfo = null
                        return Pair(errorCode, result)
                    }

                    // キャンセルされている場合はキャンセルされなくなるまで待つ
                    if (isCancel) {
                        // Polls every 100 ms without holding the mutex, so the cancelling side can
                        // change the status. The wait has no time limit.
                        delay(100)
                        continue
                    }

                    // キャンセルをオフに設定
                    actionInfo!!.cancelOff()

                    // ループ終了
                    break
                }

                // 非同期処理で動作
                // The items share one error code, so the first reason recorded (Canceled,
                // DownloadError, ...) is the one returned.
                val errorRef = Ref.ObjectRef<ErrorCode>().apply { element = errorCode }
                // The boxes let every item coroutine read and write the same values, and
                // storageItemLoad's writes to the error code are read back after awaitAll.
                val actionRef = Ref.ObjectRef<FileService.StorageActionInfo?>().apply { element = actionInfo }
                val deferred = mutableListOf<Deferred<FileService.StorageResponce>>()
                for (item in list) {
                    deferred.add(
                        CoroutineScope(Dispatchers.Default).async {
                            storageItemLoad(item, logHeader, service, sigunature,
                                actionRef, errorRef )
                        }
                    )
                }
                // awaitAll keeps the order of the deferred list and fails as soon as any item
                // throws. That exception reaches the catch below.
                result = deferred.awaitAll()
                errorCode = errorRef.element

                // 失敗した項目があるか確認
                if ((result.firstOrNull { !it.result }) != null ) {
                    Log.e(logHeader, "ダウンロード失敗")
                    return Pair(errorCode, result)
                }
            }

            errorCode = ErrorCode.Success
            return Pair(errorCode, result)
        }
        catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            // Only the initial Internal is replaced, so a code already read back from errorRef is
            // kept.
            if (errorCode == ErrorCode.Internal) {
                errorCode = ErrorCode.Exception
            }
            return Pair(errorCode, result)
        }
        finally {
            // Runs on every return path, including success, failure and exception, so an entry
            // this call claimed is set to Finish.
            if (null != actionInfo) {
                finishStorage()
            }
            Log.d(logHeader, "end $errorCode")
        }
    }
}
