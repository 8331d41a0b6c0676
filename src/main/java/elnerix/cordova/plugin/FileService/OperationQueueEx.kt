package elnerix.cordova.plugin.FileService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex

/**
 * Items beyond m_capacity wait in m_operationItemList as Idle until a finished item hands its slot
 * on.
 */
class OperationQueueEx(val m_name: String = "loop",val m_capacity: Int = 0)//コンストラクター
{
    val m_mutex:Mutex = Mutex()
    var m_operationItemList:MutableList<OperationItem> = mutableListOf()

    fun push(operationItem:OperationItem):Deferred<Unit>
    {
        return CoroutineScope(Dispatchers.Default).async{
            try{
                m_mutex.lock()
                m_operationItemList.add(operationItem)
                // Finished items are removed, so the list size counts running plus waiting items;
                // only the first m_capacity pushed start directly.
                if(m_operationItemList.size<=m_capacity)
                {
                    operationItem.m_state = OperationItem.State.Run
                    start(operationItem)
                }
            }finally {
                m_mutex.unlock()
            }
        }
    }

    fun start(operationItem:OperationItem):Deferred<Unit>
    {
        return CoroutineScope(Dispatchers.IO).async{
            // Runs outside the mutex so several downloads can proceed at once.
            // The transfer blocks its thread, so it runs on IO and leaves Dispatchers.Default's few
            // threads to the other coroutines (a cancel must run while the downloads are in flight).
            operationItem.m_item.download()
            try{
                m_mutex.lock()
                m_operationItemList.remove(operationItem)
                var nextOperationItem:OperationItem? = null
                var nextPriority = Int.MAX_VALUE
                for(operationItemNext in m_operationItemList)
                {
                    // A lower rawValue wins; the strict comparison keeps the earliest-listed item
                    // on ties.
                    if (operationItemNext.m_state == OperationItem.State.Idle && operationItemNext.m_priority.rawValue < nextPriority)
                    {
                        nextPriority = operationItemNext.m_priority.rawValue
                        nextOperationItem = operationItemNext
                    }
                }
                nextOperationItem?.let{
                    it.m_state = OperationItem.State.Run
                    // Starts a new coroutine, so this lock is released before the next item takes
                    // it.
                    start(it)
                }
            }finally {
                m_mutex.unlock()
            }
        }
    }
}
