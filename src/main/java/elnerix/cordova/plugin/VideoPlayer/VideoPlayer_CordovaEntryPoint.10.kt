package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import com.google.android.exoplayer2.SimpleExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

class VideoPlayer_CordovaEntryPoint: CordovaPlugin()
{
	/**
	 * The runtime class name is used, so a subclass logs under its own name.
	 */
	private val s_ClassName = this::class.java.name

    enum class DuplicateBlockType
    {
        None,
        Block,
        BeforeCancel,
        Delete
    }

    private fun entrypoint_setPlayerVolume(data: JSONArray, callbackContext: CallbackContext): Boolean
	{
		var ret = false
		val methodName = "ep_setPlayerVolume"
		// Inside apply, the log header is this, so every Log call in the block uses it as its tag.
		Common_Utils.createLogHeader(s_ClassName, methodName).apply {
			Log.d(this, "start - [${Thread.currentThread().name}]")
			val apiInfo = VideoPlayer_Content.APIInfo.SetPlayerVolume
			try {
				// The loop runs once. Each break skips the remaining steps and leaves ret false.
				do
				{
					if(!errorCheck_Init(apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataLength(data, apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataType(data, apiInfo, callbackContext))
                    {
                        break
                    }

					// This cast runs only after the length and type checks pass. If it still
					// fails, the catch below reports ErrorCode.Exception.
					val jsonObject_Arg = data.get(0) as JSONObject
					val (result, map) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject_Arg, apiInfo, callbackContext)
					if (!result)
					{
						break
					}

					// ターゲット
                    val target = map["target"] as String
					val targetController = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: break

					// The work runs on Dispatchers.Default, so ret is set to true below before the
					// volume call finishes. The return value only means the request was accepted;
					// the outcome reaches JS later through callbackContext.
					CoroutineScope(Dispatchers.Default).async{
						// The volume arrives as any JSON Number, such as an integer or a double,
						// and is converted to Float. For example, 1 becomes 1.0f.
						if(targetController.setPlayerVolume((map["volume"] as Number).toFloat()))
						{
							callbackContext.success(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Success, apiInfo, null))
						}
						else
						{
							ret = false
							sendError(apiInfo, callbackContext)
						}
					}

					ret = true
				}while(false)
			}
			catch(e: Exception)
			{
				Log.e(this, "Exception : $e")
				// On any exception the caller gets ErrorCode.Exception with the exception text,
				// and ret stays false.
				callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
			}
			finally
			{
				Log.d(this, "end [$ret]")
			}
		}

		return ret
	}

