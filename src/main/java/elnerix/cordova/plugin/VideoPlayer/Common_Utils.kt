/*
 * Shared helpers for the video player plugin, reached as top-level functions and as static-style
 * members on the Common_Utils companion object. They build Cordova error JSON and read typed
 * values out of org.json objects. They also check URLs and file names to choose between online and
 * local-cache playback, convert dates and numbers, size files, look up Android resources, control
 * the window and system bars, and track network reachability. The companion holds process-wide
 * state: the Activity and Context set by setActivity and setContext, the display density ratio,
 * per-caller keep-screen flags, the back-press and focus handlers, and the change-movie cancel
 * flags. setActivity, setContext and setDisplayRatio need to run before the helpers that read
 * them; until then those helpers fall back to 0, null, true, 1.0 or no action.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.json.JSONArray
import org.json.JSONObject

import elnerix.cordova.plugin.FileService.UrlInfo

import java.lang.reflect.Method

import kotlin.reflect.full.callSuspend
import kotlin.reflect.jvm.kotlinFunction

/**
 * Bridges a Java reflection Method to its Kotlin suspend function so it can be awaited from a
 * coroutine; obj is passed as the receiver and args follow it. The !! on kotlinFunction throws a
 * NullPointerException when the Method cannot be represented as a Kotlin function.
 */
suspend fun Method.invokeSuspend(obj: Any?, vararg args: Any?): Any? {
    val suspendFunction = kotlinFunction!!
    // Call + return result
    return suspendFunction.callSuspend(obj, *args)
}

/**
 * Returns value when it is non-null, otherwise runs ifNull and then throws, so a caller never
 * receives null. ifNull is a plain lambda rather than an inline one, so it cannot return from the
 * caller; the thrown Exception ends the caller's path unless ifNull throws first.
 */
@Throws(Exception::class)
fun <T> guard(value: T?, ifNull: (() -> Unit)): T {
    value?.let {
        return@guard it
    }

    ifNull()
    throw Exception("Guarded from null!")
}

/**
 * Holds no instance state; everything is reached through the companion object and the nested
 * response and callback types.
 */
class Common_Utils {
    // 入力URLチェック結果
    data class UrlCheck_Response(
        var result: Boolean,          // 成功フラグ true:成功 false:失敗
        var isOnline: Boolean,        // Online再生判定 true:Online環境の再生 false:キャッシュの再生
        var isMp4: Boolean,           // mp4判定 true:mp4入力 false:mp4以外の入力
        var movieState: VideoPlayer.MovieState,   // 動画の状態
        var targetUrl: String         // 対象URL
    )

    // cordovaコールバックのJSONに追加する key:item
    interface AddtionalCallback {
        /**
         * Value that createCordovaCallbackResponce puts under key; the three implementations below
         * hand back a String, a JSONObject or a JSONArray.
         */
        val item: Any
        val key: String
    }

    // 文字列を追加する
    class AddtionalCallback_String(_key: String, _item: String) : AddtionalCallback {
        val m_key: String = _key
        val m_item: String = _item

        override val key: String
            get() = m_key

        override val item: Any
            get() = m_item
    }

    // Mapを JSONObject として追加する
    class AddtionalCallback_Object(_key: String, _item: Map<String, Any>) : AddtionalCallback {
        val m_key: String = _key
        val m_item: Map<String, Any> = _item

        override val key: String
            get() = m_key

        /**
         * Builds a new JSONObject from the stored map on every read, so a mutable map passed in is
         * converted with whatever it holds at read time.
         */
        override val item: Any
            get() = JSONObject(m_item)
    }

    // Listを JSONArray として追加する
    class AddtionalCallback_List(_key: String, _item: List<Any>) : AddtionalCallback {
        val m_key: String = _key
        val m_item: List<Any> = _item

        override val key: String
            get() = m_key

        /**
         * Same as the Object variant but for lists; JSONArray built from a collection keeps the
         * element order.
         */
        override val item: Any
            get() = JSONArray(m_item)
    }

    /**
     * Keyword holds the screen-orientation keyword for each value; changeOrientation maps each
     * value to an ActivityInfo constant.
     */
    public enum class OrientationType(val Keyword: String) {
        ANY ("any"),                    // 自動回転
        PORTRAIT_PRIMARY    ("portrait-primary"),   // 縦向き
        PORTRAIT_SECONDARY  ("portrait-secondary"), // 縦向き(上下逆)
        LANDSCAPE_PRIMARY   ("landscape-primary"),  // 横向き
        LANDSCAPE_SECONDARY ("landscape-secondary"),// 横向き(左右逆)
        PORTRAIT            ("portrait"),           // window screen orientation が portrait-primary または portrait-secondary
        LANDSCAPE           ("landscape"),          // window screen orientation が landscape-primary または landscape-secondary
    }

