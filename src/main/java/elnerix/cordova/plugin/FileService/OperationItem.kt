/*
 * Pairs a UrlInfo with a Priority, where a lower rawValue means faster, and a mutable run state
 * that starts as Idle.
 */
package elnerix.cordova.plugin.FileService

class OperationItem(item:UrlInfo,priority: Priority) {
    val m_item = item
    val m_priority = priority

    enum class Priority(val rawValue: Int) {
        Fast(0),
        Normal(1),
        Slow(2)
    }
    enum class State {
        Idle, //待機
        Run //実行中
    }

    var m_state: State = State.Idle
}
