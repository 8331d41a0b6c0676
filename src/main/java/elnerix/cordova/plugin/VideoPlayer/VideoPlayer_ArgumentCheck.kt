/*
 * Turns the JSON argument object of a Cordova API call into plain Kotlin maps and lists, then
 * checks it against a per-API spec before the call is handled. argumentCheck first converts the
 * whole object through convertObject, which recurses through convertValue into convertArray and
 * convertNumber, so the later type checks see converted values rather than JSON types. It then
 * walks the space-separated "key:Kind" tokens that s_ArgumentTable holds for the API and stops at
 * the first missing or mistyped key. On failure the error has already been sent through the
 * CallbackContext with ErrorCode.Argument, and the caller receives (false, empty map). The only
 * shared state is read-only tables in the companion.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.APIInfo
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content.ErrorCode
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * API引数のチェックと変換
 *
 * JSONObjectをMap、JSONArrayをListに変換し、数値はDoubleにそろえる(キー名によってFloat/Long/Int)。
 * Floatにするのは最上位の回転角・半径・角度・倍率と、backGroundColorの色成分。
 * APIごとに読むキーの有無と型を確かめ、不正な場合はErrorCode.Argumentでコールバックする。
 */
class VideoPlayer_ArgumentCheck {

    companion object {

        /**
         * Fully qualified class name, passed to Common_Utils.createLogHeader so that log tags name
         * this class.
         */
        private val s_ClassName = VideoPlayer_ArgumentCheck::class.java.name

        /** 引数の種類 S:文字列 N:数値 B:真偽値 M:オブジェクト L:配列 */
        private enum class Kind { S, N, B, M, L }

        /** Floatで渡すキー(最上位のみ) */
        private val s_FloatKeys = setOf("rotationAngle", "radius", "startAngle", "endAngle", "scale", "changerate")
        /** backGroundColorの中でFloatで渡すキー */
        private val s_ColorKeys = setOf("red", "green", "blue", "alpha")
        /** Longで渡すキー */
        private val s_LongKeys = setOf("handleID")
        /** Intで渡すキー */
        private val s_IntKeys = setOf("zPosition", "listTarget", "no_display")

        /**
         * Fragment spliced into several spec strings by string template; specs are split on
         * spaces, so each fragment must stay a run of single-space-separated "key:Kind" tokens.
         */
        private const val GEOMETRY = "originX:N originY:N width:N height:N slow_play_rate:N fast_play_rate:N options?:M"
        /**
         * Common head of the shape draw and update specs, e.g. DrawLine expands to "target:S
         * style:M options?:M handleID?:N from:M to:M".
         */
        private const val DRAW = "target:S style:M options?:M handleID?:N"
        /**
         * Common head of the image specs; each image API appends its own source key (imagePath or
         * base64ImageData) after it.
         */
        private const val IMAGE = "target:S origin:M size:M rotationAngle:N options?:M handleID?:N"

        /**
         * APIごとに読むキーと型("キー:種類"、任意のキーは"キー?:種類")
         */
        private val s_ArgumentTable: Map<APIInfo, String> = mapOf(
            APIInfo.Init to "authAPI:S",
            APIInfo.StartPlayer to "target:S movieType:S movieURL?:S playlistServerURL?:S segmentServerURL?:S refresh_token?:S signature?:L strTime:N end_timestamp:N $GEOMETRY",
            APIInfo.ChangeMovie to "target:S movieInfo:M options?:M",
            APIInfo.OfflinePlayer to "target:S play_list_id:S $GEOMETRY",
            APIInfo.PlayRecordingData to "target:S filePath:S $GEOMETRY",
            APIInfo.FullscreenPlayer to "target:S listTarget:N callbackEnable:B list:L play:B slowPlay:B no_display:N slow_play_rate:N fast_play_rate:N refresh_token:S signature?:L",
            APIInfo.InitCameraDevice to "target:S origin:M size:M options:M",
            APIInfo.ChangeOptionCameraDevice to "target:S origin?:M size?:M options:M",
            APIInfo.PlayPlayer to "target:L",
            APIInfo.PausePlayer to "target:L",
            APIInfo.HidePlayer to "target:S",
            APIInfo.ShowPlayer to "target:S",
            APIInfo.ExitPlayer to "target:S",
            APIInfo.ChangeRatePlayer to "target:S rate:N",
            APIInfo.HeadSeekPlayer to "target:S",
            APIInfo.BackwardPlayer to "target:S",
            APIInfo.ForwardPlayer to "target:S",
            APIInfo.GetPlayerCurrentTime to "target:S",
            APIInfo.SetPlayerCurrentTime to "target:S time:N",
            APIInfo.AddPlayerCurrentTimeListener to "target:S enable:B frequency:N",
            APIInfo.GetMovieDuration to "target?:S url?:S signature?:L",
            APIInfo.SetPlayerVolume to "target:S volume:N",
            APIInfo.GetNativePlayerStatus to "target:S",
            APIInfo.AddTouchBeganEventListener to "target:S",
            APIInfo.AddTouchMoveEventListener to "target:S",
            APIInfo.AddTouchEndEventListener to "target:S",
            APIInfo.AddDrawingTouchEventListener to "target:S options?:M",
            APIInfo.EnableZoomNativePlayerDisplayWithPinchGesture to "target:S enable:B",
            APIInfo.EnableMoveNativePlayerDisplayWithDrag to "target:S enable:B",
            APIInfo.EnableResetNativePlayerDisplayWithDoubleTap to "target:S enable:B options?:M",
            APIInfo.DrawLine to "$DRAW from:M to:M",
            APIInfo.UpdateLine to "$DRAW from:M to:M",
            APIInfo.DrawRect to "$DRAW origin:M size:M rotationAngle:N",
            APIInfo.UpdateRect to "$DRAW origin:M size:M rotationAngle:N",
            APIInfo.DrawOval to "$DRAW origin:M size:M rotationAngle:N",
            APIInfo.UpdateOval to "$DRAW origin:M size:M rotationAngle:N",
            APIInfo.DrawArc to "$DRAW origin:M radius:N startAngle:N endAngle:N",
            APIInfo.UpdateArc to "$DRAW origin:M radius:N startAngle:N endAngle:N",
            APIInfo.DrawPolygon to "$DRAW points:L",
            APIInfo.UpdatePolygon to "$DRAW points:L",
            APIInfo.DrawPolygonalLine to "$DRAW points:L",
            APIInfo.UpdatePolygonalLine to "$DRAW points:L",
            APIInfo.DrawImage to "$IMAGE imagePath:S",
            APIInfo.UpdateImage to "$IMAGE imagePath:S",
            APIInfo.DrawBase64Image to "$IMAGE base64ImageData:S",
            APIInfo.UpdateBase64Image to "$IMAGE base64ImageData:S",
            APIInfo.DrawText to "$DRAW text:S origin:M",
            APIInfo.UpdateText to "$DRAW text:S origin:M",
            APIInfo.DrawTextBox to "target:S text?:S origin:M size:M editable:B textFontStyle:M textInputStyle:M textBoxStyle:M options?:M handleID?:N",
            APIInfo.UpdateTextBox to "target:S text?:S origin:M size:M editable:B textFontStyle:M textInputStyle:M textBoxStyle:M options?:M handleID?:N",
            APIInfo.DrawSeekbar to "target:S origin:M size:M backgroundStyle?:M barStyle?:M cursorStyle?:M timeTextStyle?:M options?:M handleID?:N",
            APIInfo.UpdateSeekbar to "target:S origin:M size:M backgroundStyle?:M barStyle?:M cursorStyle?:M timeTextStyle?:M options?:M handleID?:N",
            APIInfo.SetPlayTimeRange to "target:S start:N end:N options?:M",
            APIInfo.AddPlayerEventListener to "target:S",
            APIInfo.AddPlayerEvent to "target:S events:L",
            APIInfo.RemovePlayerEvent to "target:S eventNames:L",
            APIInfo.ClearShape to "target:S handleID:N",
            APIInfo.ClearAllShape to "target:S",
            APIInfo.ScaleShape to "target:S handleID:N scale:N",
            APIInfo.MoveShape to "target:S handleID:N to:M",
            APIInfo.RotateShape to "target:S handleID:N rotationAngle:N",
            APIInfo.SetZPosition to "target:S handleID:N zPosition:N",
            APIInfo.GetImageFromNativePlayer to "target:S options?:M",
            APIInfo.ChangeNativePlayerSize to "target:S size:M",
            APIInfo.ChangeNativePlayerDisplayPosition to "target:S to:M",
            APIInfo.ChangeNativePlayerPosition to "target:S to:M",
            APIInfo.ZoomNativePlayerDisplay to "target:S scale:N displayPosition:M",
            APIInfo.RotateNativePlayer to "target:S angle:N",
            APIInfo.StartRecording to "target:S options:M",
            APIInfo.StopRecording to "target:S",
            APIInfo.StartRTMPStreaming to "target:S url:S key:S options:M",
            APIInfo.StopRTMPStreaming to "target:S",
            APIInfo.CreateDrawingLayer to "target:S name:S options?:M",
            APIInfo.ChangeOptionDrawingLayer to "target:S name:S options?:M",
            APIInfo.RemoveDrawingLayer to "target:S name:S",
            APIInfo.RemoveRecordingData to "filePath:L",
            APIInfo.ChangeNativePlayerZPosition to "target:S zPosition:N options?:M",
            APIInfo.ChangeDeepestLayerStyle to "style?:M",
            APIInfo.SetWebViewHitCheckArea to "hitCheckArea:L",
            APIInfo.StartTracking to "target:S rectList:L options:M",
            APIInfo.StopTracking to "target:S",
            APIInfo.Preload to "refresh_token:S elms1:L signature:L",
            APIInfo.SaveStorage to "refresh_token:S list:L offline_id:S signature:L",
            APIInfo.RemoveStorage to "play_list_id:L offline_id:S",
            APIInfo.CancelDownloadIdOffline to "offline_id:S",
            APIInfo.GetLog to "options?:M",
            APIInfo.CreateCacheTrash to "size:N"
        )

        /**
         * 引数をチェックし、Map(数値はDouble、キーによってFloat/Long/Int)に変換する
         *
         * @param data            APIの引数(JSONObject)
         * @param apiInfo         APIの定義
         * @param callbackContext 不正時にエラーを返すコールバック
         * @return (チェック結果, 変換した引数)。不正時はエラーを返したうえで(false, 空Map)
         */
        fun argumentCheck(data: JSONObject, apiInfo: APIInfo, callbackContext: CallbackContext): Pair<Boolean, Map<String, Any>> {

            // Log tag of the form built by Common_Utils from the class and method names; it is
            // used for the start, error and end lines.
            val logHeader = Common_Utils.createLogHeader(s_ClassName, "argumentCheck")
            Log.d(logHeader, "start - [${apiInfo.action}]")

            // Stays null while every check passes; the first failure sets it and breaks the loop,
            // so only one problem is reported per call.
            var errorMessage: String? = null
            var result: Map<String, Any> = emptyMap()
            try {
                // Conversion runs before any check, so a JSON integer arrives as Double (or Float,
                // Long or Int by key) and a key whose JSON value is null is absent from the map,
                // which counts as missing below.
                result = convertObject(data, null)
                // An API without a table entry (for example GetCameraInfo or ClearCache) yields
                // "", whose split gives [""]; the filter removes that empty token, so such APIs
                // pass once conversion succeeds.
                for (item in (s_ArgumentTable[apiInfo] ?: "").split(" ").filter { it.isNotEmpty() }) {
                    val (name, kindName) = item.split(":")
                    // A trailing "?" marks an optional key: "options?:M" gives key "options" with
                    // isOptional true.
                    val isOptional = name.endsWith("?")
                    val key = name.removeSuffix("?")
                    val value = result[key]
                    if (value == null) {
                        if (!isOptional) {
                            errorMessage = "引数[${key}]が指定されていません"
                            break
                        }
                        // An absent optional key skips the type check, but an optional key that is
                        // present is still checked below.
                        continue
                    }
                    // Kind.valueOf throws IllegalArgumentException for a letter outside S, N, B, M
                    // and L; the catch below turns that into an argument error carrying the
                    // exception's message.
                    val isMatch = when (Kind.valueOf(kindName)) {
                        Kind.S -> value is String
                        // Any Number passes, because convertNumber may have produced Double,
                        // Float, Long or Int depending on the key.
                        Kind.N -> value is Number
                        Kind.B -> value is Boolean
                        // Nested objects were already turned into Map by convertObject and arrays
                        // into List by convertArray, so these checks never see JSONObject or
                        // JSONArray.
                        Kind.M -> value is Map<*, *>
                        Kind.L -> value is List<*>
                    }
                    if (!isMatch) {
                        errorMessage = "引数[${key}]の型が不正です"
                        break
                    }
                }
            } catch (e: IllegalArgumentException) {
                // Catches the rejection thrown by convertNumber for a non-integral Long or Int
                // key; its message becomes the error text sent to the caller.
                errorMessage = e.message
            }

            if (errorMessage != null) {
                Log.e(logHeader, errorMessage)
                // The CallbackContext is answered here, so on a false result the caller already
                // has its error response.
                callbackContext.error(Common_Utils.createCordovaCallbackResponce(ErrorCode.Argument, apiInfo, errorMessage))
                Log.d(logHeader, "end [false]")
                // An empty map is returned instead of the partly checked conversion, so a failed
                // call exposes no arguments.
                return Pair(false, emptyMap())
            }
            Log.d(logHeader, "end [true]")
            return Pair(true, result)
        }

        /** JSONObjectをMapに変換する(nullの値は持たない) */
        private fun convertObject(json: JSONObject, parentKey: String?): Map<String, Any> {
            // LinkedHashMap keeps the key order that JSONObject.keys() yields.
            val map = LinkedHashMap<String, Any>()
            for (key in json.keys()) {
                // Null results are not stored, so a key whose value is JSON null is left out of
                // the map entirely.
                convertValue(json.get(key), key, parentKey)?.let { map[key] = it }
            }
            return map
        }

        /** JSONArrayをListに変換する(要素は配列のキー名で変換する) */
        private fun convertArray(json: JSONArray, key: String?, parentKey: String?): List<Any?> {
            // Every element is converted with the array's own key, so a nested object gets that
            // key as its parentKey: in "points":[{"x":1}] the element map is converted with
            // parentKey "points", and x becomes 1.0.
            return (0 until json.length()).map { convertValue(json.get(it), key, parentKey) }
        }

        private fun convertValue(value: Any?, key: String?, parentKey: String?): Any? {
            return when (value) {
                // JSONObject.NULL is the JSON null sentinel and maps to null; strings and booleans
                // fall through to the else branch unchanged.
                null, JSONObject.NULL -> null
                is JSONObject -> convertObject(value, key)
                is JSONArray -> convertArray(value, key, parentKey)
                is Number -> convertNumber(value, key, parentKey)
                else -> value
            }
        }

        /** 数値をキー名に合わせた型にする */
        private fun convertNumber(value: Number, key: String?, parentKey: String?): Number {
            // Float is chosen only for s_FloatKeys at the top level (parentKey null) or for colour
            // keys directly under backGroundColor: {"scale":2} gives 2.0f, but "scale" inside
            // options stays 2.0, and {"backGroundColor":{"red":255}} gives 255.0f.
            if ((parentKey == null && key in s_FloatKeys) || (parentKey == "backGroundColor" && key in s_ColorKeys)) {
                return value.toFloat()
            }
            if (key in s_LongKeys || key in s_IntKeys) {
                val number = value.toDouble()
                // Accepts whole numbers only: 3.0 passes, 3.5 throws; infinity is rejected
                // explicitly, and NaN fails too because floor(NaN) != NaN is true.
                if (number != Math.floor(number) || number.isInfinite()) {
                    throw IllegalArgumentException("引数[${key}]の型が不正です")
                }
                // Long and Int keys are matched at any depth: handleID 12 gives 12L and zPosition
                // 3 gives 3.
                return if (key in s_LongKeys) value.toLong() else value.toInt()
            }
            // Every other number, including ones in nested maps and arrays, is normalised to
            // Double, e.g. width 100 gives 100.0.
            return value.toDouble()
        }
    }
}