    companion object {
        /**
         * Full Java name including the package (47 characters), so createLogHeader(s_ClassName,
         * name) always exceeds 23 characters and the tag falls back to the function name alone.
         */
        val s_ClassName: String = Common_Utils::class.java.name
        /**
         * Byte limit that urlEncode trims encoded strings against.
         */
        val ANDROID_FILENAME_MAX: Int = 255
        /**
         * Density used by convertToPixel and convertToDP; until setDisplayRatio runs it stays 1.0,
         * so both conversions return their input unchanged.
         */
        public var m_displayRatio: Double = 1.0
        /**
         * Set by setActivity. The resource-name lookups, startReachability and the pre-Android N
         * branch of isReachabil read it and fall back to 0, null, true or no action while it is
         * null.
         */
        private var m_activity: Activity? = null
        /**
         * Set by setContext; getFont and getDrawbleBody need it in addition to the Activity.
         */
        private var m_context: Context? = null

        /**
         * ログ用のタグ(クラス名 + 関数名)を作る
         * 23文字を超える場合は関数名のみにし、それでも超える場合は23文字に切り詰める
         */
        public fun createLogHeader(className: String?, functionName: String?): String {
            // String concatenation turns a null into the text "null", so a null className still
            // yields a tag. Example: "Common_Utils createDir" is 22 characters and is kept. With
            // the full class name the tag falls back to the function name, and
            // "createCordovaCallbackResponce" (29 characters) is then cut to
            // "createCordovaCallbackRe".
            var ret: String = className + " " + functionName
            val max = 23
            if (ret.length > max) {
                ret = functionName.toString()
                if (ret.length > max) {
                    ret = ret.substring(0, max)
                }
            }
            return ret
        }

        /**
         * cordovaコールバック.API実行失敗の場合のcallbackContext.error()用のJSONデータを作る
         *
         *
         * JSONデータの内容
         * * errorCode : vp_{API_ID}_コード
         * * message : エラーの概要
         * * detail  : エラーの詳細。備考(addDetail)があればにカッコつけて追記される。
         * * action  : API名
         *
         * @param {ErrorCode}     errorCode       エラーコード
         * @param {API_INFO}      apiInfo         APIの定義(VideoPlayer_Contentで定義)
         * @param {String}        addDetail       errorのdetailに追記する文字列
         * @param {AddtionalCallback} key:item 追加で情報を加えたい場合の配列
         * @return {String} JSONをtoStringしたデータ(cordovaCallback.error())用
         */
        public fun createCordovaCallbackResponce(
            errorCode: VideoPlayer_Content.ErrorCode, apiInfo: VideoPlayer_Content.APIInfo, addDetail: String?, vararg values: AddtionalCallback): String {
            // Fields are put in a fixed order: errorCode, message, detail, action, then each extra
            // value. JSONObject.put replaces an existing key, so an extra value whose key is, say,
            // "message" overwrites the standard field.
            var json: JSONObject = JSONObject()
            // The code joins the API's actionID and the error's errorNo behind a "vp_" prefix;
            // actionID A with errorNo 5 gives "vp_A_5".
            json.put("errorCode", "vp_${apiInfo.actionID}_${errorCode.errorNo}")

            var detail: String = "${errorCode.errorDetail}";
            // A null or empty addDetail leaves detail as the error's own text; otherwise the text
            // is appended in square brackets, so detail "X" with addDetail "id=3" becomes "X
            // [id=3]".
            if (addDetail != null && addDetail.length > 0) {
                detail += " [${addDetail}]"
            }
            json.put("message", errorCode.message)
            json.put("detail" , detail)

            json.put("action" , apiInfo.action)

            for (value in values) {
                json.put(value.key, value.item)
            }

            val responce = json.toString()
            Log.d(createLogHeader(s_ClassName, "createCordovaCallbackResponce"), "responce : ${responce}")

            return responce
        }

        /**
         * 文字列が空文字かnullかを判定する
         * @param {String?} value 判定文字列
         * @return {Boolean} 実行結果
         */
        public fun isNullString(value: String?): Boolean {
            // True for both null and the empty string; a string of spaces counts as non-empty.
            if (value == null) {
                return true
            }
            if (value.length <= 0) {
                return true
            }
            return false
        }

        /*
         * 　日付文字列をDateクラスに変換する。
         * @param {String}                value    変換したい日付文字列
         * @param {String}                pattern  日付フォーマット
         * @return {Date} 変換後のDateクラス
         */
        public fun StringToDate(value: String, pattern: String = "yyyy/MM/dd HH:mm:ss"): Date? {
            // pattern の形式が異なる場合は Exception が発生するので、失敗時は null を返す
            var convertedDate: Date? = null
            // Neither failure point throws to the caller: an invalid pattern makes the
            // SimpleDateFormat constructor throw IllegalArgumentException, and text that does not
            // match makes parse throw ParseException, and both leave null. SimpleDateFormat uses
            // the default locale and time zone, and parse(String) ignores text left over after a
            // match.
            var simpleDateFormat: SimpleDateFormat? = null
            try {
                simpleDateFormat = SimpleDateFormat(pattern)
            } catch (e: IllegalArgumentException) {

            }
            if (simpleDateFormat != null) {
                try {
                    convertedDate = simpleDateFormat.parse(value)
                } catch (e: ParseException) {
                }
            }
            return convertedDate
        }

        /*
         * 形式に合った日付文字列へ変更
         * @param {Date}   value   日付
         * @return {String} 指定されたフォーマットとなっている日付文字列
         */
        public fun DateToString(value: Date, pattern: String = "yyyy/MM/dd HH:mm:ss"): String {
            // An invalid pattern is not caught here, so SimpleDateFormat's
            // IllegalArgumentException reaches the caller, unlike in StringToDate.
            val simpleDateFormat = SimpleDateFormat(pattern)
            return simpleDateFormat.format(value)
        }

        /**
         * 　指定した日時に指定の秒を加算した日付を返す
         * @param {Date}   value   日付
         * @param {Number} second  加算値(秒)
         * @return {Date} 変換後のDate
         */
        public fun addSecondDate(value: Date, second: Double): Date {
            val c = Calendar.getInstance()
            c.time = value
            // Calendar.add takes an Int amount, so whole seconds and the fraction go in two steps:
            // 1.75 adds 1 second and then 750 ms, and -1.5 subtracts 1 second and then 500 ms.
            // Anything finer than a millisecond is dropped by toInt.
            c.add(Calendar.SECOND, second.toInt())
            // ミリ秒入れるのは少数点は加算されないので手動で足す
            c.add(Calendar.MILLISECOND, ((second - second.toInt()) * 1000).toInt())
            return c.time
        }

        /**
         * 文字列から数値に変更する
         * @param {String} value 変換対象文字列
         * @return {Int?} 変換後の数値
         */
        public fun StringToInt(value: String): Int? {
            // Returns null for non-numeric text, for a decimal such as "1.5" and for a value
            // outside the Int range, because toInt throws NumberFormatException in each case.
            var result: Int? = null
            try {
                result = value.toInt()
            } catch (e: NumberFormatException) {
            }
            return result
        }

        /**
         * sha-1でハッシュ化を実行する
         * @param {String}    value  変換したい文字
         * @return {String} 変換後の文字
         */
        public fun hashSHA1String(value: String) : String {
            // The string is hashed as its UTF-8 bytes, and each of the 20 digest bytes becomes two
            // uppercase hex digits, giving 40 characters.
            val bytes = MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
            val result = StringBuilder(bytes.size * 2)
            bytes.forEach {
                val i = it.toInt()
                // The shift and mask take the high and low four bits. Masking with 0x0f also
                // clears the sign bits that toInt spreads over negative bytes, so the byte -1
                // becomes "FF".
                result.append("0123456789ABCDEF"[i shr 4 and 0x0f])
                result.append("0123456789ABCDEF"[i and 0x0f])
            }
            return result.toString()
        }

        /**
         * 必要なパラメータが入っているか確認する
         * @param {JSONObject} jsons      確認したいjson
         * @param {Array<String>} requiredParams  必要なパラメータ一覧
         * @return {Pair<Boolean, String?>} 実行結果(first= true:OK false:NG セカンド=NGの場合の開始パラメータ名)
         */
        public fun checkRequiredParams(jsons: JSONObject, requiredParams: Array<String>): Pair<Boolean, String?> {
            // Checks keys in array order and stops at the first one that is missing or JSON null,
            // returning it as second; an empty requiredParams passes. Empty strings and zeros
            // still pass, because isNull only tests for absence and JSONObject.NULL.
            for (param in requiredParams) {
                if (jsons.isNull(param) == true) {
                    return  Pair(false, param)
                }
            }
            return Pair(true, null)
        }
        /**
         * jsonデータから文字列にキャストする
         * @param {JSONObject}           jsons    json
         * @param {String}               key      取得したい値のkey
         * @param {String?}              nullStr  NULLの場合に入れて欲しい文字列(未設定時は何も入れない)
         * @return {String?} 取得したい文字列(なければnull)
         */
        public fun getJsonObject_ToString(jsons: JSONObject, key: String, nullStr: String?): String? {
            // Falls back to nullStr when the key is missing or null, when the value is not a JSON
            // string (the number 5 is not turned into "5"), or when it is the empty string.
            var ret = nullStr
            if (jsons.isNull(key) == false) {
                val _work = jsons.get(key)
                if (_work is String) {
                    if (isNullString(_work) == false) {
                        ret = _work
                    }
                }
            }
            return ret
        }
        /**
         * jsonデータから数値（double）にキャストする
         * @param {JSONObject}           jsons    json
         * @param {String}               key      取得したい値のkey
         * @param {Double}               defValue デフォルト値
         * @return {Double} 取得したい値
         */
        public fun getJsonObject_ToDouble(jsons: JSONObject, key: String, defValue: Double): Double {
            // Parses the value's text, so both the number 2 and the string "2.5" are accepted; a
            // boolean, an object or text such as "abc" gives defValue.
            var ret = defValue
            if (jsons.isNull(key) == false) {
                val _work = jsons.get(key).toString().toDoubleOrNull()
                if (_work != null) {
                    ret = _work
                }
            }
            return ret
        }
        /**
         * jsonデータからMapにキャストする
         * @param {JSONObject}           jsons   json
         * @return {Map<String, Any>} 取得したい字列
         */
        public fun changeJsonObject_ToMap(jsons: JSONObject): Map<String, Any> {
            // Recursively turns org.json values into Kotlin maps and lists. Null values are
            // skipped, and nested objects become maps that are dropped when they end up empty,
            // while nested arrays are always kept, even when empty. {"a":null,"b":{},"c":[],"d":1}
            // gives {c=[], d=1}; mutableMapOf keeps the keys in the order keys() returns them.
            var ret = mutableMapOf<String, Any>()

            for (key in jsons.keys()) {
                // nullの値は入れない
                if (jsons.isNull(key) == true)  {
                    continue
                }
                var obj = jsons.get(key)
                // JSONObjectがあったらさらに掘る
                if (obj is JSONObject) {
                    var map = changeJsonObject_ToMap(obj)
                    if (map.isEmpty() == false) {
                        ret[key] = map
                    }
                    continue
                } else if (obj is JSONArray) {
                    var list = changeJsonArray_ToList(obj)
                    ret[key] = list
                    continue
                }
                ret[key] = obj
                continue
            }
            return (ret)
        }

        /**
         * jsonデータからListにキャストする
         * @param {JSONArray}           jsons   json
         * @return {List<Any>} 取得したい字列
         */
        public fun changeJsonArray_ToList(jsons: JSONArray): List<Any> {
            // Keeps element order. Unlike changeJsonObject_ToMap, it drops an empty nested array
            // as well as an empty nested object, so [1, [], {}] becomes [1].
            var ret: MutableList<Any> = mutableListOf()

            // For an empty array len is -1, and the range 0..-1 runs no iterations, so an empty
            // list is returned.
            var len = jsons.length() -1;
            for (i in 0 .. len) {
                var obj = jsons.get(i)
                // JSONObjectがあったらさらに掘る
                if (obj is JSONObject) {
                    var map = changeJsonObject_ToMap(obj)
                    if (map.isEmpty() == false) {
                        ret.add(map)
                    }
                } else if (obj is JSONArray) {
                    var list = changeJsonArray_ToList(obj)
                    if (list.isEmpty() == false) {
                        ret.add(list)
                    }
                } else {
                    ret.add(obj)
                }
            }
            return (ret)
        }

        /**
         * jsonデータからMapにキャストする
         * @param {JSONObject}           jsons   json
         * @param {String}               key      取得したい値のkey
         * @param {Map<String, Any>?}    nullMap  NULLの場合に入れて欲しいMap(未設定時は何も入れない)
         * @return {Map<String, Any>?} 取得したい字列
         */
        public fun getJsonObject_ToMap(jsons: JSONObject, key: String, nullMap: Map<String, Any>?): Map<String, Any>? {
            // Returns nullMap unless the key holds a JSON object whose converted map is non-empty;
            // an array or a string under the key also falls back.
            var ret = nullMap
            if (jsons.isNull(key) == false) {
                val _work = jsons.get(key)
                // オブジェクトなら map にする
                if (_work is JSONObject) {
                    val _map = changeJsonObject_ToMap(_work)
                    if (_map.isEmpty() == false) {
                        ret = _map
                    }
                }
            }
            return ret
        }

        /**
         * jsonデータから、Map<String, String>のListにキャストする
         * @param {JSONObject}                   jsons   json
         * @param {String}                       key      取得したい値のkey
         * @param {List<Map<String, String>>?    nullMap  NULLの場合に入れて欲しいMap(未設定時は何も入れない)
         * @return {List<Map<String, String>>?} 取得したい字列
         */
        public fun getJsonObject_ToListMapString(jsons: JSONObject, key: String, nullMap: List<Map<String, String>>?): List<Map<String, String>>? {
            // Each array element yields one map, so the list keeps the array's length: an element
            // that is not an object gives an empty map, and inside an object only non-empty string
            // values are kept. [{"a":"x","b":1}, 3] gives [{a=x}, {}]. An empty array, or a value
            // that is not an array, returns nullMap.
            var ret = nullMap
            if (jsons.isNull(key) == false) {
                var listMap = mutableListOf<Map<String, String>>()
                val _work = jsons.get(key)
                if (_work is JSONArray) {
                    for (i in 0.._work.length() -1) {
                        val _mapWork = _work.get(i)
                        val data = mutableMapOf<String, String>()
                        if (_mapWork is JSONObject) {
                            for (childkey in _mapWork.keys()) {
                                getJsonObject_ToString(_mapWork, childkey, null)?.let {
                                    data[childkey] = it
                                }
                            }
                        }
                        listMap.add(data)
                    }
                }
                if (listMap.size > 0) {
                    ret = listMap
                }
            }
            return ret
        }

        /**
         * jsonデータから、Map<String, Any>のListにキャストする
         * @param {JSONObject}                   jsons   json
         * @param {String}                       key      取得したい値のkey
         * @param {List<Map<String, Any>>?    nullMap  NULLの場合に入れて欲しいMap(未設定時は何も入れない)
         * @return {List<Map<String, Any>>?} 取得したい字列
         */
        public fun getJsonObject_ToListMap(jsons: JSONObject, key: String, nullMap: List<Map<String, Any>>?): List<Map<String, Any>>? {
            // Same shape as getJsonObject_ToListMapString, but values are kept as org.json returns
            // them, so a nested object stays a JSONObject rather than a Map; only null values are
            // left out.
            var ret = nullMap
            if (jsons.isNull(key) == false) {
                var listMap = mutableListOf<Map<String, Any>>()
                val _work = jsons.get(key)
                if (_work is JSONArray) {
                    for (i in 0.._work.length() -1) {
                        val _mapWork = _work.get(i)
                        val data = mutableMapOf<String, Any>()
                        if (_mapWork is JSONObject) {
                            for (childkey in _mapWork.keys()) {
                                if (_mapWork.isNull(childkey) == false) {
                                    data[childkey] = _mapWork.get(childkey)
                                }
                            }
                        }
                        listMap.add(data)
                    }
                }
                if (listMap.size > 0) {
                    ret = listMap
                }
            }
            return ret
        }

        /**
         * jsonデータから、Stringのリストにキャストする
         * @param {JSONObject}           jsons   json
         * @param {String}               key      取得したい値のkey
         * @param {List<String?>?        nullList  NULLの場合に入れて欲しいString(未設定時は何も入れない)
         * @return {List<String?>?} 取得したい字列
         */
        public fun getJsonObject_ToListString(jsons: JSONObject, key: String, nullList: List<String?>?): List<String?>? {
            // JSON nulls stay as null entries so positions match the array. Other values go
            // through toString, so 3 becomes "3" and a nested object becomes its JSON text. A
            // value that is not an array, or an empty array, returns nullList.
            var ret = nullList
            if (jsons.isNull(key) == false) {
                var list = mutableListOf<String?>()
                val _work = jsons.get(key)
                if (_work is JSONArray) {
                    for (i in 0.. _work.length() -1) {
                        if (_work.isNull(i) == true) {
                            list.add(null)
                        } else {
                            list.add(_work.get(i).toString())
                        }
                    }
                }
                if (list.size > 0) {
                    ret = list
                }
            }
            return ret
        }

        /**
         * ディレクトリとファイル名を結合する
         * @param {String} directory ディレクトリ名
         * @param {String} fileName  ファイル名
         * @return {String} 結合ファイル名
         */
        public fun joinUrl(directory: String, fileName: String): String {
            // Adds a "/" only when directory lacks one, so ("dir", "a.ts") and ("dir/", "a.ts")
            // both give "dir/a.ts". A leading "/" on fileName is kept, so ("dir/", "/a.ts") gives
            // "dir//a.ts".
            var path = directory
            if (path.endsWith("/") == false) {
                path += "/"
            }
            path += fileName
            return path
        }

        /**
         * プレイヤーと流すURLをチェックする
         * @param {String?} playlistUrl             直接指定のURL
         * @param {String?} playlistDirectoy        プレイリストファイルのディレクトリ
         * @param {String?} segmentDirectory        セグメントファイルのディレクトリ
         * @param {MovieType} movieType             動画の種別
         * @param {String?} localcacheUrl           HLSローカルキャッシュのルート(playlistUrlがこれで始まる場合はキャッシュ再生)
         * @return {UrlCheck_Response}              チェック結果
         */
        public fun UrlCheck(playlistUrl: String?, playlistDirectoy: String?, segmentDirectory: String?, movieType: String = VideoPlayer_Content.MovieType.VOD.name, localcacheUrl: String? = null): UrlCheck_Response {
            // 結果用
            var result = UrlCheck_Response(
                true,
                false,
                false,
                VideoPlayer.MovieState.Normal,
                ""
            )
            // 存在するMovieType判定（取得文字列が合わない場合の対応を反映）
            var _curMovieType = VideoPlayer_Content.MovieType.VOD
            // movieType must equal an enum name exactly, letter case included, so "live" does not
            // match LIVE.
            var existType = false
            for (type in VideoPlayer_Content.MovieType.values()) {
                if (type.name == movieType) {
                    _curMovieType = type
                    existType = true
                    break
                }
            }
            // An unknown type returns at once with result false, movieState Normal and an empty
            // targetUrl, skipping the HLS check at the end.
            if (existType == false) {
                result.result = false
                return result
            }


            // The target is chosen in this order. A playlistUrl with no directories plays online
            // as given, and so does one with directories but no localcacheUrl. When playlistUrl
            // starts with localcacheUrl, its file name is moved onto playlistDirectoy for cache
            // playback, and any other playlistUrl plays online. With no playlistUrl,
            // segmentDirectory becomes the target, and with neither the check fails.
            if (playlistUrl != null) {
                // ディレクトリがnullの場合、直接のURLと判断する
                if (playlistDirectoy == null && segmentDirectory == null) {
                    result.isOnline = true
                    result.targetUrl = playlistUrl
                    result.movieState = VideoPlayer.MovieState.Live
                } else {
                    // HLSローカルキャッシュに対応してない場合、Onlineとして再生して終わる
                    if (localcacheUrl == null) {
                        result.movieState = VideoPlayer.MovieState.Live
                        result.isOnline = true
                        result.targetUrl = playlistUrl
                    // HLSローカルキャッシュに対応してる場合、ルートディレクトリがPlayerURLに入っている場合だけCache再生
                    } else {
                        // PlayerURLが指定のルートディレクトリ
                        if (playlistUrl.startsWith(localcacheUrl)) {
                            if (playlistDirectoy != null) {
                                result.targetUrl = joinUrl(playlistDirectoy, getUrlFileName(playlistUrl))
                                // ライブの対応だけ設定する
                                if (_curMovieType == VideoPlayer_Content.MovieType.LIVE) {
                                    result.movieState = VideoPlayer.MovieState.Live_LocalCache
                                } else if (_curMovieType == VideoPlayer_Content.MovieType.AUTO) {
                                    result.movieState = VideoPlayer.MovieState.AutoCheck
                                }
                            } else {
                                // Without playlistDirectoy the cache URL itself is the target, and
                                // isOnline stays false.
                                result.targetUrl = playlistUrl
                            }

                        // PlayerのURLがルートディレクトリじゃない
                        } else {
                            result.movieState = VideoPlayer.MovieState.Live
                            result.isOnline = true
                            result.targetUrl = playlistUrl
                        }
                    }
                }
            } else if (segmentDirectory != null) {
                result.targetUrl = segmentDirectory
            } else {
                result.result = false
            }

            // This runs on every path that gets here, including the failure with neither URL nor
            // directory: an empty targetUrl is not HLS, so that result also reports Live and isMp4
            // true. Any target that is not a playlist, such as "/data/a/movie.mp4", is marked Live
            // and isMp4 true whatever the movie type.
            if (isHLS(result.targetUrl) == false) {
                result.movieState = VideoPlayer.MovieState.Live
                result.isMp4 = true
            }

            return result
        }

        /**
         * 動画の状態、内部状態のMovieStateをシンプルなMovieStateSimpleに変更する
         * @param movieState MovieState
         * @return MovieStateSimple
         */
        public fun changeMovieStateSimple(movieState: VideoPlayer.MovieState): VideoPlayer.MovieStateSimple {
            // Four states map to the simple states of the same name; any other state, such as
            // AutoCheck from UrlCheck, becomes Normal.
            return when(movieState) {
                VideoPlayer.MovieState.Normal           -> { VideoPlayer.MovieStateSimple.Normal}
                VideoPlayer.MovieState.Offline          -> { VideoPlayer.MovieStateSimple.Offline}
                VideoPlayer.MovieState.Live_LocalCache  -> { VideoPlayer.MovieStateSimple.Live_LocalCache}
                VideoPlayer.MovieState.Live             -> { VideoPlayer.MovieStateSimple.Live}
                else                                    -> { VideoPlayer.MovieStateSimple.Normal}
            }
        }

        /**
         * utf-8形式でエンコードする
         * @param {String}   value   変換文字列
         * @return {String} 変換文字列
         */
        public fun urlEncode(value: String): String {
            // URLEncoder turns spaces into "+" and multibyte characters into %XX sequences, so the
            // encoded text can be several times longer than the input.
            var ret = URLEncoder.encode(value, "utf-8")
            // ファイル名の上限(ANDROID_FILENAME_MAX)を超える場合は、超えた分だけ先頭を切り詰めてエンコードし直す
            val encodeBuf = ret.toByteArray()
            // Example: a 300-character ASCII name with nothing to escape encodes to 300 bytes, 45
            // over the limit, so encoding restarts from index 45 and yields the last 255
            // characters.
            if ((encodeBuf.size - ANDROID_FILENAME_MAX) > 0) {
                ret = URLEncoder.encode(value.substring(encodeBuf.size - ANDROID_FILENAME_MAX, value.length) , "utf-8")
            }

            return ret
        }

        /**
         * utf-8形式でデコードする
         */
        public fun urlDecode(value: String): String {
            // Reverses the "+" and %XX forms; a malformed % sequence makes URLDecoder throw
            // IllegalArgumentException.
            return URLDecoder.decode(value, "utf-8")
        }


        /**
         *  対象ストレージの利用可能サイズを取得する(MB)
         * @return {Int} 利用可能サイズ(MB)
         */
        public fun AvailableStorageMB(): Int {
            // Measures the partition that holds the app data directory, counting only blocks
            // available to the app, then divides by 1,048,576 and truncates: 1,000 free blocks of
            // 4,096 bytes are 4,096,000 bytes, reported as 3.
            val fs = StatFs(Environment.getDataDirectory().path)
            val mb: Long = 1024 * 1024

            return (fs.availableBlocksLong * fs.blockSizeLong / mb).toInt()
        }

        /**
         * ディレクトリを作成する
         * @param dir ディレクトリパス
         * @return 成否(true:OK false:NG)
         */
        public fun createDir(dir: String): Boolean {
            // Only the last path element is created, since File.mkdir makes no parent directories.
            // The result is true whenever no exception was thrown, which includes the case where
            // the directory already existed.
            val file = File(dir)
            var ret = false
            try {
                // 存在しない場合、mkdir にする
                if (file.exists() == false) {
                    file.mkdir()
                }
                ret = true
            } catch (e: SecurityException) {
                Log.e(Common_Utils.createLogHeader(s_ClassName,"createDir"), "SecurityException : ${e}")
            } catch (e: IOException) {
                Log.e(Common_Utils.createLogHeader(s_ClassName,"createDir"), "IOException : ${e}")
            } catch (e: Exception) {
                Log.e(Common_Utils.createLogHeader(s_ClassName,"createDir"), "Exception : ${e}")
            }
            return ret
        }

        /**
         * 指定したディレクトリの中に同じファイル名があるかを確認する
         * @param dirPath ディレクトリ名
         * @param fileName ファイル名
         * @return ファイルが存在する場合はそのファイルのFULLパス(それ以外はnull)
         */
        public fun existDir(dirPath: String, fileName: String): String? {
            // Depth-first search through subdirectories that returns the full path of the first
            // file named exactly fileName. The visiting order is whatever listFiles returns, and
            // listFiles promises no order. A missing or unreadable dirPath makes listFiles return
            // null, which gives null.
            val dirs = File(dirPath).listFiles()
            var ret: String? = null
            if (dirs != null) {
                for (dir in dirs) {
                    if (dir.isFile) {
                        if (File(dir.toString()).name == fileName) {
                            ret = dir.toString()
                            break
                        }
                    // ディレクトリの場合は、掘る
                    } else if (dir.isDirectory) {
                        ret = existDir(dir.toString(), fileName)
                        if (ret != null) {
                            break
                        }
                    }
                }
            }
            return ret
        }

        /**
         * ファイル、ディレクトリのサイズを取得する関数
         * @param target ファイル、ディレクトリ
         * @return ファイルサイズのバイト単位
         */
        fun getFileSize(target: File): Long {
            // Adds up file lengths recursively. For a plain file it returns that file's own
            // length, and for a path that does not exist File.length gives 0.
            var size: Long = 0

            if (target.isDirectory) {
                // 対象のディレクトリ配下を対象にディレクトリを走査する
                val files: Array<File>? = target.listFiles()
                // listFiles returns null for an unreadable directory, which then counts as 0
                // bytes.
                if (files != null) {
                    for (file in files) {
                        // 再帰的にファイルサイズを計算する
                        size += getFileSize(file)
                    }
                }
            } else {
                // ディレクトリじゃない場合
                size += target.length()
            }
            return size
        }


        /**
         * urlStringからファイル名部分を取得する
         * ex.) http://host.example/sample/test/module.m3u8 -> module.m3u8
         * ex.) http://host.example/sample/test/module.filter.m3u8?m=sample -> module.filter.m3u8
         * @param {String} urlString "/"で区切られた文字列
         * @return {String} urlStringの文字列の最後を表す
         */
        public fun getUrlFileName(urlString:String): String {
            // A URL ending in "/" gives an empty string, and a string with no "/" is returned
            // without its query, so "a.m3u8?x" gives "a.m3u8".
            var ret: String = urlString
            // まず、パス指定の場合は/以降の文字列だけ取得する
            val index = ret.lastIndexOf('/')
            if (index >= 0) {
                ret = ret.substring(index + 1, ret.length)
            }

            // さらに？以降が付いている場合は、?以降は見ない
            var indexq = ret.indexOf('?')
            if (indexq >= 0) {
                ret = ret.substring(0, indexq)
            }

            return ret
        }

        /**
         * urlStringからディレクトリ部分を取得する
         * ex.) http://host.example/sample/test/module.m3u8 -> http://host.example/sample/test/
         * ex.) http://host.example/sample/test/module.filter.m3u8?m=sample -> http://host.example/sample/test/
         * @param {url} url URLを取得したい
         * @return {String} urlStringのディレクトリ部分(末尾の/を含む)
         */
        public fun getUrlDirectory(url: URL): String {
            // Works on the full URL text, so the result keeps the scheme, host and any port. The
            // last "/" may also lie inside a query string. Text without any "/" gives an empty
            // result.
            val urlString = url.toString()

            // パス指定の場合は最後の/までの文字列を取得する
            val index = urlString.lastIndexOf('/')
            if (index >= 0) {
                return urlString.substring(0, index + 1)
            }


            return ""
        }

        /**
         * 「絶対パス」のURLか判定する
         * @param {String} path 対象のパス
         * @return {Boolean} 判定結果
         */
        public fun isUrlAbsolutePath(path: String): Boolean {
            val target = path.lowercase(Locale.ROOT)

            // http/https/fileから始まるURLの場合は、絶対パス扱い
            return (target.startsWith("http:")
                    || target.startsWith("https:")
                    || target.startsWith("file:"))
        }

        /**
         * 　動画種別判定 ex.) hoge.m3u8
         * @param {String} filePath ファイルパス
         * @return {UrlInfo.FileType} 判定結果
         */
        public fun checkMovieType(filePath: String): UrlInfo.FileType {
           var targetFilePath = getUrlFileName(filePath)
           return checkMovieType_as_FileName(targetFilePath)

        }

        /**
         * 　動画種別判定 ex.) hoge.m3u8
         * @param {String} fileName ファイル名
         * @return {UrlInfo.FileType} 判定結果
         */
        public fun checkMovieType_as_FileName(fileName: String): UrlInfo.FileType {
            // Anything that is not a playlist is reported as Segment, including mp4 files and
            // names with no extension.
            var ret = UrlInfo.FileType.Segment
            // 小文字にする
            var filePath: String = fileName.lowercase(Locale.ROOT)
            // m3u8であれば
            if (filePath.endsWith("m3u8") == true || filePath.endsWith("m3u") == true) {
                ret = UrlInfo.FileType.PlayList
            }
            return ret
        }

        /**
         * 　HLS（m3u8/m3u）判定(URL版)
         * @param {String} filePath ファイル名
         * @return {Boolean} 判定結果（HLS:true other : false）
         */
        public fun isHLS(filePath: String): Boolean {
            // Matches the end of the file name after path and query are removed, ignoring case, so
            // "INDEX.M3U8?x" is HLS.
            return (getUrlFileName(filePath).lowercase(Locale.ROOT)).endsWith("m3u8") == true ||
                    getUrlFileName(filePath).lowercase(Locale.ROOT).endsWith("m3u") == true
        }

        /**
         * 　TS判定
         * @param {String} filePath ファイル名
         * @return {Boolean} 判定結果（TS:true other : false）
         */
        public fun isTS(filePath: String): Boolean {
            // Compares only the last two letters of the name, with no dot, after path and query
            // are removed.
            return (getUrlFileName(filePath).lowercase(Locale.ROOT)).endsWith("ts") == true
        }

        /**
         * 　MP4判定
         * contentURIの場合、ファイル拡張子を指定しても判定が取れない
         * @param {String} filePath ファイル名
         * @return {Boolean} 判定結果（mp4:true other : false）
         */
        public fun isMp4(filePath: String): Boolean {
            // Compares the end of the name, ignoring case, after path and query are removed; a
            // content URI without the extension in its last segment gives false.
            return (getUrlFileName(filePath).lowercase(Locale.ROOT)).endsWith("mp4") == true
        }

        /**
         * 　アンドロイド10以降のストレージ（contentURI for com.android.providers.media.documents）判定
         * @param {String} filePath ファイル名
         * @return {Boolean} 判定結果（true:MediaStore false:それ以外）
         */
        public fun isMediaStorePath(filePath: String): Boolean {
            // アンドロイドバージョン Android 10 Q (API 29)
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && filePath.startsWith("content://media"))
        }