	private fun entrypoint_getNativePlayerStatus(data: JSONArray, callbackContext: CallbackContext): Boolean
	{
		var ret = false
		val methodName = "ep_getNativePlayerStatus"
		Common_Utils.createLogHeader(s_ClassName, methodName).apply {
			Log.d(this, "start - [${Thread.currentThread().name}]")
			val apiInfo = VideoPlayer_Content.APIInfo.GetNativePlayerStatus
			try {
				do
				{
					if(!errorCheck_Init(apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataLength(data, apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataType(data, apiInfo, callbackContext))
					{
						break
					}

					val jsonObject_Arg = data.get(0) as JSONObject
					val (result, map) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject_Arg, apiInfo, callbackContext)
					if (!result)
					{
						break
					}

					// ターゲット
					val target = map["target"] as String
					val targetController = errorCheck_GetTargetController(target, apiInfo, callbackContext, false)
					// These defaults are sent as strings through AddtionalCallback_String. Any
					// value the player does not supply keeps its default.
					var type = "none"
					var status = ""
					var playbackRate = "0"
					var volume = "0"
					var useCamera = "false"
					var useMicrophone = "false"

					// A missing player is answered as a success with the defaults above, not as an
					// error.
					if(targetController == null)
					{
						// CordovaWebViewにplayerが存在していない場合
						sendGetStatusSuccess(callbackContext, apiInfo, type, status, playbackRate, volume, useCamera, useMicrophone)
						// This return is inside an inline apply block, so it leaves
						// entrypoint_getNativePlayerStatus directly. The finally block still runs.
						return true
					}

					CoroutineScope(Dispatchers.Default).async {
						val volumeTemp =  targetController.getNativePlayerVolume()
						if (volumeTemp != null) volume = volumeTemp
						val playerStatus = targetController.getNativePlayerStatus()
						type = targetController.getNativePlayerType()

						// A state outside these four leaves status as the empty string.
						when (playerStatus) {
							SimpleExoPlayer.STATE_BUFFERING -> {
								status = "buffering"

							}
							SimpleExoPlayer.STATE_ENDED -> {
								status = "ended"
							}
							SimpleExoPlayer.STATE_IDLE -> {
								status = "idle"
							}
							SimpleExoPlayer.STATE_READY -> {
								status = "ready"
							}
						}

						val playerPlaybackRate = targetController.getPlaybackRate()
						if (playerPlaybackRate != null) playbackRate = playerPlaybackRate.toString()

						useCamera = targetController.usesCamera().toString()
						useMicrophone = targetController.useMicrophone().toString()

						sendGetStatusSuccess(
							callbackContext,
							apiInfo,
							type,
							status,
							playbackRate,
							volume,
							useCamera,
							useMicrophone
						)
					}

					ret = true
				}while(false)
			}
			catch(e: Exception)
			{
				Log.e(this, "Exception : $e")
				callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
			}
			finally
			{
				Log.d(this, "end [$ret]")
			}
		}

		return ret
	}

	private fun sendGetStatusSuccess(callbackContext: CallbackContext, apiInfo: VideoPlayer_Content.APIInfo, type: String, status: String, playbackRate: String, volume: String, useCamera: String, useMicrophone: String)
	{
		callbackContext.success(
			Common_Utils.createCordovaCallbackResponce(
				VideoPlayer_Content.ErrorCode.Success,
				apiInfo,
				null,
				Common_Utils.AddtionalCallback_String("type", type),
				Common_Utils.AddtionalCallback_String("status", status),
				Common_Utils.AddtionalCallback_String("playbackRate", playbackRate),
				Common_Utils.AddtionalCallback_String("volume", volume),
				Common_Utils.AddtionalCallback_String("useCamera", useCamera),
				Common_Utils.AddtionalCallback_String("useMicrophone", useMicrophone)
			)
		)
	}

	private fun entrypoint_addTouchActions(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean
	{
		var ret = false
		val methodName = "ep_addTouchActions"
		Common_Utils.createLogHeader(s_ClassName, methodName).apply {
			Log.d(this, "start - [${Thread.currentThread().name}] action[$action]")
			var apiInfo = VideoPlayer_Content.APIInfo.AddTouchBeganEventListener
			try {
				do
				{
					// Any action other than these two keeps the AddTouchBeganEventListener
					// default.
					if(action == "addTouchMoveEventListener"){
						apiInfo = VideoPlayer_Content.APIInfo.AddTouchMoveEventListener
					}
					else if(action == "addTouchEndEventListener") {
						apiInfo = VideoPlayer_Content.APIInfo.AddTouchEndEventListener
					}

					if(!errorCheck_Init(apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataLength(data, apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataType(data, apiInfo, callbackContext))
					{
						break
					}

					val jsonObject_Arg = data.get(0) as JSONObject
					val (result, map) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject_Arg, apiInfo, callbackContext)
					if (!result)
					{
						break
					}

					// ターゲット
                    val target = map["target"] as String
					val targetController = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: break

					// setKeepCallback(true) keeps this callbackContext open after the first OK, so
					// later touch events can be delivered through it.
					if(targetController.m_viewController.addTouchEventListener(callbackContext, apiInfo))
					{
						callbackContext.sendPluginResult(
							PluginResult(
							PluginResult.Status.OK, Common_Utils.createCordovaCallbackResponce(
								VideoPlayer_Content.ErrorCode.Success,
								apiInfo,
								null
							)
						).apply{setKeepCallback(true)})
						ret = true
					}
					else
					{
						sendError(apiInfo, callbackContext)
					}
				}while(false)
			}
			catch(e: Exception)
			{
				Log.e(this, "Exception : $e")
				callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
			}
			finally
			{
				Log.d(this, "end [$ret]")
			}
		}

		return ret
	}

	private fun entrypoint_addDrawingTouchEventListener(data: JSONArray, callbackContext: CallbackContext): Boolean
	{
		var ret = false
		val methodName = "ep_addDrawingTouchEventListener"
		Common_Utils.createLogHeader(s_ClassName, methodName).apply {
			Log.d(this, "start - [${Thread.currentThread().name}]")
			val apiInfo = VideoPlayer_Content.APIInfo.AddDrawingTouchEventListener
			try {
				do
				{
					if(!errorCheck_Init(apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataLength(data, apiInfo, callbackContext))
					{
						break
					}

					if(!errorCheck_DataType(data, apiInfo, callbackContext))
					{
						break
					}

					val jsonObject_Arg = data.get(0) as JSONObject
					val (result, map) = VideoPlayer_ArgumentCheck.argumentCheck(jsonObject_Arg, apiInfo, callbackContext)
					if (!result)
					{
						break
					}

					// ターゲット
                    val target = map["target"] as String
					val targetController = errorCheck_GetTargetController(target, apiInfo, callbackContext) ?: break

					// The callback is registered before the listener is attached, under a key made
					// from the controller id and the action. For id "v1" the key is "v1_" followed
					// by apiInfo.action.
					if(!addCallback(apiInfo, callbackContext, DuplicateBlockType.None, targetController.m_id + "_" + apiInfo.action))
					{
						break
					}

					if(targetController.m_viewController.addTouchEventListener(callbackContext, apiInfo, CordovaEntrypointApiCallback(apiInfo, callbackContext), map["options"] as Map<String,Any?>?))
					{
						callbackContext.sendPluginResult(
							PluginResult(
								PluginResult.Status.OK, Common_Utils.createCordovaCallbackResponce(
									VideoPlayer_Content.ErrorCode.Success,
									apiInfo,
									null
								)
							).apply{setKeepCallback(true)})
						ret = true
					}
					else
					{
						sendError(apiInfo, callbackContext)
					}
				}while(false)
			}
			catch(e: Exception)
			{
				Log.e(this, "Exception : $e")
				callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, e.toString()))
			}
			finally
			{
				Log.d(this, "end [$ret]")
			}
		}

		return ret
	}

}
