package elnerix.cordova.plugin.VideoPlayer

import android.util.Log

import java.util.ArrayList

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

import elnerix.cordova.plugin.FileService.CloudFrontSigunature
import elnerix.cordova.plugin.FileService.FileService

/**
 * Cordova plugin entry point that keeps one TargetController per target name and answers each
 * request through its CallbackContext.
 */
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {
    companion object {
        private val s_ClassName: String = VideoPlayer_CordovaEntryPoint::class.java.name
    }

    private var m_fileService: FileService? = null
    /**
     * Holds at most one controller per target name, because entry points look one up with
     * getTargetController before creating and adding another.
     */
    internal var m_targetControllerList: MutableList<TargetController> = ArrayList()

    /**
     * Mode passed to addCallback when a callback with the same key is already registered; both
     * playback entry points here pass Delete.
     */
    enum class DuplicateBlockType {
        None,
        Block,
        BeforeCancel,
        Delete
    }

    private fun entrypoint_changeMovie_call_changeMovie(
        controller: TargetController,
        callbackContext: CallbackContext,
        callback_apiInfo: Ref.ObjectRef<VideoPlayer_Content.APIInfo>,
        isRePlay: Ref.ObjectRef<Boolean?>,
        _this: VideoPlayer_CordovaEntryPoint,
        movie_url: Ref.ObjectRef<String?>,
        movie_key: Ref.ObjectRef<VideoPlayer.MovieState?>,
        signature: Ref.ObjectRef<CloudFrontSigunature?>,
        scaleX: Ref.DoubleRef,
        scaleY: Ref.DoubleRef,
        currentRate: Ref.ObjectRef<Double?>,
        slowRate: Ref.ObjectRef<Double?>,
        fastRate: Ref.ObjectRef<Double?>,
        seekTime: Ref.ObjectRef<Double?>,
        isGetSizeMovie: Ref.BooleanRef,
        isReUseFileService: Ref.BooleanRef
    ) {
        // The Deferred is never awaited, so this method returns before changeMovie finishes, and
        // the Ref values are read only when the coroutine runs.
        CoroutineScope(Dispatchers.Default).async {
            val changeMovieResult =
                controller.changeMovie(
                    isRePlay.element,
                    movie_url.element,
                    movie_key.element,
                    signature.element,
                    scaleX.element,
                    scaleY.element,
                    currentRate.element,
                    slowRate.element,
                    fastRate.element,
                    seekTime.element,
                    isGetSizeMovie.element,
                    isReUseFileService.element
                )

            changeMovieResult.onSuccess(object : ResultCallback<Void> {
                override fun onResult(param: Void) {
                    // The caller gets an answer only on replay; otherwise success and failure are
                    // both left unanswered here.
                    if (isRePlay.element == true) {
                        _this.sendSuccess(VideoPlayer_Content.APIInfo.ChangeMovie, callbackContext)
                    }
                }
            })

            changeMovieResult.onFailure(object : ResultErrorCallback<Error> {
                override fun onResult(err: Error) {
                    if (isRePlay.element == true) {
                        // Failure is reported under callback_apiInfo, while success is always
                        // reported as ChangeMovie.
                        _this.sendException(callback_apiInfo.element, callbackContext, err.toString())
                    }
                }
            })
        }
    }

    private fun entrypoint_offlinePlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val log: String = Common_Utils.createLogHeader(s_ClassName, "ep_offlinePlayer")
        Log.d(log, "start - [" + Thread.currentThread().name + "]")
        val apiInfo = VideoPlayer_Content.APIInfo.OfflinePlayer
        var result = false
        try {
            // The checks run in this order so that data.get(0) is cast only after its length and
            // type have passed.
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }
            val jsonObject = data.get(0) as JSONObject
            val (isValid, argMap) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)
            if (!isValid) {
                return false
            }
            // A missing file service throws NullPointerException here, which the catch below
            // reports as an Exception error.
            val fileService = m_fileService!!
            val offlineInfo = fileService.getOfflineInfo(argMap["play_list_id"] as String)
            if (!offlineInfo.result) {
                callbackContext.error(
                    Common_Utils.createCordovaCallbackResponce(
                        VideoPlayer_Content.ErrorCode.DownloadError,
                        apiInfo,
                        apiInfo.japanese + " に失敗しました"
                    )
                )
                return false
            }
            // true when the offline data version is 1.0 or lower
            val isOldVersion = offlineInfo.version.toDouble() <= 1.0

            var targetController = getTargetController(argMap["target"] as String)
            // A reused controller still gets the current file service, since it may have been
            // replaced since the controller was created.
            if (targetController != null) {
                targetController.m_videoPlayer.setFileService(getM_fileService())
                targetController.m_cameraPlayer.setFileService(getM_fileService())
            }
            if (targetController == null) {
                targetController = TargetController(
                    argMap["target"] as String,
                    cordova.activity.applicationContext,
                    cordova.activity,
                    webView,
                    cordova,
                    this
                )
                targetController.m_videoPlayer.setFileService(getM_fileService())
                targetController.m_cameraPlayer.setFileService(getM_fileService())
                m_targetControllerList.add(targetController)
            }

            // Drops any pending ChangeMovie callback for this controller before the new playback
            // registers its own, so the old request can no longer be answered.
            removeCallback(
                VideoPlayer_Content.APIInfo.ChangeMovie,
                targetController.m_id + "_" + VideoPlayer_Content.APIInfo.ChangeMovie.action
            )
            // The key is the controller id, "_" and the action, so each target has its own
            // callback slot per action.
            if (!addCallback(
                    apiInfo,
                    callbackContext,
                    DuplicateBlockType.Delete,
                    targetController.m_id + "_" + apiInfo.action
                )
            ) {
                return false
            }

            // The Cordova answer for this request comes later through the callback given here;
            // returning true only means playback was started.
            targetController.initView(
                CordovaEntrypointApiCallback(apiInfo, callbackContext),
                VideoPlayer.MovieState.Offline,
                offlineInfo.url,
                null,
                argMap["originX"] as Double,
                argMap["originY"] as Double,
                argMap["width"] as Double,
                argMap["height"] as Double,
                offlineInfo.starttime,
                offlineInfo.endtime,
                argMap["slow_play_rate"] as Double,
                argMap["fast_play_rate"] as Double,
                argMap["options"] as Map<String, Any>?,
                isOldVersion
            )
            result = true
            return true
        } catch (e: Exception) {
            Log.e(log, "Exception : " + e)
            // An exception after addCallback would otherwise leave the registered callback behind;
            // a bad cast of any argMap value also lands here.
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    e.toString()
                )
            )
            return false
        } finally {
            Log.d(log, "end [" + result + "]")
        }
    }

    private fun entrypoint_playRecordingData(data: JSONArray, callbackContext: CallbackContext): Boolean {
        val log: String = Common_Utils.createLogHeader(s_ClassName, "ep_playRecordingData")
        Log.d(log, "start - [" + Thread.currentThread().name + "]")
        var apiInfo = VideoPlayer_Content.APIInfo.PlayRecordingData
        var result = false
        try {
            if (!errorCheck_Init(apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataLength(data, apiInfo, callbackContext)) {
                return false
            }
            if (!errorCheck_DataType(data, apiInfo, callbackContext)) {
                return false
            }
            val jsonObject = data.get(0) as JSONObject
            val (isValid, argMap) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject, apiInfo, callbackContext)
            if (!isValid) {
                return false
            }
            // Without a file service the request is answered with an error
            m_fileService?.let { fileService ->
                fileService.getOfflineInfo_withFilePath(argMap["filePath"] as String) { isSuccess: Boolean, offlineInfo: FileService.OfflineInfo ->
                    if (!isSuccess) {
                        callbackContext.error(
                            Common_Utils.createCordovaCallbackResponce(
                                VideoPlayer_Content.ErrorCode.DownloadError,
                                apiInfo,
                                apiInfo.japanese + " に失敗しました"
                            )
                        )
                    } else {
                        val target = argMap["target"] as String
                        var targetController = getTargetController(target)
                        if (targetController == null) {
                            targetController = TargetController(
                                target,
                                cordova.activity.applicationContext,
                                cordova.activity,
                                webView,
                                cordova,
                                this
                            )
                            m_targetControllerList.add(targetController)
                        }
                        // Both new and existing controllers get the file service captured by let.
                        targetController.m_videoPlayer.setFileService(fileService)
                        targetController.m_cameraPlayer.setFileService(fileService)

                        // When addCallback refuses, nothing more is sent from this branch.
                        if (addCallback(
                                apiInfo,
                                callbackContext,
                                DuplicateBlockType.Delete,
                                targetController.m_id + "_" + apiInfo.action
                            )
                        ) {
                            targetController.initView(
                                CordovaEntrypointApiCallback(apiInfo, callbackContext),
                                VideoPlayer.MovieState.Offline,
                                offlineInfo.url,
                                null,
                                argMap["originX"] as Double,
                                argMap["originY"] as Double,
                                argMap["width"] as Double,
                                argMap["height"] as Double,
                                offlineInfo.starttime,
                                offlineInfo.endtime,
                                argMap["slow_play_rate"] as Double,
                                argMap["fast_play_rate"] as Double,
                                argMap["options"] as Map<String, Any>?,
                                offlineInfo.version.toDouble() <= 1.0
                            )
                        }
                    }
                }
                // Set once the request is handed to the file service, not when it succeeds.
                result = true
            } ?: sendError(apiInfo, callbackContext)
            return result
        } catch (e: Exception) {
            Log.e(log, "Exception : " + e)
            removeCallback(apiInfo, callbackContext)
            callbackContext.error(
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Exception,
                    apiInfo,
                    e.toString()
                )
            )
            result = false
            return false
        } finally {
            Log.d(log, "end [" + result + "]")
        }
    }

}