        /**
         * 　外部ストレージ判定
         * @param {String} filePath ファイル名
         * @return {Boolean} 判定結果（true:外部ストレージ for アンドロイド10の外側 false:それ以外）
         */
        public fun isExternalPath(filePath: String): Boolean {
            return filePath.startsWith("/storage")
        }

        /**
         * 　文字列からboolean型へ変換
         * @param {String} value 文字列
         * @return {Boolean} 変換後Boolean
         */
        public fun toBoolean(value: String): Boolean {
            // Only "true" in any letter case gives true; "yes", "1" and the empty string give
            // false.
            if (value.lowercase(Locale.ROOT) == "true") {
                return true
            } else {
                return false
            }
        }

        /**
         * 　D型を文字列に変換する
         * @param {Number} value D型
         * @param {Number} decimalPlace 変換後の小数点以下の桁数(整数で)
         * @return {String} String
         */
        public fun stringConversionFromDouble(value: Double, decimalPlace: Int = 0): String {
            // Returns the value times 10^decimalPlace as an integer string with no decimal point,
            // and toLong truncates toward zero. (1.234, 2) gives 123.4 and then "123", and (-1.5,
            // 0) gives "-1". Binary rounding can lower the result by one: 0.29 with 2 places is
            // 28.999999999999996, which gives "28".
            return (value * 10.0.pow(decimalPlace)).toLong().toString()
        }


