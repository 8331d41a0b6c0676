/*
 * Removes a list of stored items for one offline ID as one coordinated action, after claiming that
 * ID in the service's shared action list under its mutex. A save already running for the same ID
 * is cancelled, and the entry is polled every 100 ms until it leaves that state. A removal already
 * running for the ID makes this call give up. Each item is then removed concurrently through the
 * service, and the call reports success only if every item succeeded, returning the per-item
 * responses as well.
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
import elnerix.cordova.plugin.VideoPlayer.Common_Utils

internal class RemoveStorageCoroutine(private var list: List<String>, private var service: FileService, private var offlineID: String) {

    /**
     * Returns false with no responses when another removal holds the ID or an exception is thrown;
     * an empty list skips locking entirely and returns true with an empty response list.
     */
    suspend operator fun invoke(): Pair<Boolean, List<FileService.StorageResponce>> {
        var tag = Common_Utils.createLogHeader(FileService.s_ClassName, "removeStorage")
        var listOfResponce = listOf<FileService.StorageResponce>()
        var result = false
        var actionInfo: FileService.StorageActionInfo? = null
        Log.d(tag, "start - [${Thread.currentThread().name}]")
        try {
            if (this.list.size > 0) {
                var isAction = false
                var isCancel: Boolean
                do {
                    isCancel = false
                    // The lookup, the status check and the claim happen under one lock, so two
                    // callers cannot both claim the same ID.
                    this.service.m_mutexStorageAction.withLock {
                        actionInfo = this.service.m_storageActionList.find { it.m_offlineInfo == offlineID }
                        if (actionInfo != null) {
                            when (actionInfo!!.m_status) {
                                FileService.StorageActionInfo.Status.Saveing -> {
                                    isCancel = true
                                    actionInfo!!.cancel()
                                }
                                FileService.StorageActionInfo.Status.Removeing -> {
                                    isAction = true
                                }
                                FileService.StorageActionInfo.Status.Cancel -> {
                                    isCancel = true
                                }
                                else -> {
                                    // Any other existing status, such as Finish, is reused and
                                    // claimed for this removal.
                                    actionInfo!!.m_status =
                                        FileService.StorageActionInfo.Status.Removeing
                                }
                            }
                        } else {
                            actionInfo = FileService.StorageActionInfo(this.offlineID)
                            this.service.m_storageActionList.add(actionInfo!!)
                            actionInfo!!.m_status = FileService.StorageActionInfo.Status.Removeing
                        }
                    }
                    // Another removal for the same ID is already running
                    if (isAction) {
                        Log.e(tag, "同一ID[$offlineID]が動作しています")
                        // Cleared so the finally block leaves the other removal's entry Removeing.
                        actionInfo = null
                        return Pair(result, listOfResponce)
                    }
                    // Wait until a cancelled save has finished
                    if (isCancel) {
                        // The entry still belongs to the save, so the finally block must not
                        // mark it Finish.
                        actionInfo = null
                        delay(100)
                    }
                } while (isCancel)
                // Every removal starts before any is awaited, so they run in parallel, and
                // awaitAll keeps the responses in list order. For example, ["a","b"] gives
                // responses [resA, resB].
                var job = this.list.map {
                    this.itemRemove(tag, this.service, it)
                }
                listOfResponce = job.awaitAll()
                val errors = listOfResponce.any { it.result == false }
                if (errors) {
                    Log.e(tag, "削除失敗")
                    // Returning here still runs the finally block, so the entry is marked Finish
                    // even on failure.
                    return Pair(result, listOfResponce)
                }
            }
            result = true
        } catch (e: Exception) {
            Log.e(tag, "Exception : $e")
        } finally {
            // Non-null only when this call claimed the entry, so Finish is never written over
            // another action's status.
            if (actionInfo != null) {
                this.service.m_mutexStorageAction.withLock {
                    actionInfo!!.m_status = FileService.StorageActionInfo.Status.Finish
                }
            }
            Log.d(tag, "end $result")
        }
        return Pair(result, listOfResponce)
    }

    private fun itemRemove(
        tag: String,
        service: FileService,
        itemId: String
    ): Deferred<FileService.StorageResponce> {
        // The scope is not tied to the caller, so cancelling the caller does not cancel these
        // removals; a failure inside is rethrown by awaitAll and lands in the catch block.
        return CoroutineScope(Dispatchers.Default).async {
            return@async service.itemRemove(itemId, tag)
        }
    }

}
