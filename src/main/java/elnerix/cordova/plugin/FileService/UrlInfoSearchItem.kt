/*
 * Groups UrlInfo entries per file type, both as a list and as a concurrent map keyed by string.
 */
package elnerix.cordova.plugin.FileService

import java.util.concurrent.ConcurrentHashMap

class UrlInfoSearchItem
{
    val m_mapUrlInfo:MutableMap<UrlInfo.FileType,MutableList<UrlInfo>> = mutableMapOf()
    val m_mapUrlInfo2:MutableMap<UrlInfo.FileType,ConcurrentHashMap<String,UrlInfo>> = mutableMapOf()
    // Every FileType gets both containers here, so indexing by any type finds one rather than
    // null.
    init {
        for (type in UrlInfo.FileType.values()) {
            m_mapUrlInfo[type] = mutableListOf()
            m_mapUrlInfo2[type] = ConcurrentHashMap<String, UrlInfo>()
        }
    }
}