        /**
         * フォルダサイズ（Byte）を取得する
         * @param {String}   path  パス
         * @return {Number} フォルダの容量
         */
        public fun getFolderSize(path: String): Long {
            // 計算しやすいようにLongにする
            var size:Long = 0
            // Unlike getFileSize, a path that names a single file returns 0, because listFiles is
            // null for anything that is not a directory.
            val file = File(path)
            val files = file.listFiles()

            if ( files != null ){
                for ( f in files ) {
                    // ファイルの場合はサイズを計算。フォルダの場合は再起する。
                    if ( f.isFile == true ) {
                        size += f.length()
                    } else {
                        // Any entry that is not a file, including one that disappeared during the
                        // scan, recurses; a path with nothing to list adds 0.
                        size += getFolderSize(f.path)
                    }
                }
            }
            return size
        }

        /**
         * displayの表示倍率(density)を設定する
         */
        public fun setDisplayRatio(activity: Activity): Unit {
            // Reads the density from the application resources. A density of 2.0 makes
            // convertToPixel(10.0) return 20.0 and convertToDP(20.0) return 10.0.
            val resources = activity.application.resources
            val dm = resources.displayMetrics
            m_displayRatio = dm.density.toDouble()
        }

        /**
         * DP単位を符号ピクセルに変換する
         */
        public fun convertToPixel(dp: Double): Double {
            return (m_displayRatio * dp)
        }

