/*
 * Keeps a CloudFront signed-cookie triple (Policy, Signature, Key-Pair-Id) together with the path
 * it applies to, and turns it into a query string for requests. Instances come from the companion
 * factories, either from a list of cookie maps or by parsing such a query string back.
 * refreshToken renews the triple by POSTing the refresh token from FileService to its auth
 * endpoint and reading the Set-Cookie headers. It uses m_lastUpdateTime to throttle calls. After
 * any failed request it sets isRefreshTokenError, and that flag stops all further attempts.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Date
import elnerix.cordova.plugin.VideoPlayer.Common_Utils

/**
 *　Cloudfrontの署名
 */
class CloudFrontSigunature(_cloudFrontPolicy : String,
                           _cloudFrontSignature : String,
                           _cloudFrontKeyPairId : String,
                           _path : String) : SignatureInfo {

    // クラスの名前
    override val typeName: String
        get() = Companion.s_ClassName

    /**
     * コードを取得
     */
    override val signatureCode : String get() {
        // Joins the current values in the Policy, Signature, Key-Pair-Id order that
        // create_toQueryURL parses, so one can read what the other writes; the values are inserted
        // as stored, with no encoding.
        return "?Policy="+ m_cloudFrontPolicy + "&Signature=" + m_cloudFrontSignature + "&Key-Pair-Id=" + m_cloudFrontKeyPairId
    }

    /**
     * 指定の情報と一致するかチェックする
     */
    override fun checkConform(checkItem: SignatureInfo): Boolean {

        // The argument must be a CloudFrontSigunature; only the three token values are compared,
        // so two instances with different m_path still count as conforming.
        val checkItemCls = checkItem as CloudFrontSigunature

        if (m_cloudFrontPolicy == checkItemCls.m_cloudFrontPolicy &&
            m_cloudFrontSignature == checkItemCls.m_cloudFrontSignature &&
            m_cloudFrontKeyPairId == checkItemCls.m_cloudFrontKeyPairId) {
            return true
        }

        return false
    }

    // トークン更新
    @Synchronized
    override fun refreshToken() : Boolean {

        val logHeader = Common_Utils.createLogHeader(Companion.s_ClassName, "refreshToken")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] [hashCode : "+ System.identityHashCode(this) + "]")

        var result = false

        try {

            // Once a refresh has failed, every later call stops here with false and
            // isRefreshTokenTry stays false, so no second request goes out.
            if (isRefreshTokenError == true) {
                Log.d(logHeader, "end [${result}]")
                return result
            }

            val nowDate = Common_Utils.getDateNow()

            // 30秒以内なら更新済みとして処理しない
            if (Common_Utils.getDateSpan_Millsec(m_lastUpdateTime, nowDate) <= 30 * 1000) {
                // Example: a last update at 12:00:00 and a call at 12:00:20 give 20000 ms, which
                // is within 30000, so the token counts as just refreshed and true is returned
                // without a request.
                Log.e(logHeader, "直前に更新済み")
                Log.d(logHeader, "end [${result}]")
                return true
            }

            // 30分以内ならエラーとして処理しない
            if (Common_Utils.getDateSpan_Millsec(m_lastUpdateTime, nowDate) <= 30 * 60 * 1000) {
                // A span between 30 seconds and 30 minutes, such as 10 minutes (600000 ms),
                // returns false without setting the error flag, so a call after the 30-minute mark
                // may still refresh.
                Log.e(logHeader, "要求周期が早すぎるのでエラー")
                Log.d(logHeader, "end [${result}]")
                return false
            }

            // トークン更新APIのURLを取得
            val authApi = FileService.getAuthAPi()

            // With no auth endpoint or no refresh token the call returns false but leaves
            // isRefreshTokenError unset, so a later call can try again.
            if (authApi == null) {
                Log.d(logHeader, "end [${result}]")
                return result
            }

            // リフレッシュトークンを取得
            val refreshToken = FileService.getRefreshToken()

            if (refreshToken == null) {
                Log.d(logHeader, "end [${result}]")
                return result
            }

            // リクエストのURLを作成
            val conn = URL(authApi + "?grant_type=refresh_token&refresh_token=" + refreshToken).openConnection() as HttpURLConnection
            // The refresh token travels as a query parameter on a POST with no body, and redirects
            // are followed.
            conn.allowUserInteraction = false
            conn.instanceFollowRedirects = true
            conn.requestMethod = "POST"
            conn.connect()

            // トークン更新
            if (conn.responseCode != 200) {

                // トークン更新エラー
                isRefreshTokenError = true
                Log.d(logHeader, "end [${result}]")
                return result
            }

            // トークン情報を取得

            var newCloudFrontPolicy : String? = null
            var newCloudFrontSignature : String? = null
            var newCloudFrontKeyPairId : String? = null

            // A response without any Set-Cookie header throws here, and the catch below turns that
            // into a lasting refresh error.
            for (cookie : String in conn.headerFields["Set-Cookie"]!!) {

                // Each cookie is read on its own; its values only count when that same cookie
                // carries a Path equal to m_path.
                var pathOk = false
                var cloudFrontPolicy : String? = null
                var cloudFrontSignature : String? = null
                var cloudFrontKeyPairId : String? = null

                // 要素ごとに処理する
                for (elem in cookie.split(';')) {

                    val elemArr = elem.split('=')

                    // Only parts that split into exactly one name and one value are read;
                    // attributes without '=' such as Secure or HttpOnly fall out here.
                    if (elemArr.size == 2) {

                        val name = elemArr[0].trim()
                        val value = elemArr[1].trim()

                        // Path
                        if (name == "Path") {

                            if (value == m_path) {
                                pathOk = true
                            }
                        }

                        // Cookieの値を格納
                        when (name) {
                            "CloudFront-Policy" -> {
                                cloudFrontPolicy = value
                            }
                            "CloudFront-Signature" -> {
                                cloudFrontSignature = value
                            }
                            "CloudFront-Key-Pair-Id" -> {
                                cloudFrontKeyPairId = value
                            }
                        }
                    }
                }

                // pathが適用される場合は、トークン情報を取得
                if (pathOk) {

                    // Values from several matching cookies add up, so the three tokens may arrive
                    // on separate Set-Cookie lines; the loop stops as soon as all three are known.
                    if (cloudFrontKeyPairId != null) {
                        newCloudFrontKeyPairId = cloudFrontKeyPairId
                    }

                    if (cloudFrontSignature != null) {
                        newCloudFrontSignature = cloudFrontSignature
                    }

                    if (cloudFrontPolicy != null) {
                        newCloudFrontPolicy = cloudFrontPolicy
                    }

                    // 情報が取れたの成功
                    if (newCloudFrontKeyPairId != null && newCloudFrontSignature != null && newCloudFrontPolicy != null) {
                        result = true
                        break
                    }
                }
            }

            if (result) {

                Log.d(logHeader, "CloudFront-Policy / CloudFront-Signature / CloudFront-Key-Pair-Id updated")

                // The three fields change together only when all were found, so a partial response
                // never mixes old and new values.
                m_cloudFrontPolicy = newCloudFrontPolicy!!
                m_cloudFrontSignature = newCloudFrontSignature!!
                m_cloudFrontKeyPairId = newCloudFrontKeyPairId!!

                // トークン更新時間を設定
                m_lastUpdateTime = nowDate
            } else {

                // このエラーが起きた場合、再度リクエストされないようにしなくてはならない
                isRefreshTokenError = true
            }

            Log.d(logHeader, "end [${result}]")

        } catch (e : Exception) {
            Log.e(logHeader, "Exception : " + e.toString())

            // このエラーが起きた場合、再度リクエストされないようにしなくてはならない
            isRefreshTokenError = true
            Log.d(logHeader, "end [${result}]")
        }

        return result
    }

    // トークン更新可能
    override val isRefreshTokenTry: Boolean
        get() = !isRefreshTokenError

    /**
     * The copy starts fresh: its error flag is false and its last update time is again seven days
     * back, so it can refresh at once.
     */
    override fun duplicate() : SignatureInfo {

        return CloudFrontSigunature(m_cloudFrontPolicy, m_cloudFrontSignature, m_cloudFrontKeyPairId, m_path)
    }

    var m_cloudFrontPolicy: String
    var m_cloudFrontSignature: String
    var m_cloudFrontKeyPairId: String
    var m_path : String

    var isRefreshTokenError = false
    var m_lastUpdateTime : Date

    init {

        // 生成時は7日前の時間を設定
        val cal = Calendar.getInstance()
        cal.time = Date()
        // Backdating by seven days lets the first refreshToken call pass both the 30-second and
        // the 30-minute checks.
        cal.add(Calendar.DAY_OF_MONTH, -7)

        m_cloudFrontPolicy = _cloudFrontPolicy
        m_cloudFrontSignature = _cloudFrontSignature
        m_cloudFrontKeyPairId = _cloudFrontKeyPairId
        m_path = _path

        m_lastUpdateTime = cal.time
    }

    companion object {


        // クラス名
        private val s_ClassName = CloudFrontSigunature::class.java.name

        /**
         * Arrayから署名情報を作成
         */
        fun create_toArray(baseArray: List<Map<String, Any?>>?) : CloudFrontSigunature? {

            var cloudFrontPolicy : String? = null
            var cloudFrontSignature : String? = null
            var cloudFrontKeyPairId : String? = null
            var path : String? = null

            if (baseArray != null) {

                for (elem in baseArray) {

                    // Entries missing name, value or path are skipped. Unknown names are ignored
                    // but still set path, so the last qualifying entry's path wins. For a repeated
                    // name, the last value wins.
                    if (elem.containsKey("name") && elem.containsKey("value") && elem.containsKey("path")) {

                        val name = elem["name"] as String

                        when(name) {
                            "CloudFront-Policy" -> {
                                cloudFrontPolicy = elem["value"] as String
                            }
                            "CloudFront-Signature" -> {
                                cloudFrontSignature = elem["value"] as String
                            }
                            "CloudFront-Key-Pair-Id" -> {
                                cloudFrontKeyPairId = elem["value"] as String
                            }
                        }
                        path = elem["path"] as String
                    }
                }

                // A null list, or any of the four values left unset, gives null.
                if (cloudFrontPolicy != null && cloudFrontSignature != null && cloudFrontKeyPairId != null && path != null) {
                    return CloudFrontSigunature(cloudFrontPolicy, cloudFrontSignature, cloudFrontKeyPairId, path)
                }
            }

            return null
        }

        /**
         * URLから作成
         */
        fun create_toQueryURL(url: String) : CloudFrontSigunature? {

            var cloudFrontPolicy : String? = null
            var cloudFrontSignature : String? = null
            var cloudFrontKeyPairId : String? = null
            // The path is fixed because the query string carries none.
            val path = "/movies"

            // 問題ないチェック
            if (!url.contains('?')) {
                return null
            }

            var target = url.split('?')

            // Only one '?' is allowed; a second one yields more than two parts and the URL is
            // rejected.
            if (target.size != 2) {
                return null
            }

            target = target[1].split('&')

            // The query must hold exactly three parameters, each with exactly one '='. Example:
            // x?Policy=P&Signature=S&Key-Pair-Id=K yields P, S and K.
            if (target.size != 3) {
                return null
            }

            for (elem in target) {

                val elemArr = elem.split('=')

                if (elemArr.size != 2) {
                    return null
                }

                when (elemArr[0]) {
                    "Policy" -> {
                        cloudFrontPolicy = elemArr[1]
                    }
                    "Signature" -> {
                        cloudFrontSignature = elemArr[1]
                    }
                    "Key-Pair-Id" -> {
                        cloudFrontKeyPairId = elemArr[1]
                    }
                    else -> {
                        return null
                    }
                }
            }

            // Three parameters with a repeated name, such as Policy twice and no Signature, leave
            // one value null and return null.
            if (cloudFrontPolicy != null && cloudFrontSignature != null && cloudFrontKeyPairId != null) {
                return CloudFrontSigunature(cloudFrontPolicy, cloudFrontSignature, cloudFrontKeyPairId, path)
            }

            return null
        }
    }

}
