/*
 * Captures the device log by running logcat as a child process and returns the captured text
 * through a callback. getString parses each line into a LogLineInfo, which holds a timestamp and a
 * byte size. It works on a Dispatchers.Default coroutine, and the shared list and reader are
 * guarded by s_getLogCatMutex. Reading stops at a marker line that a timer writes into the log, at
 * the first line newer than the end bound, or when the stream ends. Lines older than the start
 * bound are then dropped, and the oldest lines are trimmed to keep the total under a byte budget.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex

class GetLogCat {
    /**
     * Takes the first two space-separated fields as a "yyyy-MM-dd HH:mm:ss.SSS" timestamp, which
     * matches logcat's "-v year" format. getTime is null when the line has fewer than two fields.
     * size is the UTF-8 byte length plus 2, so a 10-byte line counts as 12.
     */
    class LogLineInfo( line:String )
    {
        val baseLine:String = line
        val getTime:Date?
        val size:Int
        init {
            val list = line.split(" ")
            getTime = if (2 <= list.size) {
                Common_Utils.StringToDate(list[0] + " " + list[1], "yyyy-MM-dd HH:mm:ss.SSS")
            } else {
                null
            }
            size = line.toByteArray(Charsets.UTF_8).size + 2
        }
    }

    /**
     * Stays false with empty text unless a run reaches the end of the read and filtering steps.
     */
    data class GetStringResult(
        var result: Boolean,
        var text: String
    )

    companion object
    {
        private val s_ClassName: String = GetLogCat::class.java.name
        // Cleared at the start of each run and only used while s_getLogCatMutex is held.
        private val s_logText:MutableList<LogLineInfo> = mutableListOf<LogLineInfo>()

        // 20 MBytes
        val s_defaultMaxSize = 20 * 1024 * 1024

        var s_reader: BufferedReader? = null
        val s_getLogCatMutex: Mutex = Mutex()

        // startTime and endTime are seconds before the call, and maxSize is in megabytes. For
        // example, startTime 60 with endTime 10 keeps lines logged from 60 to 10 seconds before
        // the call.
        fun getString(startTime: Double? =null, endTime: Double? = null, maxSize: Double? = null,  completionHandler: (GetStringResult) -> Unit)
        {
            val result:GetStringResult = GetStringResult(false, "")
            val headerString = Common_Utils.createLogHeader(s_ClassName, "getString")

            // A call made while another run holds the lock does not wait: it gets result false at
            // once, on the caller's thread.
            if (s_getLogCatMutex.isLocked) {
                completionHandler(result)
                return
            } else {
                CoroutineScope(Dispatchers.Default).async {
                    try {
                        s_getLogCatMutex.lock()
                        Log.d(headerString, "start - [" + Thread.currentThread().name + "]")
                        s_logText.clear()

                        var totalSize:Int = 0
                        var maxSizeInner: Int = s_defaultMaxSize
                        // maxSize 1.5 gives 1.5 * 1024 * 1024 = 1572864 bytes.
                        if (maxSize != null) { maxSizeInner = (maxSize * 1024.0 * 1024.0).toInt() }
                        // Once the total reaches the budget, subtracts sizes from the oldest line
                        // onward until the total is at or under the budget, then removes those
                        // lines. With a budget of 100 and sizes 30, 40 and 50 (total 120), only
                        // the first line goes and the total becomes 90.
                        val overSizeRemove = fun() {
                            if (totalSize >= maxSizeInner) {
                                var count = 0
                                for (item in s_logText) {
                                    count += 1
                                    totalSize -= item.size
                                    if (totalSize <= maxSizeInner) {
                                        break
                                    }
                                }
                                // removed from the list itself, so repeated trims keep no dropped lines
                                s_logText.subList(0, count).clear()
                            }
                        }

                        // The "-v year" option puts the year into each timestamp so LogLineInfo
                        // can parse it. Without -d, logcat keeps streaming, so the loop below
                        // relies on its own stop conditions.
                        val process = Runtime.getRuntime().exec("logcat -v year")
                        s_reader = BufferedReader(InputStreamReader(process.getInputStream()))

                        // The single reference time for both bounds and for the marker.
                        val lastGetTime = Date()
                        val startTimeInner: Date? = if (startTime == null) {
                            null;
                        } else {
                            Common_Utils.addSecondDate(lastGetTime, -1 * startTime);
                        };
                        val endTimeInner: Date? = if (endTime == null) {
                            null;
                        } else {
                            Common_Utils.addSecondDate(lastGetTime, -1 * endTime);
                        };

                        // Hashing the call time makes the marker differ from run to run, so a
                        // marker left by an earlier run does not end this one.
                        val finishCode = "getLogCat finish[" + Common_Utils.hashSHA1String(Common_Utils.DateToString(lastGetTime)) +"]"

                        // Checks every 50 ms. The marker is written 100 ms after this call, even
                        // while lines keep coming, and comes after every line logged before it.
                        val timer: Timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                val currentTime = Date()
                                if ((currentTime.getTime() - lastGetTime.getTime()) >= 100) {
                                    timer.cancel();
                                    // write the marker that ends the read loop
                                    Log.d("headerString", finishCode);
                                }
                            }
                        }, 0, 50);

                        var totalLineCount = 0
                        var line: String? = null
                        // Trimming runs once per 100 lines, so between trims the list can go up to
                        // 99 lines over the budget.
                        val maxLine = 100
                        while (true)
                        {
                            line = s_reader?.readLine()
                            // Both end of stream and an empty line end the read.
                            if (line == null || line.isEmpty()) {
                                break;
                            }
                            val logLineInfo = LogLineInfo(line);
                            val logTime = logLineInfo.getTime;
                            // A line without a parsed time can never trigger this end check.
                            if ((endTimeInner != null) && (logTime != null) && (logTime > endTimeInner)) {
                                break;
                            }
                            s_logText.add(logLineInfo);
                            totalSize += logLineInfo.size;
                            totalLineCount += 1
                            if ( maxLine <= totalLineCount ) {
                                overSizeRemove();
                                totalLineCount = 0;
                            }
                            // The marker line has already been added at this point, so it appears
                            // in the result.
                            if (line.contains(finishCode))
                            {
                                break;
                            }
                        }

                        timer.cancel();
                        s_reader?.close()
                        process.destroy()

                        // Drops every line up to the last timestamped line that is older than the
                        // start. Untimed lines after the first in-range line are kept. With times
                        // 10s, untimed, 30s and a start at 20s, only the first line is removed.
                        if ( startTimeInner != null ) {
                            var delCount = 0
                            var count = 0
                            for ( item in s_logText ) {
                                count ++;
                                val itemTime = item.getTime;
                                if ( itemTime != null ) {
                                    if ( itemTime >= startTimeInner ) {
                                        break;
                                    }
                                    delCount = count;
                                }
                            }
                            // Keeps totalSize in step with the list so that the final
                            // overSizeRemove works from the correct total.
                            totalSize -= s_logText.subList(0, delCount).sumOf { it.size }
                            s_logText.subList(0, delCount).clear()
                        }

                        // Lines added since the last 100-line check have not been trimmed yet.
                        overSizeRemove();

                        var resultString:MutableList<String> = mutableListOf<String>()
                        for(item in s_logText ) {
                            resultString.add(item.baseLine)
                        }
                        result.text = resultString.joinToString("\n");
                        result.result = true;
                        // Runs on a Dispatchers.Default thread. An exception is logged and the
                        // handler is called with result false.
                        completionHandler(result);
                    }
                    catch (e: Exception) {
                        Log.e(headerString, "Exception : " + e )
                        completionHandler(result)
                    }
                    finally
                    {
                        // The mutex is released only after completionHandler returns, so a
                        // getString call made from inside the handler gets result false.
                        s_getLogCatMutex.unlock()
                        Log.d(headerString, "end [" + result + "]")
                    }
                }
            }
        }
    }
}