        /**
         * ピクセル単位を符号DPに変換する
         */
        public fun convertToDP(pixel: Double): Double {
            return (pixel / m_displayRatio)
        }

        /**
         * 現在のスレッドがMainかの判定
         * @return {Boolean} true:Main false:Main以外
         */
        public fun isMainThread(): Boolean {
            // Compares the current thread with the main Looper's thread; changeKeepScreen uses it
            // to decide whether to run at once or hand off to Dispatchers.Main.
            return (Thread.currentThread() == Looper.getMainLooper().thread)
        }

        /**
         * 「現在」日時を取得する
         * @return {Date} 現在時間
         */
        public fun getDateNow(): Date {
            return Date(System.currentTimeMillis())
        }

        /**
         * 最小の日時(エポック0)を取得する
         * @return {Date} 最小日時
         */
        public fun getDateMin(): Date {
            return Date(0)
        }

        /**
         * 日付からミリ時間まで含んで日付(差分だから整数)を取得する
         * @return {Long} ミリ(マイナス値だとfrom > to だった)
         */
        public fun getDateSpan_Millsec(from: Date, to: Date): Long {
            // Positive when to is later: from at 1,000 ms and to at 4,500 ms give 3,500.
            return (to.getTime() - from.getTime())
        }

        /**
         * 日付にミリ秒を加算した日付を取得する
         * @return {Date} 加算後の日付
         */
        public fun dateAdd_Millsec(from: Date, millsec: Int): Date {
            val cl = Calendar.getInstance()
            cl.time = from
            // A negative millsec moves the date back, and Calendar carries the change across
            // second, day and month boundaries.
            cl.add(Calendar.MILLISECOND, millsec)

            return cl.time
        }

