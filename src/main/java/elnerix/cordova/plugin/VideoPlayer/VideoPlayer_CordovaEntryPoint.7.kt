package elnerix.cordova.plugin.VideoPlayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

// Entry points that play, pause, hide, show and exit the player. Each one checks its
// arguments and hands the work to a background coroutine.
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

  companion object {
    private val s_ClassName = VideoPlayer_CordovaEntryPoint::class.java.name
  }

  enum class DuplicateBlockType {
    None,
    Block,
    BeforeCancel,
    Delete
  }

  /**
   * Unlike hide, show and exit, "target" here is a list, and each id gets its own controller
   * lookup, callback registration and background job.
   */
  private fun entrypoint_playPlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    val fl_methodName = "ep_playPlayer"
    var fl_result = false
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    // This runs from finally, so every return, including the early ones, logs the value fl_result
    // holds at that moment.
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.PlayPlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }
  
      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      // If the cast of element 0 above throws, the catch below reports it with
      // ErrorCode.Exception.
      val fl_argCheckResult =
        VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)
  
      // first is the pass flag and second is the map of checked arguments. On failure this method
      // returns false and sends nothing further from here.
      if (!fl_argCheckResult.first) {
        return fl_result
      }
  
      var fl_argCheck_data = fl_argCheckResult.second
  
      // ターゲットコントローラ取得＆存在チェック
      for (data in fl_argCheck_data["target"] as List<String>) {
        // A missing controller makes the method return false, but jobs already launched for
        // earlier ids in the list keep running.
        val fl_targetController = errorCheck_GetTargetController(
          data,
          fl_apiInfo,
          callbackContext
        ) ?: run {
          fl_result = false
          return fl_result
        }
        // 成功時コールバック関係の事前処理
        fl_targetController.m_videoPlayer.beforeCallbackPlayPlayer()
        // The key joins the controller id and the action, so id "p1" with action "play" gives
        // "p1_play". Each target keeps a separate entry for the same action.
        if (!addCallback(fl_apiInfo ,callbackContext, DuplicateBlockType.Delete, fl_targetController.m_id +"_" + fl_apiInfo.action)) {
          sendError(fl_apiInfo, callbackContext)
        }
        // This runs even when addCallback failed and an error was already sent.
        fl_targetController.m_videoPlayer.addPlayPlayerCallback(
          CordovaEntrypointApiCallback(
            fl_apiInfo,
            callbackContext
          )
        )

        // メイン処理実行
        CoroutineScope(Dispatchers.Default).async {
          // fl_result is passed by value at the moment the job starts, so the job may see false.
          entrypointPlayPlayerJob(
            fl_targetController,
            callbackContext,
            fl_apiInfo,
            fl_result,
            this@VideoPlayer_CordovaEntryPoint
          )
        }
      }
      // True only means the jobs were launched. The Deferred is never awaited, so the outcome
      // comes from the jobs, which hold callbackContext. An empty target list also ends here,
      // returning true with no job started.
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      // The exception text goes back to the caller as the error message.
      callbackContext.error(
        Common_Utils.createCordovaCallbackResponce(
          VideoPlayer_Content.ErrorCode.Exception,
          fl_apiInfo,
          "$e"
        )
      )
      fl_result = false
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }

  private fun entrypoint_pausePlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    val fl_methodName = "ep_pausePlayer"
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    var fl_result = false
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.PausePlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }

      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      val fl_argCheckResult =
        VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)

      if (!fl_argCheckResult.first) {
        return fl_result
      }

      var fl_argCheck_data = fl_argCheckResult.second
  
      // メイン処理実行
      val fl_targetList: List<String> = fl_argCheck_data["target"] as List<String>
      // The whole id list goes to one job. No controller lookup happens here, so unknown ids are
      // not rejected at this point.
      CoroutineScope(Dispatchers.Default).async {
        entrypointPausePlayerJob(fl_targetList, this@VideoPlayer_CordovaEntryPoint, fl_apiInfo, callbackContext)
      }
      // True as soon as the job is launched, before any player is paused.
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      callbackContext.error(
              Common_Utils.createCordovaCallbackResponce(
                      VideoPlayer_Content.ErrorCode.Exception,
                      fl_apiInfo,
                      "$e"
              )
      )
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }

  private fun entrypoint_hidePlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    val fl_methodName = "ep_hidePlayer"
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    var fl_result = false
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.HidePlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }

      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      val fl_argCheckResult =
              VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)

      if (!fl_argCheckResult.first) {
        return fl_result
      }

      var fl_argCheck_data = fl_argCheckResult.second
  
      // ターゲットコントローラ取得＆存在チェック
      val fl_target = fl_argCheck_data["target"] as String
      // Here "target" is a single id string; a list would fail the cast and be reported by the
      // catch.
      val fl_targetController = errorCheck_GetTargetController(fl_target, fl_apiInfo, callbackContext)

      // No job is launched when the lookup fails.
      if (fl_targetController == null) {
        return fl_result
      }
  
      // メイン処理実行
      CoroutineScope(Dispatchers.Default).async {
        entrypointHidePlayerJob(fl_targetController, this@VideoPlayer_CordovaEntryPoint, fl_apiInfo, callbackContext)
      }
      // True as soon as the job is launched, before the player is hidden.
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      callbackContext.error(
              Common_Utils.createCordovaCallbackResponce(
                      VideoPlayer_Content.ErrorCode.Exception,
                      fl_apiInfo,
                      "$e"
              )
      )
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }

  private fun entrypoint_showPlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    val fl_methodName = "ep_showPlayer"
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    var fl_result = false
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.ShowPlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }

      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      val fl_argCheckResult =
              VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)

      if (!fl_argCheckResult.first) {
        return fl_result
      }

      var fl_argCheck_data = fl_argCheckResult.second
  
      // ターゲットコントローラ取得＆存在チェック
      val fl_target = fl_argCheck_data["target"] as String
      val fl_targetController = errorCheck_GetTargetController(fl_target, fl_apiInfo, callbackContext)

      if (fl_targetController == null) {
        return fl_result
      }
  
      // メイン処理実行
      CoroutineScope(Dispatchers.Default).async {
        entrypointShowPlayerJob(fl_targetController, this@VideoPlayer_CordovaEntryPoint, fl_apiInfo, callbackContext)
      }
      // True as soon as the job is launched, before the player is shown.
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      callbackContext.error(
              Common_Utils.createCordovaCallbackResponce(
                      VideoPlayer_Content.ErrorCode.Exception,
                      fl_apiInfo,
                      "$e"
              )
      )
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }

  private fun entrypoint_exitPlayer(data: JSONArray, callbackContext: CallbackContext): Boolean {
    val fl_methodName = "ep_exitPlayer"
    var fl_result = false
    val fl_logPrefix = Common_Utils.createLogHeader(s_ClassName, fl_methodName)
    Log.d(fl_logPrefix, "start - [" + Thread.currentThread().name + "]")
    var fl_finishLog = {
      Log.d(fl_logPrefix, "end [" + fl_result + "]")
    }
    var fl_apiInfo = VideoPlayer_Content.APIInfo.ExitPlayer

    try {
      // 初期化エラーチェック
      if (!errorCheck_Init(fl_apiInfo, callbackContext)) {
        return fl_result
      }
  
      // データ長エラーチェック
      if (!errorCheck_DataLength(
          data,
        fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // データタイプエラーチェック
      if (!errorCheck_DataType(
          data,
          fl_apiInfo,
          callbackContext)) {
        return fl_result
      }

      // 引数チェック
      val fl_argData = data.get(0) as JSONObject
      val fl_argCheckResult =
        VideoPlayer_ArgumentCheck.argumentCheck(fl_argData, fl_apiInfo, callbackContext)
  
      if (!fl_argCheckResult.first) {
        return fl_result
      }
  
      var fl_argCheck_data = fl_argCheckResult.second
  
      // ターゲットコントローラ取得＆存在チェック
      val fl_target = fl_argCheck_data["target"] as String
      val fl_targetController = errorCheck_GetTargetController(fl_target, fl_apiInfo, callbackContext)

      if (fl_targetController == null) {
        return fl_result
      }
  
      // メイン処理実行
      CoroutineScope(Dispatchers.Default).async {
        // The exit job receives the whole checked argument map, not only the target id.
        entrypointExitPlayerJob(fl_targetController, callbackContext, fl_apiInfo, fl_result, this@VideoPlayer_CordovaEntryPoint, fl_argCheck_data)
      }
      fl_result = true
    }
    catch (e: Exception) {
      // 例外発生時のエラーログ
      Log.e(fl_logPrefix, "Exception : $e")
      callbackContext.error(
        Common_Utils.createCordovaCallbackResponce(
          VideoPlayer_Content.ErrorCode.Exception,
          fl_apiInfo,
          "$e"
        )
      )
      fl_result = false
      return fl_result
    }
    finally {
      fl_finishLog()
    }

    return fl_result
  }
}
