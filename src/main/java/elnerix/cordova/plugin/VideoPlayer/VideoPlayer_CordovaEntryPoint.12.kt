package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

// Part 12 of 24 of the VideoPlayer_CordovaEntryPoint class: the entry points that handle
// the drawing calls (line, rect, arc and oval). Each one validates its input, reads the
// arguments, draws through the canvas controller and reports the result.
// Members used here but declared in other parts:
//   private fun errorCheck_Init(apiInfo: VideoPlayer_Content.APIInfo, callbackContext: CallbackContext): Boolean
//   private fun errorCheck_DataLength(data: JSONArray, apiInfo: VideoPlayer_Content.APIInfo, callbackContext: CallbackContext): Boolean
//   private fun errorCheck_DataType(data: JSONArray, apiInfo: VideoPlayer_Content.APIInfo, callbackContext: CallbackContext): Boolean
//   fun errorCheck_GetTargetController(target: String, apiInfo: VideoPlayer_Content.APIInfo, callbackContext: CallbackContext, flag: Boolean /* has a default value */): TargetController?
//   fun drawResponceSet(targetController: TargetController, apiInfo: VideoPlayer_Content.APIInfo, callbackContext: CallbackContext, result: Boolean, handleID: Long, params: Map<String, Any>): Boolean
class VideoPlayer_CordovaEntryPoint : CordovaPlugin()
{
	companion object
	{
		private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
	}