        /**
         * Activityを設定させる
         */
        public fun setActivity(activity: Activity) {
            // Kept in the companion until replaced; set it before getRaw, getAttr, getDrawable,
            // getStyleableIntArray, getFont, getDrawbleBody and startReachability are used.
            this.m_activity = activity
        }

        /**
         * Contextを設定させる
         */
        public fun setContext(context: Context) {
            this.m_context = context
        }

        /**
         * 　リソースのID取得
         * @param {String} recouseName リソース名
         * @return {Int} ID
         */
        public fun getRaw(recouseName: String): Int {
            // Looks the name up among the app's "raw" resources. getIdentifier returns 0 for an
            // unknown name, which is logged and passed on, so a result of 0 means either that no
            // Activity is set yet or that the name was not found.
            if (this.m_activity == null) {
                return 0
            }
            val application = m_activity!!.application
            val packageName = application.packageName
            val resources = application.resources
            val kidouImgID = resources.getIdentifier(recouseName, "raw", packageName)
            if (kidouImgID == 0) {
                Log.e("getRaw", "リソースが発見できませんでした [" + recouseName + "]")
                return 0
            }
            return kidouImgID
        }

        /**
         * ローディングインジケータ(raw/videoplayer_puff のSVGを表示するWebView)を作る
         * @param {Activity} activity
         * @param {Double} scale ステージの倍率
         * @return {WebView} インジケータ(親Viewの中央に置くレイアウト付き)
         */
        public fun createLoadingIndicator(activity: Activity, scale: Double): WebView {
            val indicator = WebView(activity).apply {
                // Setting a WebViewClient keeps any page loads inside this WebView.
                webViewClient = WebViewClient()
                val application = activity.getApplication()
                // Loads the raw SVG text. If the resource name is not found,
                // getIdentifier returns 0, openRawResource throws, and setViewInfo
                // returns false.
                val text = application.getResources().let { resources ->
                    InputStreamReader(resources.openRawResource(resources.getIdentifier("videoplayer_puff", "raw", application.getPackageName())), "UTF-8").readText()
                }
                // Color.alpha(0) is 0, so the WebView background is fully transparent
                // and only the SVG shows.
                setBackgroundColor(Color.alpha(0))
                loadData(text, "image/svg+xml", "UTF-8")
            }
            // The size is the indicator layer's base w and h times scale, truncated to whole
            // pixels, so a w of 40 at scale 1.5 gives a view 60 pixels wide.
            val params = RelativeLayout.LayoutParams((VideoPlayer_Content.Layers.LoadingIndicator.w * scale).toInt(), (VideoPlayer_Content.Layers.LoadingIndicator.h * scale).toInt())
            // CENTER_IN_PARENT only takes effect when the view is added to a RelativeLayout.
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            // setInitialScale takes a percentage, so a stage scale of 1.5 becomes 150.
            indicator.setInitialScale((scale * 100f).toInt())
            indicator.layoutParams = params
            // The z value from the same layer definition decides how the indicator stacks against
            // sibling views with other z values.
            indicator.z = VideoPlayer_Content.Layers.LoadingIndicator.z
            return indicator
        }

        /**
         * 　フォントリソースの取得
         * @param {String} recouseName リソース名
         * @return {Typeface?} フォント
         */
        public fun getFont(recouseName: String): Typeface? {
            // Needs both the Activity, to find the ID, and the Context, to load the font; it
            // returns null if either is unset or no "font" resource has that name.
            if ((this.m_activity == null) || (this.m_context == null)) {
                return null
            }
            val application = m_activity!!.application
            val packageName = application.packageName
            val resources = application.resources
            val kidouImgID = resources.getIdentifier(recouseName, "font", packageName)
            if (kidouImgID == 0) {
                Log.e("getRaw", "リソースが発見できませんでした [" + recouseName + "]")
                return null
            }
            return ResourcesCompat.getFont(this.m_context!!, kidouImgID)
        }

        /**
         * 　styleableリソースの取得
         * @param {String} recouseName リソース名
         * @return {IntArray?} styleableの配列
         */
        public fun getStyleableIntArray(recouseName: String): IntArray? {
            if (this.m_activity == null) {
                return null
            }

            // 指定された名前のフィールドを取得して返します。
            try {
                // Reads the app package's generated R$styleable class by reflection and returns
                // the static field whose name matches exactly. Any failure, such as a missing
                // class, is printed and gives null.
                val application = m_activity!!.application
                val packageName = application.packageName
                val fields = Class.forName(packageName + ".R\$styleable").getFields()
                for (field in fields) {
                    if (field.name == recouseName) {
                        // IntArrayでない場合は例外となり、nullが返る
                        return (field.get(null) as IntArray)
                    }
                }
            } catch (th: Throwable) {
                th.printStackTrace()
            }
            return null
        }

        /**
         * 　リソースのID取得
         * @param {String} recouseName リソース名
         * @return {Int} ID
         */
        public fun getAttr(recouseName: String): Int {
            // The same lookup as getRaw, for the "attr" resource type.
            if (this.m_activity == null) {
                return 0
            }
            val application = m_activity!!.application
            val packageName = application.packageName
            val resources = application.resources
            val kidouImgID = resources.getIdentifier(recouseName, "attr", packageName)
            if (kidouImgID == 0) {
                Log.e("getAttr", "リソースが発見できませんでした [" + recouseName + "]")
                return 0
            }
            return kidouImgID
        }

        /**
         * 　リソースのID取得
         * @param {String} recouseName リソース名
         * @return {Drawable?} Drawable
         */
        public fun getDrawbleBody(recouseName: String): Drawable? {
            // Resolves the ID through getDrawable, which needs the Activity, then loads the
            // drawable with the Context; a missing Context, Activity or resource gives null.
            if (this.m_context == null) {
                return null
            }
            var id = getDrawable(recouseName)
            if (id == 0) {
                return null
            }
            return ContextCompat.getDrawable(this.m_context!!,  id)
        }

        /**
         * 　リソースのID取得
         * @param {String} recouseName リソース名
         * @return {Int} ID
         */
        public fun getDrawable(recouseName: String): Int {
            // The same lookup as getRaw for the "drawable" type; it returns the resource ID, which
            // getDrawbleBody then loads.
            if (this.m_activity == null) {
                return 0
            }
            val application = m_activity!!.application
            val packageName = application.packageName
            val resources = application.resources
            val kidouImgID = resources.getIdentifier(recouseName, "drawable", packageName)
            if (kidouImgID == 0) {
                Log.e("getDrawable", "リソースが発見できませんでした [" + recouseName + "]")
                return 0
            }
            return kidouImgID
        }


        /**
         *  リソースの画像をBitmapとして取得する
         * @param {String} imagePath 画像ID(prefix + ID(例：drawable/sample)で作成する)
         * @param {Activity} activity Activity
         * @return {Pair<Boolean, Bitmap?>} first=true:正常終了 false:異常終了 second=成功時のBitmap
         */
        public fun getDrawableBitmap(imagePath: String, activity: Activity): Pair<Boolean, Bitmap?> {
            var ret = true
            var bmp: Bitmap? = null
            val logHeader = createLogHeader(s_ClassName,"getDrawableBitmap")

            Log.d(logHeader, "start - [${Thread.currentThread().name}]")

            try {
                var _imagePath = imagePath
                var _imagePrefix = "drawable"
                // Splits on "/": the last part is the resource name and the rest, joined again, is
                // the resource type. "drawable/sample" gives type "drawable" and name "sample",
                // and "a/b/c" gives "a/b" and "c". A path with no "/" is looked up as a drawable.
                // With two parts the range 1..0 is empty, so nothing is appended.
                var splits = imagePath.split('/')

                if (splits.size >= 2) {
                    _imagePath = splits[splits.size -1]
                    _imagePrefix = splits[0]
                    for (i in (1 .. (splits.size -2))) {
                        _imagePrefix += "/${splits[i]}"
                    }
                }

                val application = activity.application
                val packageName = application.packageName
                val resources = application.resources
                val kidouImgID = resources.getIdentifier(_imagePath, _imagePrefix, packageName)
                if (kidouImgID == 0) {
                    Log.e(logHeader, "リソースが発見できませんでした")
                    ret = false
                } else {
                    // decodeResource returns null when the resource cannot be decoded as a bitmap,
                    // so a true first value can still come with a null Bitmap.
                    bmp = BitmapFactory.decodeResource(resources, kidouImgID)
                }
            } catch (e: Exception) {
                // Any exception is logged and reported as false, and the finally block logs the
                // outcome on every path.
                Log.e(logHeader, "Exception : ${e}")
                ret = false
            } finally {
                Log.d(logHeader, "end [${ret}]")
            }
            return Pair(ret, bmp)
        }

        /**
         * アスペクト比の位置を計算する
         * @param aspect androidのContentModeと同じ VideoPlayer_ContentのContentModeを参照
         * @param frameW 描画先の幅
         * @param frameH 描画先の高さ
         * @param drawW  描画元の幅
         * @param drawH  描画元の高さ
         * @return GetAspectRatioNewPositionResult 計算後のOffsetX（offsetX）Y（offsetY）、描画サイズ(drawW/drawH)、拡大率(drawScale)
         */
        public data class GetAspectRatioNewPositionResult(
            var offsetX: Float,
            var offsetY: Float,
            var drawW: Int,
            var drawH: Int,
            var drawScale: Float
        )
        /**
         * Works out where, and at what size, to draw a drawW by drawH source centred in a frameW
         * by frameH frame. Aspect 3 covers the whole frame and may overflow it; every other value
         * fits the source inside the frame. The offsets turn negative when the drawing overflows
         * the frame.
         */
        public fun getAspectRatioNewPosition(aspect: Int, frameW: Int, frameH: Int, drawW: Float, drawH: Float): GetAspectRatioNewPositionResult {
            var result = GetAspectRatioNewPositionResult(
                0.0F,
                0.0F,
                0,
                0,
                1.0F
            )

            // 3: 描画先を覆うように大きい方の倍率で拡大し、はみ出し分は中央寄せ
            if (aspect == 3) {
                // An Int divided by a Float gives a Float, so the scale is not truncated.
                var scaleW: Float = frameW / drawW
                var scaleH: Float = frameH / drawH
                var scale = 1.0F

                // Example with frame 1000x1000 and source 200x100: scaleW is 5 and scaleH is 10,
                // so the height scale wins. The result is 2000x1000 at offsetX -500 and offsetY 0,
                // with drawScale 10.
                if (scaleW >= scaleH) {
                    result.drawW = frameW
                    result.drawH = (drawH * scaleW).toInt()
                    scale = scaleW
                } else {
                    result.drawW = (drawW * scaleH).toInt()
                    result.drawH = frameH
                    scale = scaleH
                }
                result.offsetX = (frameW - result.drawW) / 2.0F
                result.offsetY = (frameH - result.drawH) / 2.0F
                result.drawScale = scale
            }else {
                // 高さ/幅の比率
                var r = (drawH.toDouble() / drawW)
                // Example with frame 1000x400 and source 200x100: r is 0.5, and fitting the width
                // would need a height of 500, which exceeds 400. So the size becomes 800x400 at
                // offsetX 100 and offsetY 0, with drawScale 4.0.
                var resultWidth  = frameW
                var resultHeight = (frameW * r).toInt()

                // 幅に合わせると収まらない場合は高さに合わせる
                if (frameH <= resultHeight) {
                    resultWidth  = (frameH / r).toInt()
                    resultHeight = frameH
                }

                result.offsetX = (frameW - resultWidth) / 2.0F
                result.offsetY = (frameH - resultHeight) / 2.0F
                result.drawW = resultWidth
                result.drawH = resultHeight
                // drawScale is taken from the width; because the aspect ratio is kept, the height
                // ratio matches it up to rounding of the Int sizes.
                result.drawScale = (resultWidth / drawW)
            }

            return result
        }