	// =========================================
	// ライン描画
	// line draw
	private fun entrypoint_drawLine(action : String, data : JSONArray, callbackContext : CallbackContext) : Boolean
	{
		val logTag		= Common_Utils.createLogHeader(s_ClassName, "ep_drawLine")
		var result		= false
		Log.d(logTag, "start - [${Thread.currentThread().getName()}] action[${action}]")
		// Defaults to the Draw variant. It is set before any check so that every failure response,
		// including the one from the catch below, names the right API.
		var apiInfo		= VideoPlayer_Content.APIInfo.DrawLine

		try
		{
			// Only the exact action "updateLine" selects the Update variant. Any other action is
			// handled as a plain draw.
			if (action == "updateLine")
			{
				apiInfo = VideoPlayer_Content.APIInfo.UpdateLine
			}

			// コントローラーが作られているかチェック
			if (errorCheck_Init(apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の数が正しいかチェック
			if (errorCheck_DataLength(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の型が正しいかチェック
			if (errorCheck_DataType(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数を解析
			// Parse arguments
			val dataArg			= data.get(0) as JSONObject
			// The cast of data[0] to JSONObject above is reached only after the length and type
			// checks pass. params is used only when check is true.
			val (check, params)	= VideoPlayer_ArgumentCheck.argumentCheck(dataArg, apiInfo, callbackContext)

			if (check == false)
			{
				return false
			}

			// These casts assume argumentCheck stored the expected types. A missing or mismatched
			// entry throws and lands in the catch below, reported as ErrorCode.Exception.
			val getParams_Target = params["target"] as String

			// ターゲットのコントローラーを取得
			// Get controller of target
			val targetController = errorCheck_GetTargetController(getParams_Target, apiInfo, callbackContext)
			// On null this method returns false without calling callbackContext itself.
			if (targetController == null)
			{
				return false
			}

			// コントローラーの Viewの作成待ち
			// Wait for Controller View creation
			targetController.viewCreateWait()

			// コントローラーを取得
			// Get Controller
			val m_canvasController		= targetController.m_canvasController


			// from, to and style are cast as non-null, so they must be present. options and
			// handleID are cast as nullable, and a null handleID is passed to drawLine as is.
			val start		= params["from"] as Map<String, Any>
			val end			= params["to"] as Map<String, Any>
			val style		= params["style"] as Map<String, Any>
			val options		= params["options"] as Map<String, Any>?

			// 描画
			// draw
			val drawResult	= m_canvasController.drawLine(start, end, style, options, params["handleID"] as Long?)

			// 結果
			// result
			result = drawResponceSet(targetController, apiInfo, callbackContext, drawResult.first, drawResult.second, params)
		}
		catch(e : Exception)
		{
			// Any exception from parsing, casting or drawing ends here. The caller gets one error
			// response, and result stays false.
			Log.e(logTag, "Exception : ${e}")
			var message = e.toString()
			callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, message))
		}
		finally
		{
			// This also runs on every early return, so each call logs either end [false] or end
			// [true].
			Log.d(logTag, "end [${result}]")
		}
		return result
	}

	// =========================================
	// 四角形描画
	// Rectangle drawing
	private fun entrypoint_drawRect(action : String, data : JSONArray, callbackContext : CallbackContext) : Boolean
	{
		val logTag		= Common_Utils.createLogHeader(s_ClassName, "ep_drawRect")
		var result		= false
		Log.d(logTag, "start - [${Thread.currentThread().getName()}] action[${action}]")
		// Same scheme as entrypoint_drawLine. Only "updateRect" selects the Update variant.
		var apiInfo		= VideoPlayer_Content.APIInfo.DrawRect

		try
		{
			if (action == "updateRect")
			{
				apiInfo = VideoPlayer_Content.APIInfo.UpdateRect
			}

			// コントローラーが作られているかチェック
			if (errorCheck_Init(apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の数が正しいかチェック
			if (errorCheck_DataLength(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の型が正しいかチェック
			if (errorCheck_DataType(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数を解析
			// Parse arguments
			val dataArg			= data.get(0) as JSONObject
			val (check, params)	= VideoPlayer_ArgumentCheck.argumentCheck(dataArg, apiInfo, callbackContext)

			if (check == false)
			{
				return false
			}

			val getParams_Target = params["target"] as String

			// ターゲットのコントローラーを取得
			// Get controller of target
			val targetController = errorCheck_GetTargetController(getParams_Target, apiInfo, callbackContext)
			if (targetController == null)
			{
				return false
			}

			// コントローラーの Viewの作成待ち
			// Wait for Controller View creation
			targetController.viewCreateWait()

			// コントローラーを取得
			// Get Controller
			val m_canvasController		= targetController.m_canvasController


			val origin		= params["origin"] as Map<String, Any>
			val size		= params["size"] as Map<String, Any>
			// rotationAngle must already be a Float in params. Any other numeric type throws here
			// and goes to the catch.
			val angle		= params["rotationAngle"] as Float
			val style		= params["style"] as Map<String, Any>
			val options		= params["options"] as Map<String, Any>?

			// 描画
			// draw
			val drawResult	= m_canvasController.drawRect(origin, size, angle, style, options, params["handleID"] as Long?)

			// 結果
			// result
			result = drawResponceSet(targetController, apiInfo, callbackContext, drawResult.first, drawResult.second, params)
		}
		catch(e : Exception)
		{
			Log.e(logTag, "Exception : ${e}")
			var message = e.toString()
			callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, message))
		}
		finally
		{
			Log.d(logTag, "end [${result}]")
		}
		return result
	}

	// =========================================
	// 円弧線描画
	// draw Arc
	private fun entrypoint_drawArc(action : String, data : JSONArray, callbackContext : CallbackContext) : Boolean
	{
		val logTag		= Common_Utils.createLogHeader(s_ClassName, "ep_drawArc")
		var result		= false
		Log.d(logTag, "start - [${Thread.currentThread().getName()}] action[${action}]")
		// Only "updateArc" selects the Update variant. Every error response uses this apiInfo.
		var apiInfo		= VideoPlayer_Content.APIInfo.DrawArc

		try
		{
			if (action == "updateArc")
			{
				apiInfo = VideoPlayer_Content.APIInfo.UpdateArc
			}

			// コントローラーが作られているかチェック
			if (errorCheck_Init(apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の数が正しいかチェック
			if (errorCheck_DataLength(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の型が正しいかチェック
			if (errorCheck_DataType(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数を解析
			// Parse arguments
			val dataArg			= data.get(0) as JSONObject
			val (check, params)	= VideoPlayer_ArgumentCheck.argumentCheck(dataArg, apiInfo, callbackContext)

			if (check == false)
			{
				return false
			}

			val getParams_Target = params["target"] as String

			// ターゲットのコントローラーを取得
			// Get controller of target
			val targetController = errorCheck_GetTargetController(getParams_Target, apiInfo, callbackContext)
			if (targetController == null)
			{
				return false
			}

			// コントローラーの Viewの作成待ち
			// Wait for Controller View creation
			targetController.viewCreateWait()

			// コントローラーを取得
			// Get Controller
			val m_canvasController		= targetController.m_canvasController


			val origin		= params["origin"] as Map<String, Any>
			// radius and both angles are cast to Float in the same way. A different numeric type
			// throws and is reported through the catch.
			val radius		= params["radius"] as Float
			val startAngle	= params["startAngle"] as Float
			val endAngle	= params["endAngle"] as Float
			val style		= params["style"] as Map<String, Any>
			val options		= params["options"] as Map<String, Any>?

			// 描画
			// draw
			val drawResult	= m_canvasController.drawArc(origin, radius, startAngle, endAngle, style, options, params["handleID"] as Long?)

			// 結果
			// result
			result = drawResponceSet(targetController, apiInfo, callbackContext, drawResult.first, drawResult.second, params)
		}
		catch(e : Exception)
		{
			Log.e(logTag, "Exception : ${e}")
			var message = e.toString()
			callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, message))
		}
		finally
		{
			Log.d(logTag, "end [${result}]")
		}
		return result
	}

	// =========================================
	// 楕円線描画
	// draw Oval
	private fun entrypoint_drawOval(action : String, data : JSONArray, callbackContext : CallbackContext) : Boolean
	{
		val logTag		= Common_Utils.createLogHeader(s_ClassName, "ep_drawOval")
		var result		= false
		Log.d(logTag, "start - [${Thread.currentThread().getName()}] action[${action}]")
		// Only "updateOval" selects the Update variant. Every error response uses this apiInfo.
		var apiInfo		= VideoPlayer_Content.APIInfo.DrawOval

		try
		{
			if (action == "updateOval")
			{
				apiInfo = VideoPlayer_Content.APIInfo.UpdateOval
			}

			// コントローラーが作られているかチェック
			if (errorCheck_Init(apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の数が正しいかチェック
			if (errorCheck_DataLength(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数の型が正しいかチェック
			if (errorCheck_DataType(data, apiInfo, callbackContext) == false)
			{
				return false
			}

			// 引数を解析
			// Parse arguments
			val dataArg			= data.get(0) as JSONObject
			val (check, params)	= VideoPlayer_ArgumentCheck.argumentCheck(dataArg, apiInfo, callbackContext)

			if (check == false)
			{
				return false
			}

			val getParams_Target = params["target"] as String

			// ターゲットのコントローラーを取得
			// Get controller of target
			val targetController = errorCheck_GetTargetController(getParams_Target, apiInfo, callbackContext)
			if (targetController == null)
			{
				return false
			}

			// コントローラーの Viewの作成待ち
			// Wait for Controller View creation
			targetController.viewCreateWait()

			// コントローラーを取得
			// Get Controller
			val m_canvasController		= targetController.m_canvasController


			val origin		= params["origin"] as Map<String, Any>
			val size		= params["size"] as Map<String, Any>
			// As in entrypoint_drawRect, rotationAngle must already be a Float, or the catch
			// reports the failure.
			val angle		= params["rotationAngle"] as Float
			val style		= params["style"] as Map<String, Any>
			val options		= params["options"] as Map<String, Any>?

			// 描画
			// draw
			val drawResult	= m_canvasController.drawOval(origin, size, angle, style, options, params["handleID"] as Long?)

			// 結果
			// result
			result = drawResponceSet(targetController, apiInfo, callbackContext, drawResult.first, drawResult.second, params)
		}
		catch(e : Exception)
		{
			Log.e(logTag, "Exception : ${e}")
			var message = e.toString()
			callbackContext.error(Common_Utils.createCordovaCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, apiInfo, message))
		}
		finally
		{
			Log.d(logTag, "end [${result}]")
		}
		return result
	}

}