        /**
         * 「画面ロックの禁止」を設定する
         * ※　設定する人が複数いることが想定されるので、過剰に解除されないように
         *   自動ロックの禁止が一つでもtrueであれば、falseにならない
         * @param window 画面周りの制御をする
         * @param sw true:禁止にする false:禁止にしない
         * @param id キー
         */
        var s_keepScreenStatus: MutableMap<String, Boolean> = mutableMapOf()
        /**
         * Keeps one entry per caller id and clears FLAG_KEEP_SCREEN_ON only when no id is still
         * true. Example: ids A and B both send true, then A sends false and the flag stays on;
         * when B also sends false no true entry remains and the flag is cleared.
         */
        public fun changeKeepScreen(window: Window, sw: Boolean, id: String) {
            // This local function always runs on the main thread, either directly or through the
            // Dispatchers.Main coroutine, so this method's map updates and window flag changes
            // happen there.
            fun threadWork(sw: Boolean, id: String, window: Window) {
                if (sw == true) {
                    s_keepScreenStatus[id] = true
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    s_keepScreenStatus[id] = false
                    if (s_keepScreenStatus.containsValue(true) == false) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            }

            // メインスレッドの場合は即時
            if (isMainThread() == true) {
                threadWork(sw, id, window)
            } else {
                // メインスレッド以外の場合はメインスレッドに合流させる
                CoroutineScope(Dispatchers.Main).async {
                    // When called from another thread, the method returns before the change is
                    // applied, because the coroutine's result is never awaited.
                    threadWork(sw, id, window)
                }
            }
        }

        // TrackingControllerクラスが利用可能か判定する
        public fun checkOpenCVAccessible(): Boolean {
            val logHeader = createLogHeader(s_ClassName,"checkOpenCVAccessible")

            try {
                // クラス名
                val name = Class.forName("elnerix.cordova.plugin.VideoPlayer.TrackingController").name
                return name.contains("TrackingController")
            } catch (e: Exception) {
                Log.w(logHeader, e.toString())
                return false
            }
        }

        /**
         * ActivityのOrientationを変更する
         * @param orientation 画面の向き
         * @param activity Activity
         */
        public fun changeOrientation(orientation: OrientationType, activity: Activity) {
            // The primary and secondary values lock one fixed rotation. PORTRAIT and LANDSCAPE use
            // the sensor variants, so the device can turn between the two rotations of that
            // orientation, and ANY hands the choice back to the system.
            when(orientation) {
                OrientationType.ANY                 -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                OrientationType.PORTRAIT_PRIMARY    -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                OrientationType.PORTRAIT_SECONDARY  -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                OrientationType.LANDSCAPE_PRIMARY   -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                OrientationType.LANDSCAPE_SECONDARY -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                OrientationType.PORTRAIT            -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                OrientationType.LANDSCAPE           -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        // ステータスバーとナビゲーションバーを隠す
        public fun hideNavigationBar(activity: Activity) {
            // On Android 11 and later the window draws behind the bars and the insets controller
            // hides both; with BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE a swipe shows them briefly
            // over the content. A null controller leaves the bars as they are. Earlier versions OR
            // the legacy immersive-sticky flags into the current visibility bits, keeping the
            // other bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val window = activity.window
                window.setDecorFitsSystemWindows(false)
                val controller = window.insetsController
                controller?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                activity.window?.decorView?.let { decorView ->
                    decorView.systemUiVisibility = (decorView.systemUiVisibility
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                }
            }
        }

        public fun showNavigationBar(activity: Activity) {
            // androidのバージョンがandroid 11(API level 30)以上であるか
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val window = activity.window
                window.setDecorFitsSystemWindows(true)
                val controller = window.insetsController
                controller?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
            }
            else {
                // Build.VERSION.SDK_INT < 30 の処理
                @Suppress("DEPRECATION")
                activity.window?.decorView?.let { decorView ->
                    decorView.systemUiVisibility = (decorView.systemUiVisibility
                            // ビジュアル上重なっているステータスバーとナビゲーションバーでの表示制御を無効化
                            and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv()
                            // ビジュアル上重なっているナビゲーションバーでの表示制御を無効化
                            and View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION.inv()
                            // ビジュアル上重なっているステータスバーでいの表示制御を無効化
                            and View.SYSTEM_UI_FLAG_LAYOUT_STABLE.inv()
                            // スワイプ時に現れるバーの表示するときの表示制御を無効化
                            and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.inv()
                            // フルスクリーンモードを無効化
                            and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
                            // ナビゲーションバーの制御を無効化
                            and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
                            )
                }
            }
        }

        // 戻るボタンイベント用
        public var s_backPressedEvent: ((modeColor: Boolean) -> Unit)? = null
        /**
         * Replaces any earlier handler; passing null removes it.
         */
        public fun setBackPressEvent(event: ((modeColor: Boolean) -> Unit)?) {
            this.s_backPressedEvent = event
        }
        /**
         * Returns false when no handler is set, so the caller can apply its default back
         * behaviour; a set handler is always called with true.
         */
        public fun callBackPressEvent(): Boolean {
            if (this.s_backPressedEvent == null) {
                return false
            }
            this.s_backPressedEvent!!.invoke(true)
            return true
        }

        // onWindowFocusChangedイベント用
        public var s_windowFocusChangedEvent: ((hasFocus: Boolean) -> Unit)? = null
        public fun setWindowFocusChangedEvent(event: ((hasFocus: Boolean) -> Unit)?) {
            this.s_windowFocusChangedEvent = event
        }
        /**
         * Forwards hasFocus to the handler and reports whether one was set.
         */
        public fun callWindowFocusChangedEvent(hasFocus: Boolean): Boolean {
            if (this.s_windowFocusChangedEvent == null) {
                return false
            }
            this.s_windowFocusChangedEvent!!.invoke(hasFocus)
            return true
        }

        // 動画切り替えのキャンセルフラグ一覧(呼び出し元ごとに追加・削除する)
        public var s_changeMovieCancelFlags: MutableList<ChangeMovieCancelFlag> = mutableListOf()
        /**
         * Returns the shared list itself, so changes made by the caller are seen by every other
         * user of it.
         */
        public fun getChangeMovieCancelFlags(): MutableList<ChangeMovieCancelFlag> {
            return s_changeMovieCancelFlags
        }
        /**
         * The same instance can be added twice, and each remove takes out one occurrence.
         */
        public fun addChangeMovieCancelFlags(value: ChangeMovieCancelFlag) {
            s_changeMovieCancelFlags.add(value)
        }
        /**
         * ChangeMovieCancelFlag does not override equals, so remove matches by identity and
         * removes only that instance.
         */
        public fun removeChangeMovieCancelFlags(value: ChangeMovieCancelFlag) {
            s_changeMovieCancelFlags.remove(value)
        }


        /**
         * Set only after a callback has been registered, so calls made before an Activity is set,
         * or below Android N, leave it false.
         */
        var s_startReachability: Boolean = false
        /**
         * In this file only the registered default-network callback changes it, so it stays true
         * until that callback reports a loss.
         */
        var s_isReachability: Boolean = true    // 初期値は接続あり

        /**
         * Registers one default-network callback for the process; later calls return at once. It
         * needs Android N or later and a set Activity; otherwise nothing is registered, and a
         * later call can try again.
         */
        public fun startReachability() {
            if (s_startReachability == true) {
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val activity = m_activity
                if (activity != null) {
                    var connectivityManager = (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    connectivityManager.registerDefaultNetworkCallback(
                        object : ConnectivityManager.NetworkCallback() {
                            // These callbacks run on a ConnectivityManager thread rather than the
                            // main thread, and they only write the flag that isReachabil reads.
                            override fun onAvailable(network: Network) {
                                Log.d("NetworkCallback", "The default network is now: " + network)
                                s_isReachability = true
                            }

                            override fun onLost(network: Network) {
                                Log.d("NetworkCallback", "The application no longer has a default network. "
                                        + "The last default network was " + network)
                                s_isReachability = false

                            }

                            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                                Log.d("NetworkCallback", "The default network changed capabilities: "
                                        + networkCapabilities)
                            }

                            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                                Log.d("NetworkCallback", "The default network changed link properties: "
                                        + linkProperties)

                            }
                    }   )
                    s_startReachability = true
                }
            }
            return
        }

        /**
         * On Android N and later it returns the flag kept by startReachability's callback, which
         * is true until a loss is seen, or always true if startReachability never registered.
         * Earlier versions query every network on each call and return true if any Wi-Fi or mobile
         * network is connected; other network types are ignored.
         */
        public fun isReachabil(): Boolean {
            // 複数ネットアワーク系は一つでもアクセス可能であればOKなので
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return s_isReachability
            } else {
                val activity = m_activity
                if (activity != null) {
                    var connectivityManager = (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    var netWorks = connectivityManager.allNetworks
                    var wifi = false
                    var wan = false
                    for (net in netWorks) {
                        val info: NetworkInfo? = connectivityManager.getNetworkInfo(net)
                        if (info != null) {
                            if (info.type == ConnectivityManager.TYPE_WIFI) {
                                // The or accumulates across networks, so one connected Wi-Fi
                                // network is enough even if another Wi-Fi network reports
                                // disconnected.
                                wifi = wifi or info.isConnected
                            }
                            if (info.type == ConnectivityManager.TYPE_MOBILE) {
                                wan = wan or info.isConnected
                            }
                        }
                    }
                    return wifi || wan
                }
                // Activity未設定の場合は接続ありとみなす
                return true
            }
        }

    }
}
