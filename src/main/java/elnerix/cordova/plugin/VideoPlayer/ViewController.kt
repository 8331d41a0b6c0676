/*
 * Keeps a list of native RelativeLayout subclasses that sit in the Cordova WebView's parent
 * FrameLayout: one main layout plus optional separated layers. Plugin calls for size, position,
 * zoom, pan, rotation, visibility, z order and layer setup through the CanvasController are
 * applied to these layouts. Touches reach a layout either directly or through the shared companion
 * listener, which the WebView forwards from its hit-check areas, and each layout turns them into
 * Cordova callback results sent with keepCallback. The main layout must exist (createView) before
 * most other calls succeed, and layer calls also need m_canvasController set. m_playerZPosition is
 * added to every layout's own z and also decides the WebView's background color.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.comparisons.compareBy
import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginResult
import org.apache.cordova.engine.SystemWebView
import org.apache.cordova.sendPluginResultSync

/**
 * The constructor stores its five arguments unchanged in the fields below. m_parent supplies the
 * camera zoom value sent with pinch callbacks, and the parent of m_webView's view is where every
 * layout is attached and removed.
 */
class ViewController
/*
* 初期化
*/(
    _id: String,
    _context: Context,
    _activity: Activity,
    _webView: CordovaWebView,
    _parent: TargetController
) {
    // 識別子
    internal val m_id: String = _id

    // アプリコンテキスト
    private val m_context: Context = _context

    // アプリアクティビティ
    private val m_activity: Activity = _activity

    // Webview
    private val m_webView: CordovaWebView = _webView

    // 親コントローラ
    val m_parent: TargetController = _parent

    // Companion state is shared by every ViewController instance. There is one hit-check listener
    // and one area list, so setting areas from any controller replaces them for all of them.
    companion object
    {
        // クラス名
        private val s_ClassName = ViewController::class.java.name

        // ステージ拡張倍率
        private val s_OverStageScale = 1.0

        // Parses each entry as a map with "type" ("pass" or "block"), "origin" {x, y} and "size"
        // {width, height}, all numbers as Double, into a RectF in the WebView's own touch
        // coordinates. For example, origin (10, 20) with size (100, 50) becomes RectF(10, 20, 110,
        // 70). The new list replaces the old one only after every entry has parsed. An empty list
        // detaches the listener so the WebView handles its touches alone. Returns false on an
        // unknown type or a parse exception.
        fun setWebViewHitCheckArea(webView:SystemWebView, hitCheckArea:List<*>):Boolean
        {
            var result = true
            val logHead = Common_Utils.createLogHeader(s_ClassName, "setWebViewHitCheckArea")
            Log.d(logHead, "start - [${Thread.currentThread().name}]")
            try
            {
                val arr = ArrayList<WebViewHitCheckArea>()
                for(area in hitCheckArea)
                {
                    // A missing key or a value of another type throws here. The catch then
                    // returns false and the previous area list stays in effect.
                    val aryMap = area as Map<String,Any?>

                    // Matching is exact and case sensitive, so "Pass" or "PASS" yields null and
                    // ends the call with false before the listener's list changes.
                    val eType = WebViewHitCheckArea.checkTypeName(aryMap["type"] as String)
                    if(eType == null)
                    {
                        Log.e(logHead, "typeが不正名称")
                        Log.d(logHead, "end [false]")
                        return false
                    }
                    val origin = aryMap["origin"] as Map<String,Any?>
                    val oX = (origin["x"] as Double).toFloat()
                    val oY = (origin["y"] as Double).toFloat()
                    val size = aryMap["size"] as Map<String,Any?>
                    val sW = (size["width"] as Double).toFloat()
                    val sH = (size["height"] as Double).toFloat()
                    val rect = RectF(oX, oY, oX + sW, oY + sH)
                    arr.add( WebViewHitCheckArea(eType, rect))
                }
                // Assigned before the listener is attached, so the first touch the listener sees
                // already uses the new areas.
                webViewtouchEventListener.hitCheckArea = arr

                // リスナー更新
                if(0 >= arr.size)
                {
                    // With no areas the listener is removed entirely rather than left in place
                    // returning false, so the WebView gets its events with no extra work.
                    webView.setOnTouchListener(null)
                }
                else
                {
                    webView.setOnTouchListener(webViewtouchEventListener)
                }
            } catch (e: Exception) {
                result = false
                Log.e(logHead, "Exception : $e")
            }

            Log.d(logHead, "end [${result}]")
            return result
        }

        // Single instance attached to the WebView by setWebViewHitCheckArea; its hitCheckArea list
        // is the state that method replaces.
        val webViewtouchEventListener = WebViewtouchEventListener()
        class WebViewtouchEventListener : View.OnTouchListener {
            // ヒットチェックエリア
            var hitCheckArea: List<WebViewHitCheckArea> = ArrayList()

            // Returning false leaves the event to the WebView; returning true consumes it. A touch
            // is taken from the WebView only when it lies inside some Pass area and inside no
            // Block area. It is then offered, in order, to text boxes and layouts that sit behind
            // the WebView.
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                event ?: return false

                // ヒットエリア設定なし時は処理を完了
                if(0 >= hitCheckArea.size)
                {
                    return false
                }

                // すべてのエリアに対して事前チェック
                var canHitCheck = false
                // Only areas that contain the point count, and a containing Block wins over any
                // Pass whatever the list order. For example, with Pass (0,0)-(100,100) and Block
                // (50,50)-(100,100), a touch at (10,10) passes, (60,60) is blocked, and (150,150)
                // lies in neither area, so it stays with the WebView.
                for (area in hitCheckArea)
                {
                    if(area.rect.contains(event.x, event.y))
                    {
                        if (area.type == WebViewHitCheckArea.CheckType.Pass)
                        {
                            // Passはヒットチェックtrue
                            canHitCheck = true
                        }
                        else if(area.type == WebViewHitCheckArea.CheckType.Block)
                        {
                            // Blockは問答無用で処理完了
                            canHitCheck = false
                            break
                        }
                    }
                }
                if(!canHitCheck) { return false }

                // リスナーに登録したハンドラで処理返しを判定
                val xx = event.x
                val yy = event.y

                // 親のレイアウトを取得
                val parentLayout = v.parent as FrameLayout
                // CustomRelativeLayoutのみのリストを準備
                val targetItems =
                    ArrayList<CustomRelativeLayout>()
                // Layouts are found among the WebView's siblings by simple class name, so any view
                // whose class name contains "CustomRelativeLayout" is included. The WebView's
                // parent has to be a FrameLayout for the cast above.
                for (i in 0 until parentLayout.childCount) {
                    val childView:View = parentLayout.getChildAt(i)
                    val childViewClassName = childView::class.java.simpleName
                    if(childViewClassName.contains("CustomRelativeLayout"))
                    {
                        targetItems.add(childView as CustomRelativeLayout)
                    }
                }
                // The list is sorted with OnTouchCompareByZ and then reversed, so the layout that
                // comparator puts last is offered the touch first.
                targetItems.sortWith(OnTouchCompareByZ())

                // 末尾からタッチイベントを処理する
                targetItems.reverse()
                for (view in targetItems)
                {
                    // Only layouts with a lower z than the WebView receive forwarded touches; a
                    // layout at the same z or above is skipped.
                    if(v.z <= view.z)
                    {
                        // WebViewより前面にあるレイヤーは処理不要
                        continue
                    }

                    // Converts the WebView-local point into the layout's unscaled coordinates.
                    // resetLayOutParam scales the layout by m_ReverseStageScale around its center
                    // so it shows from m_x to m_x + m_nowW. With m_x 100 and scale 0.5, a touch at
                    // x 300 gives 200, and then 400 in stage units.
                    val xx1 = xx - view.m_x
                    val yy1 = yy - view.m_y

                    // ステージ座標変換
                    val xx1_Stage = xx1 / view.scaleX
                    val yy1_Stage = yy1 / view.scaleY


                    //判定用Reactiveリストの準備
                    val reactiveList = ArrayList<TextBoxHitCheck>()
                    // Collects every CustomEditText held directly in a child RelativeLayout that
                    // is visible and has alpha above zero.
                    for (i in 0 until view.childCount) {
                        val childView = view.getChildAt(i)
                        val childViewClassName = childView::class.java.simpleName
                        if(!childViewClassName.contains("RelativeLayout"))
                        {
                            continue
                        }
                        // 子レイアウト(Reactive等）レイヤーを取得
                        val childLayer = childView as RelativeLayout
                        // childCount - 1 is below zero only for an empty layer, so the check below
                        // skips layers with no children.
                        val reactiveCount = childLayer.childCount - 1

                        // 有効なRelativeLayoutのEditTextをチェック
                        if ( View.VISIBLE != childLayer.visibility || childLayer.alpha <= 0.0 || 0 > reactiveCount ) { continue }
                        for (ii in 0 until childLayer.childCount) {
                            val textBoxView = childLayer.getChildAt(ii)
                            val textBoxViewClassName = textBoxView::class.java.simpleName
                            if(!textBoxViewClassName.contains("CustomEditText"))
                            {
                                continue
                            }

                            // チェッククラス格納
                            val editText = textBoxView as CanvasController.CanvasItemTextBox.CustomEditText
                            // Each entry pairs the text box with its containing layer, because the
                            // layer's scale and position are needed to map the stage point into
                            // the box.
                            reactiveList.add( TextBoxHitCheck(childLayer, editText))
                        }
                    }

                    // Ordered by OnTouchCanvasLayoutZ, with ties broken by OnTouchCustomEditTextZ,
                    // then reversed so the entry those keys place last is tested first on
                    // ACTION_DOWN.
                    reactiveList.sortWith(compareBy(OnTouchCanvasLayoutZ, OnTouchCustomEditTextZ))
                    reactiveList.reverse()

                    // On ACTION_DOWN the first text box containing the point takes the gesture and
                    // is marked with isTouchBegan. Every later action of that gesture goes to the
                    // marked box, whether or not the point is still inside it, until ACTION_UP or
                    // ACTION_CANCEL clears the mark.
                    val isHit = when (event.actionMasked) {
                        // Down時は取得優先度の高い順に当たり判定チェックして該当するものを選択
                        MotionEvent.ACTION_DOWN -> {
                            var hitResult = false
                            for(reactive in reactiveList)
                            {
                                // テキストボックスに対するタッチチェック処理
                                val childLayer = reactive.canvasLayout
                                val textBox = reactive.customEditText

                                // 座標変換
                                val xx2 = xx1_Stage / childLayer.scaleX - (childLayer.x - (childLayer.width * (childLayer.scaleX - 1.0) * 0.5)) / childLayer.scaleX
                                val yy2 = yy1_Stage / childLayer.scaleY - (childLayer.y - (childLayer.height * (childLayer.scaleY - 1.0) * 0.5)) / childLayer.scaleY

                                val xx3 = xx2 - textBox.x
                                val yy3 = yy2 - textBox.y

                                // 判定
                                if (0 <= xx3 && xx3 <= textBox.width && 0 <= yy3 && yy3 <= textBox.height) {

                                    // 当たり判定ができたら処理を完了した後に終了
                                    event.setLocation(xx3.toFloat(), yy3.toFloat())
                                    // Set before dispatch so the following MOVE and UP events can
                                    // find this box with firstOrNull below.
                                    textBox.isTouchBegan = true
                                    textBox.onTouchEvent(event)
                                    hitResult = true
                                    break
                                }
                            }
                            hitResult
                        }
                        else -> {
                            // 今回のDown判定時のテキストボックスに入れ込む
                            var isHit = false
                            // If no box was marked on ACTION_DOWN this gives null and isHit stays
                            // false, so the event falls through to the layout itself.
                            val selectTextBox = reactiveList.firstOrNull{it.customEditText.isTouchBegan}
                            if(null != selectTextBox)
                            {
                                val childLayer = selectTextBox.canvasLayout
                                val textBox = selectTextBox.customEditText

                                // 座標変換
                                val xx2 = xx1_Stage / childLayer.scaleX - (childLayer.x - (childLayer.width * (childLayer.scaleX - 1.0) * 0.5)) / childLayer.scaleX
                                val yy2 = yy1_Stage / childLayer.scaleY - (childLayer.y - (childLayer.height * (childLayer.scaleY - 1.0) * 0.5)) / childLayer.scaleY

                                val xx3 = xx2 - textBox.x
                                val yy3 = yy2 - textBox.y

                                event.setLocation(xx3.toFloat(), yy3.toFloat())
                                // Cleared on the last event of the gesture so the next ACTION_DOWN
                                // starts with no box marked; the box still receives this final
                                // event.
                                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                                    textBox.isTouchBegan = false
                                }
                                textBox.onTouchEvent(event)
                                isHit = true
                            }
                            isHit
                        }
                    }

                    // A text box hit consumes the event. Both branches return true, so the WebView
                    // does not see it and later layouts are not tried.
                    if (isHit) {
                        // ビューイベント発火
                        return if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                            true
                        } else {
                            true
                        }
                    } else {
                        // With no text box involved, the layout itself gets the event in its stage
                        // coordinates. If its onTouchEvent returns false, the loop goes on to the
                        // next layout behind.
                        event.setLocation(xx1_Stage.toFloat(), yy1_Stage.toFloat())
                        if (view.onTouchEvent(event)) {
                            // ビューイベント発火
                            return if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                                true
                            } else {
                                true
                            }
                        }
                    }
                }
                // Reached when no layout behind the WebView handled the event. The event is still
                // consumed, so a touch inside a Pass area never reaches the WebView through this
                // listener.
                return true
            }
        }

        // Stores one area's type and rectangle. rect is compared against MotionEvent x and y,
        // which are in the WebView's local coordinates.
        class WebViewHitCheckArea(_type:CheckType,_rectF:RectF)
        {
            enum class CheckType(val keyword: String)
            {
                // パス
                Pass("pass"),
                // ブロック
                Block("block"),
            }
            companion object
            {
                // Returns the first constant whose keyword equals the argument, or null when none
                // does.
                fun checkTypeName(_keyword: String): CheckType? = CheckType.values().firstOrNull{it.keyword==_keyword }
            }

            val type = _type
            val rect = _rectF
        }

        // Pairs a text box with its containing RelativeLayout so both sort keys and the coordinate
        // transform can reach the layer.
        data class TextBoxHitCheck(val canvasLayout :RelativeLayout, val customEditText :CanvasController.CanvasItemTextBox.CustomEditText)
    }

    // m_canvasControllerは生成後に外からセットする。
    var m_canvasController: CanvasController? = null

    // Callback系
    private var m_touchBeganCallback : CallbackContext? = null
    // Set by addTouchEventListener and looked up by sendTouchCallback for the matching move or end
    // action; null means that action sends nothing.
    private var m_touchMoveCallback : CallbackContext? = null
    private var m_touchEndCallback : CallbackContext? = null
    // 描画検知Touch系イベント
    private var m_drawingTouchCallback: ApiCallbackInterface? = null
    // Only the "targetLayer" entry is read, as a List<String> that limits which layers' drawing
    // hits reach m_drawingTouchCallback.
    private var m_drawingTouchOptions: Map<String, Any>? = null
    // A non-null value both enables dragging in actionDrag and receives the new display position
    // after each move.
    private var m_dragCallback: CallbackContext? = null
    // Set by addZoomAction. actionDrag reads it to skip dragging while two or more pointers are
    // down.
    var m_pinchEnable = false
    // Receives pinch start, end and zoom events from sendPinchCallback; null while zoom is
    // disabled.
    private var m_pinchCallback: CallbackContext? = null
    // Set or cleared by addDoubleTapAction, together with m_doubleTap_scale and m_doubleTap_pos.
    var m_doubleTapCallback: CallbackContext? = null

    // フルスクリーン状態
    var m_isFullscreen = false

    // ネイティブプレイヤーのZPosition
    var m_playerZPosition = 0
    // Copy of m_playerZPosition taken by backupLayoutParam and written back by restoreLayout.
    var m_playerZPosition_bk = 0

    // ダブルタップのニ情報
    var m_doubleTap_scale = 1.0
    // Defaults to scale 1.0 at (0, 0). addDoubleTapAction resets both to these values on every
    // enable before applying options.
    var m_doubleTap_pos = PointD(0.0, 0.0)

    // 識別子取得
    fun getM_id():String
    {
        return m_id
    }

    // 再生系リスト
    val m_listView: MutableList<CustomRelativeLayout> = ArrayList()

    // 初期系カスタムViews
    fun getMainReactiveView(): CustomRelativeLayout?
    {
        // Returns null until createView has added the main layout.
        return m_listView.firstOrNull { it.m_name == VideoPlayer_Content.MAINVIEW_NAME }
    }
    fun getReactiveView(name:String): CustomRelativeLayout?
    {
        // Returns the first layout with that name. initLayer refuses a new separated layer whose
        // name is already used, so names stay unique through that path.
        return m_listView.firstOrNull { it.m_name == name }
    }
    fun getLayer(name:String): CanvasController.CanvasLayer?
    {
        // Null when no controller is set or no layer has that name.
        return m_canvasController?.m_layerList?.firstOrNull { it.name == name }
    }

    // Canvas再生用系
    fun setCanvasController(canvasController: CanvasController): Unit {
        m_canvasController = canvasController
    }
    
    /*
    * 画面を閉じる
    * @return Boolean : 処理結果
    */
    fun close(): Boolean {
        // Closes each layout, which removes its children and detaches it from the WebView's
        // parent, then empties the list. If a close throws, the list is left as it is, the layouts
        // before it are already detached, and false is returned.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "close")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        var result = false
        try {
            for (view in m_listView)
            {
                view.close()
            }
            // 表示レイヤーの削除
            m_listView.clear()
            result = true
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }

        Log.d(logHead, "end [$result]")
        return result
    }
    
    /*
     * 再生を作成する
     *
     * @param Double x : X位置情報
     * @param Double y : Y位置情報
     * @param Double w : 幅
     * @param Double h : 高さ
     * @param Int? zPosition : Zポジション
     * @param Double? captureImageWidth : 取得画像W
     * @param Boolean isFullscreen : フルスクリーン
     * @return Boolean : 処理結果
     */
    fun createView(
        x: Double,
        y: Double,
        w: Double,
        h: Double,
        zPosition: Int?,
        captureImageWidth:Double?,
        isFullscreen: Boolean = false
    ): Boolean {
        // The first call creates the main layout and adds it to m_listView. Later calls only
        // resize and reposition it through its own createView, which also resets its pan and zoom.
        // A null zPosition keeps the current player z, while a new value also switches the WebView
        // background through updateWebViewBackgroundColor.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "createView")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        var result = false
        try {
            // メインレイヤーが未生成の場合は生成してリストに追加
            var mainView = getMainReactiveView()
            val isNewMainView = mainView == null
            if(isNewMainView)
            {
                mainView = CustomRelativeLayout(VideoPlayer_Content.MAINVIEW_NAME, m_activity)
                // Added to the list before its createView runs, so getMainReactiveView inside that
                // call finds the main layout itself and its dock offsets all come out as zero.
                m_listView.add(mainView!!)
            }

            // Zポジション＋Webview背景色を設定更新
            if(null != zPosition)
            {
                if(m_playerZPosition != zPosition)
                {
                    m_playerZPosition = zPosition
                    updateWebViewBackgroundColor()
                }
            }

            // フルスクリーンステータス反映
            m_isFullscreen = isFullscreen

            // 各再生Viewを初期化（サイズ等の反映のみ）
            result =  mainView!!.createView(x, y, w, h, captureImageWidth, 0, isFullscreen = isFullscreen)
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }

        Log.d(logHead, "end [$result]")
        return result
    }
    
    /**
     * レイアウト更新前のパラメータ保持
     */
    fun backupLayoutParam()
    {
        // Saves every layout's geometry and the player z so restoreLayout can return to them; this
        // must run before the change that is to be undone.
        for(view in m_listView)
        {
            view.backupLayoutParam()
        }
        m_playerZPosition_bk = m_playerZPosition

        return
    }

    /**
     * レイアウトパラメータリストア
     * @return true:成功
     * @return false:失敗
     */
    fun restoreLayout():Boolean
    {
        var result = true
        // Every layout is restored even after one fails; the result is false if any of them
        // failed.
        m_playerZPosition = m_playerZPosition_bk
        for(view in m_listView)
        {
            if(!view.restoreLayout())
            {
                result = false
            }
        }
        return result
    }

    /**
     * 表示位置とスケールをリセット
     */
    fun viewPositionScaleReset()
    {
        // Only the stored pan and zoom values change; the layouts' layout parameters are not
        // recomputed here.
        for(view in m_listView)
        {
            view.viewPositionScaleReset()
        }
    }

    
    /*
     * 再生画面を表示する
     *
     * @return Boolean : 処理結果
     */
    fun show(target:String? = null): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "show")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        var result = false
        try {
            // 表示処理実行
            if (m_listView.size > 0) {
                for (view in m_listView) {
                    if (target == null || view.m_name == target) {
                        view.visibility = View.VISIBLE
                    }
                }
                result = true
            } else {
                result = false
                Log.e(logHead, "View未生成")
            }
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
        return@async result
    }


    /*
     * すべての再生画面を非表示にする
     *
     * @return Boolean : 処理結果
     */
    fun hide(): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // Hides every layout, the main one included, with GONE so they take no space; as with
        // show, the result comes through the Deferred.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "hide")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        var result = false
        try {
            // 表示処理実行
            if (m_listView.size > 0) {
                for (view in m_listView) {
                    view.visibility = View.GONE
                }
                result = true
            } else {
                result = false
                Log.e("hide", "View未生成")
            }
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
        return@async result
    }

    // Runs on the calling thread rather than in a coroutine and hides every layout except the main
    // one; its result is only logged.
    fun hideAnyView()
    {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "hideAnyView")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        var result = false
        try {
            // 表示処理実行
            if (m_listView.size > 0) {
                for (view in m_listView) {
                    if(view.m_name != VideoPlayer_Content.MAINVIEW_NAME)
                    {
                        view.visibility = View.GONE
                    }
                }
                result = true
            } else {
                result = false
                Log.e("hideAnyView", "View未生成")
            }
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
    }

    /**
     * 再生サイズ変更
     * @param size サイズ情報
     * @return true:成功
     * @return false:失敗
     */
    fun changeSize(size:Map<String,Any>):Boolean
    {
        // Only the main layout's current size changes. m_baseW and m_StageW stay the same, so the
        // scale stays the same and the unscaled layout grows. With base 500, stage 1000 and a new
        // width of 600, m_ReverseStageScale stays 0.5 and the layout becomes 1200 wide, showing
        // 600. Width and height must arrive as Double, or the cast throws and the call returns
        // false.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "changeSize")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        var result = false
        try {

            val mainReactiveView = getMainReactiveView()
            if(null == mainReactiveView)
            {
                Log.e("changeSize", "View未生成")
                Log.d(logHead, "end [false]")
                return false
            }

            mainReactiveView.m_nowW = size["width"] as Double
            mainReactiveView.m_nowH = size["height"] as Double
            // ベースレイアウト更新
            mainReactiveView.resetLayOutParam()

            // ベースの変更に依存するオブジェクトの座標系リセット
            for( d in m_listView )
            {
                // Runs for every layout, but only separated layers with a dock side move; the rest
                // return at once.
                d.dockUpdate()
            }

            result = true
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
        return result
    }


    fun changeDisplayPosition(to: Map<String, Any>): Boolean
    {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "changeDisplayPosition")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        var result = false
        try {

            // Stores the pan offset in stage units by multiplying by m_stageScale, the inverse of
            // what getDisplayPosition does: with a stage scale of 2, x 10 becomes m_viewX 20. The
            // layout parameters are not touched here.
            val mainReactiveView = getMainReactiveView()
            if(null == mainReactiveView)
            {
                Log.e("changeDisplayPosition", "View未生成")
                Log.d(logHead, "end [false]")
                return false
            }

            mainReactiveView.m_viewX = (to["x"] as Double) * mainReactiveView.m_stageScale
            mainReactiveView.m_viewY = (to["y"] as Double) * mainReactiveView.m_stageScale

            viewLimit()
            result = true
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
        return result
    }

    /**
     * 再生表示位置変更
     * @param to 再生位置
     * @return true:成功
     * @return false:失敗
     */
    fun changePosition(to:Map<String,Any>):Boolean
    {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "changePosition")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        var result = false
        try {

            val mainReactiveView = getMainReactiveView()
            if(null == mainReactiveView)
            {
                Log.e("changePosition", "View未生成")
                Log.d(logHead, "end [false]")
                return false
            }

            // Moves the main layout in parent coordinates and lays it out again at once. Docked
            // separated layers then follow through dockUpdate, using the offsets they recorded
            // when they were created.
            mainReactiveView.m_x = to["x"] as Double
            mainReactiveView.m_y = to["y"] as Double
            mainReactiveView.resetLayOutParam()

            // ベースの変更に依存するオブジェクトの座標系リセット
            for( d in m_listView )
            {
                d.dockUpdate()
            }

            result = true
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
        return result
    }

    fun viewLimit() {}

    fun ZoomDisplay(scale:Double,displayPosition: Map<String,Any>): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "ZoomDisplay")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        var result = false
        try {

            val mainReactiveView = getMainReactiveView()
            if(null == mainReactiveView)
            {
                Log.e("ZoomDisplay", "View未生成")
                Log.d(logHead, "end [false]")
                return false
            }

            // The requested zoom is clamped to the range MAX_ZOOMOUT to MAX_ZOOMIN. The pan offset
            // is then stored in stage units, as in changeDisplayPosition.
            mainReactiveView.m_viewScale = scale
            if( mainReactiveView.m_viewScale >= VideoPlayer_Content.MAX_ZOOMIN)
            {
                mainReactiveView.m_viewScale = VideoPlayer_Content.MAX_ZOOMIN
            }
            if( mainReactiveView.m_viewScale <= VideoPlayer_Content.MAX_ZOOMOUT )
            {
                mainReactiveView.m_viewScale = VideoPlayer_Content.MAX_ZOOMOUT
            }
            mainReactiveView.m_viewX = (displayPosition["x"] as Double) * mainReactiveView.m_stageScale
            mainReactiveView.m_viewY = (displayPosition["y"] as Double) * mainReactiveView.m_stageScale
            viewLimit()

            result = true
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")

        return result
    }

    /**
     * メイン表示を回転
     */
    fun rotate(angle:Double):Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "rotate")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        var result = false
        try {

            val mainReactiveView = getMainReactiveView()
            if(null == mainReactiveView)
            {
                Log.e("rotate", "View未生成")
                Log.d(logHead, "end [false]")
                return@async false
            }

            // Adds to the current rotation and keeps the value between -360 and 360 with the
            // remainder: 300 plus 90 gives 30, and -30 plus -350 gives -20.
            mainReactiveView.rotation = (mainReactiveView.rotation + angle.toFloat()) % 360f

            result = true
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
        return@async result
    }

    /**
     * タッチイベント受信リスナー追加
     * @param callbackContext : コールバックID
     * @return true:成功
     * @return false:失敗
     */
    fun addTouchEventListener(
        callbackContext: CallbackContext,
        apiInfo: VideoPlayer_Content.APIInfo,
        apiCallback: ApiCallbackInterface? = null,
        options: Map<String, Any>? = null
    ): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "addTouchEventListener")
        Log.d(
            logHead,
            "start - [${Thread.currentThread().name}] apiInfo[${apiInfo.action}]"
        )

        var result = false
        try {

            // Each listener kind keeps only its latest callback, so a second registration replaces
            // the first. The drawing listener uses apiCallback and options instead of
            // callbackContext, and a null apiCallback clears it. Any other apiInfo returns false
            // and changes nothing.
            when (apiInfo) {
                // タッチ開始イベント
                VideoPlayer_Content.APIInfo.AddTouchBeganEventListener -> {
                    m_touchBeganCallback = callbackContext
                    result = true
                }
                // タッチ移動イベント
                VideoPlayer_Content.APIInfo.AddTouchMoveEventListener -> {
                    m_touchMoveCallback = callbackContext
                    result = true
                }
                VideoPlayer_Content.APIInfo.AddTouchEndEventListener -> {
                    m_touchEndCallback = callbackContext
                    result = true
                }
                VideoPlayer_Content.APIInfo.AddDrawingTouchEventListener -> {
                    m_drawingTouchCallback = apiCallback
                    m_drawingTouchOptions = options
                    result = true
                }
                else -> {
                    result = false
                }
            }
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
        return result
    }

    /**
     * ドラッグアクション制御
     * 
     * @param enable : 有効化フラグ
     * @param callbackContext : コールバックID
     * @param apiInfo : API識別子
     * @return true:成功
     * @return false:失敗
     */
    fun addDragAction(
        enable: Boolean,
        callbackContext: CallbackContext,
        apiInfo: VideoPlayer_Content.APIInfo
    ): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "addDragAction")
        Log.d(
            logHead,
            "start - [${Thread.currentThread().name}] apiInfo[${apiInfo.action}] enable[${enable}]"
        )

        var result = false
        try {

            // Disabling clears the callback, and actionDrag treats a null callback as dragging
            // switched off.
            m_dragCallback = if(enable){callbackContext} else {null}
            result = true
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
        return result
    }

    fun addDoubleTapAction(
        enable: Boolean,
        options:Map<String,Any>?,
        callbackContext: CallbackContext,
        apiInfo: VideoPlayer_Content.APIInfo
    ): Boolean
    {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "addDoubleTapAction")
        Log.d(logHead, "start - [${Thread.currentThread().name}] apiInfo[${apiInfo.action}] enable[${enable}]")

        var result = false
        try {
            // Disabling only clears the callback; the stored scale and position keep their last
            // values.
            if(!enable)
            {
                m_doubleTapCallback = null
            }
            else
            {
                m_doubleTapCallback = callbackContext

                m_doubleTap_scale = 1.0
                m_doubleTap_pos = PointD(0.0,0.0)

                if(null != options)
                {
                    // "scale" must be a Double. A position is taken only when both "x" and "y" are
                    // present; otherwise the (0, 0) default stays.
                    options["scale"]?.let{m_doubleTap_scale = it as Double}
                    options["displayPosition"]?.let {
                        val position = it as Map<String, Any>
                        val x = position["x"] as Double?
                        val y = position["y"] as Double?
                        if(null != x && null != y)
                        {
                            m_doubleTap_pos = PointD(x, y)
                        }
                    }
                }
            }
            result = true
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")

        return result
    }

    //ズーム制御
    fun isZoomEnable(): Boolean { return m_pinchEnable }
    /**
     * ズーム制御
     * 
     * @param enable : 有効化フラグ
     * @param callbackContext : コールバックID
     * @param apiInfo : API識別子
     * @return true:成功
     * @return false:失敗
     */
    fun addZoomAction(
        enable: Boolean,
        callbackContext: CallbackContext,
        apiInfo: VideoPlayer_Content.APIInfo
    ): Boolean {
        val logHead = Common_Utils.createLogHeader(s_ClassName, "addZoomAction")
        Log.d(
            logHead,
            "start - [${Thread.currentThread().name}] apiInfo[${apiInfo.action}] enable[${enable}]"
        )

        var result = false
        try {

            // When disabled, actionDrag no longer skips multi-pointer moves for zoom, and the
            // callback is cleared so sendPinchCallback returns at once.
            m_pinchEnable = enable
            m_pinchCallback = if(enable){callbackContext} else {null}
            result = true
        } catch (e: Exception) {
            result = false
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [$result]")
        return result
    }

    /*
     * 画像取得
     * @param options : 取得オプション
     * @param textureInfo : 再生TextureView情報
     * @return 処理結果と取得画像情報
     * */
    fun getImage(
        options: Map<String, Any>?,
        textureInfo: TextureViewResult?
    ): Pair<Boolean, GetImageResult> {

        // Reads the size, scale and displayPosition options and which outputs to produce, then
        // runs GetImageBlock on the main dispatcher and returns its success flag and result.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "getImage")
        Log.d(
            logHead,
            "start - [${Thread.currentThread().name}]"
        )

        var success = false
        // Returned unchanged, with zero size and the display ratio, when GetImageBlock leaves
        // resultRef as it is.
        var result = GetImageResult(0,0, Common_Utils.m_displayRatio.toFloat(), "")
        var outputVideo: Boolean = true
        var outputDrawing: Boolean = true
        // オプション解析
        var canvasSize: Map<String, Any>? = null
        var canvasScale: Float? = null
        var canvasDisplayPosition: Map<String, Any>? = null
        if (options != null) {
            canvasSize = options["size"] as Map<String, Any>?
            canvasScale = (options["scale"] as Double?)?.toFloat()
            canvasDisplayPosition = options["displayPosition"] as Map<String, Any>?

            val layers = options["outputLayer"]
            // When "outputLayer" is present, only the names listed there are turned on, compared
            // case-insensitively: ["Video"] gives video only, and an empty list turns both off.
            // Without the option both stay on. Names other than "video" and "drawing" are ignored.
            if (layers != null) {
                outputVideo = false
                outputDrawing = false
                for (layer in layers as List<String>) {
                    val lowerLayer: String = layer.lowercase()
                    if (lowerLayer == "video") {
                        outputVideo = true
                    } else if (lowerLayer == "drawing") {
                        outputDrawing = true
                    }
                }
            }
        }

        // Blocks the calling thread until GetImageBlock has run on the main dispatcher.
        runBlocking(Dispatchers.Main) {
            // The values are wrapped in Ref holders because GetImageBlock writes its outcome into
            // successRef and resultRef, which are read back after invoke. runBlocking waits on
            // this thread while the block is queued to the main dispatcher, so a call from the
            // main thread would leave the block waiting behind the call itself.
            val successRef = Ref.BooleanRef().apply { element = success }
            val resultRef = Ref.ObjectRef<GetImageResult>().apply { element = result }
            GetImageBlock(
                Ref.BooleanRef().apply { element = outputVideo },
                Ref.BooleanRef().apply { element = outputDrawing },
                "getImage",
                successRef,
                resultRef,
                this@ViewController,
                Ref.ObjectRef<Map<String, Any>?>().apply { element = canvasSize },
                Ref.ObjectRef<Float?>().apply { element = canvasScale },
                Ref.ObjectRef<Map<String, Any>?>().apply { element = canvasDisplayPosition },
                textureInfo,
                logHead
            ).invoke()
            success = successRef.element
            result = resultRef.element
        }

        return Pair(success, result)
    }

    // TODO  レイヤー系別処理化
    /*
     * レイヤー初期化
     *
     * @param name : レイヤー名称
     * @param options : レイヤーオプション
     * @param update : 更新指定
     *
     * @return 処理結果
     * */
    fun initLayer(
        name: String,
        options: Map<String, Any?>?,
        update: Boolean
    ): Boolean {
        
        // Sets up a canvas layer by name, optionally as a separated layer with its own layout. It
        // needs the main layout and m_canvasController, and it refuses the main layout's name.
        // Options are cast strictly: zPosition as Int, isSeparation as Boolean, separationOrigin
        // and separationSize as maps of Double, and dock as a string for DockState. A wrong type
        // throws and ends in false.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "initLayer")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")
        try {

            var mainView = getMainReactiveView()
            if(null == mainView)
            {
                Log.e("initLayer", "View未生成")
                Log.d(logHead, "end [false]")
                return false
            }

            var result = true

            // メイン用のレイヤーは許可しない
            if(name == VideoPlayer_Content.MAINVIEW_NAME)
            {
                Log.e("initLayer", VideoPlayer_Content.MAINVIEW_NAME + " のレイヤ操作は禁止されています")
                Log.d(logHead, "end [false]")
                return false
            }
            if(null == m_canvasController)
            {
                Log.e("initLayer", "canvas未生成")
                Log.d(logHead, "end [false]")
                return false
            }
            val canvasLayerController = m_canvasController!!

            // Option参照(TODO 設定項目が増える場合に構造体を識別させて対応）
            var zPosition = 0
            var isSeparation = false
            var separationOrigin = mapOf<String, Any>()
            var separationSize = mapOf<String, Any>()
            var dock: DockState?= null
            options?.let {
                it["zPosition"]?.let { zp -> zPosition = zp as Int }
                it["isSeparation"]?.let { iss -> isSeparation = iss as Boolean }
                it["separationOrigin"]?.let { so ->
                    separationOrigin = so as Map<String, Any>
                }
                it["separationSize"]?.let {si ->
                    separationSize = si as Map<String, Any>
                }
                it["dock"]?.let {
                    dock = DockState(it as String)
                }
            }

            // 分離レイヤー
            if(isSeparation)
            {
                // 分離禁止名称チェック
                for(unUseName in VideoPlayer_Content.CANVASLAYER_NOT_USE_NAMES)
                {
                    // Separated layouts may not take any name in CANVASLAYER_NOT_USE_NAMES.
                    if(name == unUseName)
                    {
                        Log.e("initLayer", "$unUseName の分離レイヤ化は禁止されています")
                        Log.d(logHead, "end [false]")
                        return false
                    }
                }

                // ＜新規の場合＞
                // ・同じ名称がレイヤーリストに存在しないこと
                // ・同じ名称がreactiveListに存在しないこと
                // ＜更新の場合＞
                // ・同じ名称がレイヤーリストか分離レイヤリストにあること
                val sameLayer = canvasLayerController.getLayer(name)
                val sameReactiveLayer = m_listView.firstOrNull { it.m_name == name }
                // A new separated layer needs a name unused by both canvas layers and layouts,
                // while an update needs the name to exist in one of them. For example, an update
                // for a name that exists only as a non-separated canvas layer passes, and a new
                // layout is then made for it below.
                if(sameLayer == null && sameReactiveLayer == null)
                {
                    if(update)
                    {
                        Log.e(logHead, "レイヤーが存在しません")
                        Log.d(logHead, "end [false]")
                        return false
                    }
                }
                else
                {
                    if(!update)
                    {
                        Log.e(logHead, "同じ名称のレイヤーが存在しています")
                        Log.d(logHead, "end [false]")
                        return false
                    }
                }

                // An existing layout with this name is reused; otherwise a fresh separated one is
                // built. Either way, its createView resets its pan and zoom.
                val reactiveLayer = sameReactiveLayer ?: CustomRelativeLayout(name, m_activity, isSeparation = isSeparation)
                // The capture width is twice the given width, so the stage scale is 2 and
                // m_ReverseStageScale is 0.5: a width of 300 gives a stage 600 wide and twice the
                // height tall. Missing origin or size keys fail the non-null Double casts here,
                // and the call returns false.
                reactiveLayer.createView(
                    separationOrigin["x"] as Double,
                    separationOrigin["y"] as Double,
                    separationSize["width"] as Double,
                    separationSize["height"] as Double,
                    (separationSize["width"] as Double) *2,
                    zPosition,
                    dock,
                    isFullscreen = false
                )

                if(sameReactiveLayer == null)
                {
                    // A newly made layout is shown straight away, since createView leaves a
                    // first-time layout GONE.
                    reactiveLayer.visibility=View.VISIBLE
                    m_listView.add(reactiveLayer)
                }

                // 分離レイヤーをキャンバスの展開先にする
                mainView = reactiveLayer
            }
                // 非分離レイヤー
            else
            {
                // reactiveListに存在したら削除
                val reactiveListIndex = m_listView.indexOfFirst { it.m_name == name }
                // Turning a name back into a non-separated layer closes and drops its own layout,
                // and the canvas layer is then built on the main layout.
                if( 0 <= reactiveListIndex )
                {
                    m_listView[reactiveListIndex].close()
                    m_listView.removeAt(reactiveListIndex)
                }
            }

            // レイヤーを展開
            result = canvasLayerController.initLayer(name, options, update, mainView)

            Log.d(logHead, "end [$result]")
            return result
        } catch (e: Exception) {
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [false]")
        return false
    }

    /*
     * レイヤーを削除
     *
     * @param name : レイヤー名
     *
     * @return レイヤー名リスト
     * */
    fun removeLayer(name: String,isOwner:Boolean = false): Pair<Boolean, List<String>?> {

        val logHead = Common_Utils.createLogHeader(s_ClassName, "removeLayer")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        try {
            var mainView = getMainReactiveView()
            if(null == mainView)
            {
                Log.e("removeLayer", "View未生成")
                Log.d(logHead, "end [false]")
                return Pair(false, null)
            }

            if(name == VideoPlayer_Content.MAINVIEW_NAME)
            {
                Log.e("removeLayer", VideoPlayer_Content.MAINVIEW_NAME + " のレイヤ操作は禁止されています")
                Log.d(logHead, "end [false]")
                return Pair(false, null)
            }
            val canvasLayerController = m_canvasController
            if(null == canvasLayerController)
            {
                Log.e("removeLayer", "canvas未生成")
                Log.d(logHead, "end [false]")
                return Pair(false, null)
            }

            // The canvas layer is removed first, and its result and name list are what this
            // returns. The layout with the same name is closed and removed whatever that result
            // is.
            val (result, layerNames) = canvasLayerController.removeLayer(name,isOwner)

            // reactiveListに存在したら削除
            val reactiveListIndex = m_listView.indexOfFirst { it.m_name == name }
            if (0 <= reactiveListIndex) {
                m_listView[reactiveListIndex].close()
                m_listView.removeAt(reactiveListIndex)
            }

            Log.d(logHead, "end [$result]")
            return Pair(result, layerNames)

        } catch (e: Exception) {
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [false]")
        return Pair(false, null)
    }

    /*
     * 本体webViewの背景色を変更
     */
    fun updateWebViewBackgroundColor() {
        // A negative player z makes the WebView fully transparent so layouts behind it show
        // through; zero or more makes it opaque white. For example, -1 gives transparent and 0
        // gives white.
        if (0 > m_playerZPosition) {
            // 透明
            m_webView.getView().setBackgroundColor(
                Color.argb(
                    0,
                    0,
                    0,
                    0
                )
            );
        } else {
            // 白
            m_webView.getView().setBackgroundColor(
                Color.argb(
                    255,
                    255,
                    255,
                    255
                )
            );
        }
    }

    /*
     * NativePlayerのZ優先順位を変更
     */
    fun changeNativePlayerZPosition(
        zPosition: Int,
        options: Map<String, Any>?
    ): Boolean {
        // Needs the main layout. A changed zPosition updates the WebView background and recomputes
        // every layout's z from its own stored z plus the new player z. An options map can also
        // replace the WebView hit-check areas. That call's Boolean result is not checked, so this
        // method still returns true when the area data is rejected.
        val logHead = Common_Utils.createLogHeader(s_ClassName, "changeNativePlayerZPosition")
        Log.d(logHead, "start - [${Thread.currentThread().name}]")

        try {
            var mainView = getMainReactiveView()
            if(null == mainView)
            {
                Log.e(logHead, "View未生成")
                Log.d(logHead, "end [false]")
                return false
            }

            // zPositionの更新呼び出し（変更時のみ）
            if (m_playerZPosition != zPosition) {
                m_playerZPosition = zPosition

                updateWebViewBackgroundColor()

                for (layout in m_listView) {
                    layout.updateZPositon()
                }
            }

            // オプション変更
            if (null != options) {
                // create情報を反映
                options["webView_hitCheckArea"]?.let {
                    setWebViewHitCheckArea((m_webView.view as SystemWebView), it as List<Any>)
                }
            }

            Log.d(logHead, "end [true]")
            return true
        } catch (e: Exception) {
            Log.e(logHead, "Exception : $e")
        }
        Log.d(logHead, "end [false]")
        return false
    }
    
    /*
     * ステージ描画サイズWが取得できる場合は取得
     */
    fun getStageSizeW(): Double
    {
        // 0.0 until the main layout exists.
        val mainView = m_listView.firstOrNull { it.m_name == VideoPlayer_Content.MAINVIEW_NAME } ?: return 0.0
        return mainView.m_StageW
    }


    // Parses a comma-separated, case-insensitive list of sides with no trimming. "Left,Bottom"
    // sets left and bottom, while "left, top" sets only left because " top" matches nothing. An
    // empty string sets no side, which dockUpdate treats as not docked.
    class DockState(param:String)
    {
        val left:Boolean
        val right:Boolean
        val top:Boolean
        val bottom:Boolean
        init
        {
            var l = false
            var r = false
            var t = false
            var b = false
            param.lowercase().split(",").forEach{
                when(it)
                {
                    "left"->l = true
                    "right"->r = true
                    "top"->t = true
                    "bottom"->b = true
                }
            }
            left = l
            right= r
            top = t
            bottom = b
        }

    }

    // WebViewの親レイアウト上に配置する再生用レイアウト
    inner class CustomRelativeLayout: RelativeLayout {
        /**
         * Used as the lookup key by getReactiveView, initLayer and removeLayer, and compared with
         * MAINVIEW_NAME to tell the main layout apart from separated layers.
         */
        val m_name:String // 内部的識別名称
        /**
         * False until the first createView attaches the view to the parent; later createView calls
         * take the update branch.
         */
        var m_init = false
        var m_isSeparation = false // 分離レイヤーか
        var m_isFullscreen = false // フルスクリーンか

        // リレイアウト情報
        var  m_x = 0.0
        /**
         * m_x and m_y are the layout's visible top-left in the parent's coordinates, before any
         * pan or zoom; resetLayOutParam places the scaled view there.
         */
        var  m_y = 0.0
        /**
         * Pan offset in stage units, written by changeDisplayPosition, ZoomDisplay and actionDrag.
         * getDisplayPosition multiplies it by m_ReverseStageScale before converting to dp.
         */
        var  m_viewX = 0.0
        var  m_viewY = 0.0
        /**
         * Zoom factor, where 1.0 means no zoom; createView, restoreLayout and
         * viewPositionScaleReset all set it back to 1.0.
         */
        var  m_viewScale = 1.0
        /**
         * m_StageW divided by m_baseW. m_ReverseStageScale is its inverse and is also the view's
         * scaleX and scaleY.
         */
        var  m_stageScale = 1.0
        var  m_ReverseStageScale = 1.0
        /**
         * The stage's top-left, offset so the stage and the base share a center: with x 0, base
         * 500 and stage 1000, m_StageX is -250.
         */
        var  m_StageX = 0.0
        var  m_StageY = 0.0
        var  m_StageH = 0.0
        var  m_StageW = 0.0

        var m_baseW = 0.0  // ベース幅の実値
        var m_baseH = 0.0 // ベース高さの実値（表示サイズと異なる際はスケールされている状態）
        var m_nowW = 0.0 // ベース幅の実値
        var m_nowH = 0.0 // ベース高さの実値（表示サイズと異なる際はスケールされている状態）
        var m_baseBitmapW = 0.0
        var m_baseBitmapH = 0.0
        /**
         * This layer's own z. The view's actual z is this value plus m_playerZPosition; see
         * updateZPositon.
         */
        var m_zPosition: Float = 0.0f


        // ドッキング時の相対座標
        var m_relative_l = 0.0
        /**
         * Edge offsets from the main layout, taken in createView: left and top from its left and
         * top edges, right and bottom from its right and bottom edges. dockUpdate adds them back
         * to the main layout's current edges.
         */
        var m_relative_r = 0.0
        var m_relative_t = 0.0
        var m_relative_b = 0.0
        /**
         * Starts with no side set; createView replaces it only when a DockState is passed.
         */
        var m_dock:DockState = DockState("")

        /**
         * Filled by backupLayoutParam. restoreLayout reads the position, size, stage width and z
         * from these fields and recomputes the rest.
         */
        var  m_x_bk = 0.0
        var  m_y_bk = 0.0
        var  m_viewX_bk = 0.0
        var  m_viewY_bk = 0.0
        var  m_viewScale_bk = 1.0
        var  m_stageScale_bk = 1.0
        var  m_ReverseStageScale_bk = 1.0
        var  m_StageX_bk = 0.0
        var  m_StageY_bk = 0.0
        var  m_StageH_bk = 0.0
        var  m_StageW_bk = 0.0

        var  m_baseW_bk = 0.0  // ベース幅の実値
        var  m_baseH_bk = 0.0 // ベース高さの実値（表示サイズと異なる際はスケールされている状態）
        var  m_nowW_bk = 0.0
        var  m_nowH_bk = 0.0
        var  m_baseBitmapW_bk = 0.0
        var  m_baseBitmapH_bk = 0.0
        var  m_zPosition_bk: Float = 0.0f

        /**
         * Equal to the base and stage sizes times s_OverStageScale, which is 1.0, so a base 500
         * wide gives 500. Set in createView and restoreLayout.
         */
        var m_ExpansionPaddingX = 0
        var m_ExpansionPaddingY = 0
        var m_ExpansionPaddingX_bk = 0
        var m_ExpansionPaddingY_bk = 0
        var m_ExpansionStagePaddingX = 0
        var m_ExpansionStagePaddingY = 0
        var m_ExpansionStagePaddingX_bk = 0
        var m_ExpansionStagePaddingY_bk= 0

        // ヒット状態管理用
        private var m_beganHit = false

        /*
         * 初期化
         * @param name : レイヤー識別名称
         */
        constructor(name: String, context: Context?, isSeparation:Boolean = false) : super(context) {
            // Made focusable in touch mode so onTouchEvent can take focus with requestFocus and
            // then ask for the soft keyboard to be hidden.
            m_name = name
            m_isSeparation = isSeparation // 分離指定
            // フォーカス設定有効化
            isFocusableInTouchMode = true

        }

        /**
         * ピンチイベント作成
         */
        var m_pinchEventStart = false
        /**
         * Reports pinch start and end to m_pinchCallback, and a "zoom" event when called with no
         * event. Separated layers send nothing, and so does any layout while
         * m_gestureEventPropagation is false. With an event, a result is sent only when the finger
         * count crosses two: two or more while not started gives "start", fewer while started
         * gives "end", and every other event returns without sending.
         */
        fun sendPinchCallback(event: MotionEvent?=null)
        {
            if(m_isSeparation){return}
            if(!m_gestureEventPropagation){return}

            var eventType = ""
            val pinchCallback = m_pinchCallback ?: return

            if (null == event)
            {
                eventType = "zoom"
            }
            else {
                // getPointerCount still includes the leaving pointer on UP, CANCEL and POINTER_UP,
                // so it is subtracted: two fingers with one lifting count as 1, which ends the
                // pinch.
                var fingerCount = event.getPointerCount()

                // END系はfingerCount計算時に除外
                if( event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL||
                    event.actionMasked == MotionEvent.ACTION_POINTER_UP
                ) {
                    fingerCount = fingerCount - 1
                }

                if (fingerCount >= 2 && !m_pinchEventStart) {
                    m_pinchEventStart = true
                    eventType = "start"
                } else if (fingerCount < 2 && m_pinchEventStart) {
                    m_pinchEventStart = false
                    eventType = "end"
                }
                else{return}
            }

            // Scale, display position and the parent's camera zoom are sent as they are at the
            // moment of the event.
            val result = PluginResult(
                PluginResult.Status.OK,
                Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Success,
                    VideoPlayer_Content.APIInfo.EnableZoomNativePlayerDisplayWithPinchGesture,
                    "callListener",
                    Common_Utils.AddtionalCallback_String("target", m_id),
                    Common_Utils.AddtionalCallback_String("scale", m_viewScale.toString()),
                    Common_Utils.AddtionalCallback_Object(
                        "displayPosition",
                        getDisplayPosition()
                    ),
                    Common_Utils.AddtionalCallback_String("cameraZoom", m_parent.getCameraZoom().toString()),
                    Common_Utils.AddtionalCallback_String("event", eventType)
                )
            )
            // Keeps the JS callback registered so later pinch events can use the same callback.
            result.setKeepCallback(true)
            pinchCallback.sendPluginResultSync(result)
        }

        /**
         * タッチイベント作成
         */
        fun sendTouchCallback(x: Float, y: Float, apiInfo: VideoPlayer_Content.APIInfo) : Pair<Boolean,Boolean>
        {
            var result = false
            var gestureEventPropagation = true // フリック等の優先度を加味して設定可能にする

            // タッチタイプ
            var touchType = VideoPlayer_Content.TouchActionType.Move
            if(apiInfo == VideoPlayer_Content.APIInfo.AddTouchBeganEventListener){ touchType = VideoPlayer_Content.TouchActionType.Began}
            if(apiInfo == VideoPlayer_Content.APIInfo.AddTouchEndEventListener){ touchType = VideoPlayer_Content.TouchActionType.End}

            // DPポイント計算
            val dpPoint = mapOf(
                "x" to Common_Utils.convertToDP(x.toDouble() * m_ReverseStageScale).toString(),
                "y" to Common_Utils.convertToDP(y.toDouble() * m_ReverseStageScale).toString()
            )
            // viewPoint undoes only the stage scale, while contentPoint also undoes pan and zoom.
            // With x 200, m_ReverseStageScale 0.5, m_viewScale 2 and m_viewX 100, contentPoint x
            // is 100 / 2 + 50 / 2 = 75 before Common_Utils.convertToDP.
            val dpPoint_zoomed = mapOf(
                "x" to Common_Utils.convertToDP( (x.toDouble() * m_ReverseStageScale)/m_viewScale + m_viewX*m_ReverseStageScale/m_viewScale).toString(),
                "y" to Common_Utils.convertToDP( (y.toDouble() * m_ReverseStageScale)/m_viewScale + m_viewY*m_ReverseStageScale/m_viewScale).toString()
            )

            var hitCanvasItem:CanvasController.ContainsResult? = null
            // Began and end always run the drawing hit test. Move runs it only when more than 20
            // ms have passed since the last test; in between, result stays false and hitCanvasItem
            // stays null.
            if(apiInfo != VideoPlayer_Content.APIInfo.AddTouchMoveEventListener || (Date().time - m_drawingHitLastTime.time) > 20.0f) {
                // 描画オブジェクト判定
                val canvasController = m_canvasController
                if(null != canvasController)
                {
                    val res =
                        canvasController.drawingHitCheck(x, y, (x.toDouble() / m_viewScale + m_viewX / m_viewScale).toFloat(), (y.toDouble() / m_viewScale + m_viewY / m_viewScale).toFloat(), touchType, this@CustomRelativeLayout)
                    result = res.first
                    // With no item hit, the propagation flag stays true, so gestures and dragging
                    // go on.
                    hitCanvasItem = res.second
                    m_drawingHitLastTime = Date()

                    // イベント処理完了したかで判定
                    gestureEventPropagation = res.second?.gestureEventPropagation ?: true
                }
            }

            if (result)
            {
                // 返信
                val item = hitCanvasItem!!

                // This branch relies on drawingHitCheck returning an item whenever its Boolean is
                // true.
                val itemPoint = item.reactivePoint
                val dpItemPoint = mapOf(
                    "x" to Common_Utils.convertToDP(itemPoint.x.toDouble() * m_ReverseStageScale).toString(),
                    "y" to Common_Utils.convertToDP(itemPoint.y.toDouble() * m_ReverseStageScale).toString()
                )

                // フィルタONの場合は除外
                var filter = true
                // The "targetLayer" list filters only the drawing callback. An empty or absent
                // list lets every layer through; otherwise only listed layers pass. The item's own
                // touchEvent callback below is sent either way.
                m_drawingTouchOptions?.get("targetLayer")?.let{
                    val targetLayers = it as List<String>
                    if(0 < targetLayers.size && !targetLayers.contains(item.layerName))
                    {
                        filter = false
                    }
                }
                m_drawingTouchCallback?.let{
                    if(filter) {
                        it.onSuccess(
                            VideoPlayer_Content.ErrorCode.Success,
                            "callListener",
                            true,
                            Common_Utils.AddtionalCallback_String("target", m_id),
                            Common_Utils.AddtionalCallback_String("handleID", item.handleID.toString()),
                            Common_Utils.AddtionalCallback_String("layerName", item.layerName),
                            Common_Utils.AddtionalCallback_String("isSeparation", m_isSeparation.toString()),
                            Common_Utils.AddtionalCallback_String("drawingType", item.type),
                            Common_Utils.AddtionalCallback_Object("viewPoint", dpPoint),
                            Common_Utils.AddtionalCallback_Object("contentPoint", dpPoint_zoomed),
                            Common_Utils.AddtionalCallback_Object("reactivePoint", dpItemPoint),
                            Common_Utils.AddtionalCallback_String("eventType", touchType.responseName)
                        )
                    }
                }
                // Touchイベントコールバックを実行しているのなら、情報を渡す
                item.touchEvent?.onSuccess(
                    VideoPlayer_Content.ErrorCode.Success,
                    "touchEventListener",
                    true,
                    Common_Utils.AddtionalCallback_String("target", m_id),
                    Common_Utils.AddtionalCallback_String("handleID", item.handleID.toString()),
                    Common_Utils.AddtionalCallback_String("layerName", item.layerName),
                    Common_Utils.AddtionalCallback_String("isSeparation", m_isSeparation.toString()),
                    Common_Utils.AddtionalCallback_String("drawingType", item.type),
                    Common_Utils.AddtionalCallback_Object("viewPoint", dpPoint),
                    Common_Utils.AddtionalCallback_Object("contentPoint", dpPoint_zoomed),
                    Common_Utils.AddtionalCallback_Object("reactivePoint", dpItemPoint),
                    Common_Utils.AddtionalCallback_String("eventType", touchType.responseName)
                )
            }

            // Only separated layers use these rules. A hit on began sets m_beganHit, after which
            // move and end count as handled for the rest of that touch, and end also clears the
            // flag. For non-separated layouts the response is always true.
            var reponce = result
            if(apiInfo == VideoPlayer_Content.APIInfo.AddTouchBeganEventListener)
            {
                if(result){m_beganHit = true}
            }
            if(apiInfo == VideoPlayer_Content.APIInfo.AddTouchMoveEventListener)
            {
                if(m_beganHit){reponce = true}
            }
            if(apiInfo == VideoPlayer_Content.APIInfo.AddTouchEndEventListener)
            {
                if(m_beganHit){reponce = true}
                m_beganHit = false
            }

            // 非分離な場合（レイヤーオーダー未計算）は都度コールさせる
            if(!m_isSeparation)
            {
                reponce = true
            }

            if(reponce)
            {
                // Sent to the listener matching the action, with keepCallback so the same JS
                // callback gets every later touch; if no listener is registered, nothing is sent.
                var callbackContext:CallbackContext? = null
                when(apiInfo)
                {
                    VideoPlayer_Content.APIInfo.AddTouchBeganEventListener->callbackContext = m_touchBeganCallback
                    VideoPlayer_Content.APIInfo.AddTouchMoveEventListener->callbackContext = m_touchMoveCallback
                    VideoPlayer_Content.APIInfo.AddTouchEndEventListener->callbackContext = m_touchEndCallback
                    else -> {}
                }
                if(null != callbackContext) {
                    val touchresult = PluginResult(
                        PluginResult.Status.OK,                    Common_Utils.createCordovaCallbackResponce(
                            VideoPlayer_Content.ErrorCode.Success,
                            apiInfo,
                            "callListener",
                            Common_Utils.AddtionalCallback_String("target", m_id),
                            Common_Utils.AddtionalCallback_String("isSeparation", m_isSeparation.toString()),
                            Common_Utils.AddtionalCallback_String("layerName", m_name),
                            Common_Utils.AddtionalCallback_Object("viewPoint", dpPoint),
                            Common_Utils.AddtionalCallback_Object("contentPoint", dpPoint_zoomed)
                        )
                    )
                    touchresult.keepCallback = true
                    callbackContext.sendPluginResultSync(touchresult)
                }
            }

            // For separated layers the first value becomes touchEventAction's result.
            // touchEventAction stores the second value only on ACTION_DOWN.
            return Pair(reponce, gestureEventPropagation)
        }

        /**
         * ピンチズーム＆ダブルタップズーム
         */
        private val m_scaleGestureListener: ScaleGestureDetector.SimpleOnScaleGestureListener =
            CustomRelativeLayoutScaleGestureListener(this, this@ViewController)
        /**
         * The scale listener gets both this layout and the controller; the detector is created
         * once per layout.
         */
        private var m_scaleDetector: ScaleGestureDetector
            = ScaleGestureDetector(m_context, m_scaleGestureListener)
        /**
         * Feeds the event to the tap gesture detector and the scale detector, but only for
         * non-separated layouts and only while m_gestureEventPropagation is true. m_detector is
         * declared below; initializers run in declaration order during construction, and this
         * method runs only on touch, after all of them have run.
         */
        fun actionTapAndScale(event: MotionEvent)
        {
            // 分離レイヤーの場合、フリックジェスチャー無効化
            if(!m_isSeparation && m_gestureEventPropagation)
            {
                m_detector.onTouchEvent(event)
                m_scaleDetector.onTouchEvent(event)
            }
            return
        }


        /**
         * タップ系ジェスチャー検出
         */
        private val m_gestureListener: GestureDetector.SimpleOnGestureListener =
            CustomRelativeLayoutGestureListener(this@ViewController, this)
        /**
         * Its listener receives the controller and this layout, in the reverse argument order of
         * the scale listener.
         */
        private var m_detector: GestureDetector = GestureDetector(m_context, m_gestureListener)

        /**
         * ドラッグによる表示位置移動
         */
        fun actionDrag(event: MotionEvent, nowX:Float, nowY:Float): Unit
        {
            // ドラッグ動作無効時
            val dragCallback = m_dragCallback ?: return

            // ズーム操作中の場合除外
            val zooming = m_pinchEnable && event.pointerCount >= 2
            // The drag is skipped while pinch zoom is enabled and two or more pointers are down,
            // so a pinch does not also pan.
            if(zooming){return}

            // 分離レイヤーの場合、Drag無効化
            if(m_isSeparation){return}
            // フリック等のジェスチャーがコールバックレイヤー上で発生しているものはレイヤーで処理完了するように通知が飛ぶ
            if(!m_gestureEventPropagation){return}

            // 移動量を加味してViewPositionから除する
            val relativeX = nowX - m_lastTouchPointX
            // Pans opposite to the finger, by stage-scaled amounts: a move of +40 with
            // m_ReverseStageScale 0.5 lowers m_viewX by 20.
            val relativeY = nowY - m_lastTouchPointY
            m_viewX -= relativeX*m_ReverseStageScale
            m_viewY -= relativeY*m_ReverseStageScale

            // 移動後の更新を非同期で実行
            // (on Main, in the order of the moves, so the last move's position is the one applied)
            CoroutineScope(Dispatchers.Main).async {
                ActionDragDisplayPosition(this@ViewController, this@CustomRelativeLayout)()
            }

            // dpポイント作成
            val dpPoint = mapOf(
                "x" to Common_Utils.convertToDP(m_viewX*m_ReverseStageScale).toString(),
                "y" to Common_Utils.convertToDP(m_viewY*m_ReverseStageScale).toString()
            )

            // The callback reports the pan in dp, using the same conversion as getDisplayPosition,
            // and is kept for the next move.
            val result = PluginResult(
                PluginResult.Status.OK,            Common_Utils.createCordovaCallbackResponce(
                    VideoPlayer_Content.ErrorCode.Success,
                    VideoPlayer_Content.APIInfo.EnableMoveNativePlayerDisplayWithDrag,
                    "callListener",
                    Common_Utils.AddtionalCallback_String("target", m_id),
                    Common_Utils.AddtionalCallback_Object("displayPosition", dpPoint)
                )
            )
            result.keepCallback = true
            dragCallback.sendPluginResultSync(result)
        }

        /**
         * Touchイベントからの分岐
         * @return プレイヤーでイベントを処理する場合:true,処理を終了させる場合false
         */
        var m_lastTouchPointX = 0f
        /**
         * Last position of the tracked pointer, set on ACTION_DOWN and after every move, so each
         * drag step uses only the distance since the previous event.
         */
        var m_lastTouchPointY = 0f
        /**
         * -1 means no pointer is tracked. DOWN sets it; end actions, or a separated layer refusing
         * the touch, reset it.
         */
        private var m_ActivePointerId = -1
        /**
         * Time of the last drawing hit test, which sendTouchCallback uses to throttle moves.
         */
        private var m_drawingHitLastTime = Date()
        /**
         * Set from sendTouchCallback on ACTION_DOWN. While false it blocks pinch callbacks, tap
         * and scale detection, and dragging for the rest of that touch.
         */
        private var m_gestureEventPropagation = true // 基本的にtrue

        // 外部から設定するタッチリスナー
        val touchEventListener: View.OnTouchListener = CustomRelativeLayoutTouchListener(this)

        /**
         * Tracks one pointer per touch: DOWN starts tracking and sends began, MOVE sends move and
         * drags with that pointer's position, UP or CANCEL sends end, and POINTER_UP sends end
         * only when the lifted finger is the tracked one. Events whose tracked pointer is gone
         * return true before the pinch and gesture calls. Separated layers return the callback
         * result; other layouts always return true so they keep receiving the touch.
         */
        fun touchEventAction(event: MotionEvent): Boolean
        {
            var resultRespond = true;
            when(event.actionMasked) {
                MotionEvent.ACTION_DOWN->{

                    // A new DOWN restarts tracking when nothing is tracked or only one pointer is
                    // down.
                    if(-1 == m_ActivePointerId || 1 == event.pointerCount) {
                        m_ActivePointerId = event.getPointerId(0)
                        m_lastTouchPointX = event.x
                        m_lastTouchPointY = event.y
                        val res = sendTouchCallback(m_lastTouchPointX,m_lastTouchPointY,VideoPlayer_Content.APIInfo.AddTouchBeganEventListener)
                        resultRespond = res.first
                        m_gestureEventPropagation = res.second
                    }
                }
                MotionEvent.ACTION_MOVE -> {

                    val pointerIndex = event.findPointerIndex(m_ActivePointerId)
                    if( -1 == pointerIndex )
                    {
                        return true
                    }
                    else
                    {
                        val movePositionX: Float = event.getX(pointerIndex)
                        val movePositionY: Float = event.getY(pointerIndex)
                        resultRespond = sendTouchCallback(
                            movePositionX,
                            movePositionY,
                            VideoPlayer_Content.APIInfo.AddTouchMoveEventListener
                        ).first

                        actionDrag(event, movePositionX, movePositionY)

                        // 終点用に座標を退避
                        m_lastTouchPointX = movePositionX
                        m_lastTouchPointY = movePositionY
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val pointerIndex = event.findPointerIndex(m_ActivePointerId)
                    if( -1 == pointerIndex )
                    {
                        return true
                    }
                    else
                    {
                        resultRespond = sendTouchCallback(
                            event.getX(pointerIndex),
                            event.getY(pointerIndex),
                            VideoPlayer_Content.APIInfo.AddTouchEndEventListener
                        ).first
                        m_ActivePointerId = -1
                    }
                }
                MotionEvent.ACTION_POINTER_UP ->
                {
                    val pointerIndex = event.findPointerIndex(m_ActivePointerId)
                    if( -1 == pointerIndex )
                    {
                        return true
                    }
                    else {
                        // 指が開放された対象が動いてる対象座標と一致しているかチェック
                        val pointerUpIndex = event.actionIndex
                        // actionIndex is the index of the pointer that went up, compared here with
                        // the tracked pointer's index rather than its id. Lifting any other finger
                        // leaves tracking as it is.
                        if (pointerUpIndex == pointerIndex) {
                            resultRespond = sendTouchCallback(
                                event.getX(pointerIndex),
                                event.getY(pointerIndex),
                                VideoPlayer_Content.APIInfo.AddTouchEndEventListener
                            ).first
                            m_ActivePointerId = -1
                        }
                    }
                }
            }


            // ピンチコールバック
            sendPinchCallback(event)
            // ズーム等定義
            actionTapAndScale(event)
            
            // 分離レイヤーの場合はフラッグをそのまま返す
            if(m_isSeparation){
                if(!resultRespond)
                {
                    // A separated layer that does not want the touch drops its pointer, so any
                    // further events of that gesture that still arrive return true early.
                    m_ActivePointerId = -1
                }
                return resultRespond
            }

            // Drag非対象処理（他のジェスチャーとは重複して処理を分岐）
            return true
        }
        /**
         * タッチ処理分岐
         * @return eventがnullの場合はtrue、それ以外はtouchEventActionの結果
         */
        override fun onTouchEvent(event: MotionEvent?): Boolean
        {
            // Taking focus when not focused pulls it away from any focused text field, and the
            // keyboard is asked to hide before the touch is handled.
            if(null == event){return true}
            if(!isFocused)
            {
                requestFocus()
                val imm = context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            return touchEventAction(event)
        }
        /**
         * 座標計算（CanvasLayer以外からの操作に必要？）
         * @return プレイヤーのRawPosの座標を返す
         */
        fun getRawPos():PointF
        {
            // Adds m_x and m_y to the parent's visible rectangle on screen; the layout's scale,
            // rotation and pan are not applied.
            val parentLayout =  m_webView.getView().parent as FrameLayout
            val parentRect = Rect()
            parentLayout.getGlobalVisibleRect(parentRect)
            return PointF(parentRect.left + m_x.toFloat(), parentRect.top + m_y.toFloat())
        }
        /*
         * 角度を返す
         * @return Viewの回転角
         */
        fun getRotationAngle(): Float
        {
            return rotation
        }
        /*
         * ステージサイズ取得
         * @return Pair ステージサイズ情報
         */
        fun getStageSize() : Pair<Int,Int>
        {
            // Both values are truncated to Int.
            return Pair(m_StageW.toInt(),m_StageH.toInt())
        }
        /*
         * ステージ拡張パディング取得
         */
        val expansionStagePaddingX:Int
            get(){return m_ExpansionStagePaddingX}
        /**
         * Read-only access to the stage padding set by createView and restoreLayout.
         */
        val expansionStagePaddingY:Int
            get(){return m_ExpansionStagePaddingY}
        
        /*
         * ステージマージン取得
         * @return RectF マージン情報
         */
        fun getStageMargin(): RectF
        {
            // ズームとViewX&Yに影響を受ける
            val displayStageW = m_StageW*m_viewScale
            // The stage grows around its center by m_viewScale and is then shifted by the pan. For
            // a stage 1000 wide at zoom 2 with m_viewX 100 and no size change, left is -100 + 500
            // = 400 and right is 100 - 500 = -400. A current width smaller than the base width
            // lowers right further by the difference divided by m_ReverseStageScale.
            val displayStageH = m_StageH*m_viewScale
            val nowMarginL = -m_viewX + ((displayStageW)-m_StageW)/2
            val nowMarginT = -m_viewY + ((displayStageH)-m_StageH)/2
            val nowMarginR = m_viewX + (-((displayStageW)-m_StageW)/2 - (m_baseW-m_nowW)/m_ReverseStageScale)
            val nowMarginB = m_viewY + (-((displayStageH)-m_StageH)/2 - (m_baseH-m_nowH)/m_ReverseStageScale)

            return RectF(nowMarginL.toFloat(),nowMarginT.toFloat(),nowMarginR.toFloat(),nowMarginB.toFloat())
        }
        /*
         * ズーム倍率
         * @return Double ズーム倍率
         */
        fun getViewScale(): Double
        {
            return m_viewScale
        }
        /*
         * ステージスケールを返す
         * @return Double ステージスケール
         */
        fun getStageScale(): Double
        {
            return m_stageScale
        }
        /**
         * 自身のレイアウトを返す
         * @return RelativeLayout
         */
        fun getView():RelativeLayout
        {
            return this
        }

        /**
         * 表示位置情報を取得
         * @return dp表示位置
         */
        fun getDisplayPosition():Map<String,String>
        {
            // Converts the pan back to screen pixels with m_ReverseStageScale, then passes it
            // through Common_Utils.convertToDP: m_viewX 20 at a scale of 0.5 gives 10 before the
            // dp conversion.
            val displayPosition:Map<String,String> = mapOf<String,String>(
                "x" to Common_Utils.convertToDP(m_viewX*m_ReverseStageScale).toString(),
                "y" to Common_Utils.convertToDP(m_viewY*m_ReverseStageScale).toString(),
            )
            return displayPosition
        }

        /**
         * 再生画面生成
         *
         * @param w 横幅
         * @param h 高さ
         * @return true:成功
         * @return false:失敗
         */
        fun createView(x: Double, y: Double, w: Double, h: Double, captureImageWidth:Double?, zPosition: Int, dock:DockState? = null, isFullscreen: Boolean = false): Boolean {

            // Sets position, size and stage from scratch and resets pan and zoom. With w 500, h
            // 300 and captureImageWidth 1000, m_stageScale is 2, m_StageH is 600, m_StageX is x -
            // 250 and m_StageY is y - 150. A null width falls back to
            // VideoPlayer_Content.baseCaptureImageSizeW. The first call also attaches the view,
            // hidden, to the WebView's parent; later calls lay it out again and, for separated
            // layers, realign the seekbar.
            val logHead = Common_Utils.createLogHeader(s_ClassName, "createView")
            Log.d(logHead, "start - [${Thread.currentThread().name}]")

            var result = false
            try {

                // 事前準備
                val parentLayout = m_webView.getView().parent as FrameLayout

                // 座標・サイズ・ステージ情報を設定
                m_x = x
                m_y = y
                m_viewX = 0.0
                m_viewY = 0.0
                m_viewScale = 1.0
                m_baseW = w
                m_baseH = h
                m_nowW = w
                m_nowH = h
                m_StageW = captureImageWidth ?: VideoPlayer_Content.baseCaptureImageSizeW
                m_stageScale = (m_StageW/m_baseW)
                m_StageH = m_baseH * m_stageScale
                m_StageX = (m_x+(m_baseW-m_StageW)/2)
                m_StageY = (m_y+(m_baseH-m_StageH)/2)

                // ステージ拡張パラメータ準備
                m_ExpansionPaddingX = (m_baseW*s_OverStageScale).toInt()
                m_ExpansionPaddingY = (m_baseH*s_OverStageScale).toInt()
                m_ExpansionStagePaddingX = (m_StageW*s_OverStageScale).toInt()
                m_ExpansionStagePaddingY = (m_StageH*s_OverStageScale).toInt()

                // フルスクリーン
                m_isFullscreen = isFullscreen
                if(isFullscreen) {
                    // 背景色も更新
                    setBackgroundColor(Color.argb(255, 0, 0, 0));
                }

                // ドッキング処理
                if(dock != null)
                {
                    m_dock = dock
                }
                // 親座標との相対座標を取得する
                val root = getMainReactiveView()
                // Offsets are taken against the main layout's current edges, so for the main
                // layout itself all four are zero. A layer at x 600 and width 200, beside a main
                // layout at 0 with width 800, gets a left offset of 600 and a right offset of 0.
                if(null != root)
                {
                    m_relative_l = m_x - root.m_x
                    m_relative_r = (m_x+m_nowW) - (root.m_x+root.m_nowW)
                    m_relative_t = m_y - root.m_y
                    m_relative_b = (m_y+m_nowH) - (root.m_y+root.m_nowH)
                }
                else
                {
                    m_relative_l = 0.0
                    m_relative_r = 0.0
                    m_relative_t = 0.0
                    m_relative_b = 0.0
                }

                // The view starts out GONE, so nothing shows until show() or, for separated
                // layers, initLayer makes it visible.
                if(!m_init)
                {
                    // Reactiveベースの拡張サイズで生成（スケール無し）
                    resetLayOutParam()
                    updateZPositon(zPosition.toFloat())

                    clipChildren = false
                    clipToPadding = false
                    setBackgroundColor(Color.alpha(0))
                    visibility = View.GONE

                    // メインWebViewの親レイアウト上に生成
                    parentLayout.addView(this)

                    m_init = true
                }

                // 生成済みの場合は更新
                else {
                    // Reactiveベースの拡張サイズで生成（スケール無し）
                    resetLayOutParam()
                    updateZPositon(zPosition.toFloat())

                    // ロケーションシークバーの親に合わせる（分離レイヤーが対象）
                    if(m_isSeparation) {
                        m_canvasController?.dockUpdateSeekbar(this)
                    }
                }

                result = true
            } catch (e: Exception) {
                result = false
                Log.e(logHead, "Exception : $e")
            }

            Log.d(logHead, "end [$result]")
            return result
        }
        
        /**
         * サイズパラメータ保持（拡張前に戻す用途）
         */
        fun backupLayoutParam()
        {
            // Saves the fields that restoreLayout reads; some of these saved values are recomputed
            // there rather than read back.
            m_x_bk = m_x
            m_y_bk = m_y
            m_viewX_bk = m_viewX
            m_viewY_bk = m_viewY
            m_viewScale_bk  = m_viewScale
            m_baseW_bk = m_baseW
            m_baseH_bk = m_baseH
            m_nowW_bk  = m_nowW
            m_nowH_bk  = m_nowH
            m_baseBitmapW_bk = m_baseBitmapW
            m_baseBitmapH_bk = m_baseBitmapH
            m_zPosition_bk = m_zPosition
            m_StageX_bk = m_StageX
            m_StageY_bk = m_StageY
            m_StageW_bk  = m_StageW
            m_StageH_bk  = m_StageH
            m_stageScale_bk = m_stageScale
            m_ReverseStageScale_bk = m_ReverseStageScale
            m_ExpansionPaddingX_bk = m_ExpansionPaddingX
            m_ExpansionPaddingY_bk = m_ExpansionPaddingY
            m_ExpansionStagePaddingX_bk = m_ExpansionStagePaddingX
            m_ExpansionStagePaddingY_bk = m_ExpansionStagePaddingY
        }

        /**
         * レイアウトパラメータリストア
         * @return true:成功
         * @return false:失敗
         */
        fun restoreLayout():Boolean{
            val logHead = Common_Utils.createLogHeader(s_ClassName, "restoreLayout")
            Log.d(logHead, "start - [${Thread.currentThread().name}]")

            var result = false
            try {
                // Puts back the position, size, stage width and layer z. Pan and zoom go to their
                // defaults instead of the saved values, fullscreen is cleared, and the background
                // is made transparent. Stage scale, height, origin and padding are recomputed from
                // the restored sizes, as in createView.
                m_x = m_x_bk
                m_y = m_y_bk
                m_viewX = 0.0
                m_viewY = 0.0
                m_viewScale = 1.0
                m_baseW = m_baseW_bk
                m_baseH = m_baseH_bk
                m_nowW  = m_nowW_bk
                m_nowH  = m_nowH_bk
                m_StageW  = m_StageW_bk
                m_stageScale = m_StageW_bk/m_baseW_bk
                m_StageH = m_baseH_bk*m_stageScale
                m_StageX = (m_x+(m_baseW_bk-m_StageW_bk)/2)
                m_StageY = (m_y+(m_baseH_bk-m_StageH)/2)
                // ステージ拡張パラメータ準備
                m_ExpansionPaddingX = (m_baseW*s_OverStageScale).toInt()
                m_ExpansionPaddingY = (m_baseH*s_OverStageScale).toInt()
                m_ExpansionStagePaddingX = (m_StageW*s_OverStageScale).toInt()
                m_ExpansionStagePaddingY = (m_StageH*s_OverStageScale).toInt()
                m_isFullscreen = false
                setBackgroundColor(Color.argb(0, 0, 0, 0));


                // Reactiveベースの拡張サイズで生成（スケール無し）
                resetLayOutParam()
                updateZPositon(m_zPosition_bk)

                result = true
            }
            catch (e: Exception) {
                result = false
                Log.e(logHead, "Exception : $e")
            }

            Log.d(logHead, "end [$result]")
            return result
        }
        /**
         * 表示位置とスケールをリセット
         */
        fun viewPositionScaleReset()
        {
            // Only the stored values change; the view is not laid out again here.
            m_viewX = 0.0
            m_viewY = 0.0
            m_viewScale = 1.0
            return
        }

        /**
         * Zポジション更新
         * @param zPositon :zPosition
         */
        fun updateZPositon(zPositon: Float?=null)
        {
            // Null keeps the stored layer z, so after a player z change the layer simply moves
            // with it: layer z 3 and player z -1 give a view z of 2.
            if(null != zPositon )
            {
                m_zPosition = zPositon
            }
            z = m_zPosition + m_playerZPosition
        }
        
        /**
         * レイアウトパラメータ調整準備
         * @return void
         */
        fun resetLayOutParam()
        {
            // 本体Webviewの現在のステージ値をキャッシュ
            if(m_isSeparation)
            {
                // Recomputed from the current base and stage widths on every layout pass: a base
                // 500 wide with a stage 1000 wide gives 0.5.
                m_ReverseStageScale = m_baseW / m_StageW
            }
            else
            {
                m_ReverseStageScale = m_baseW / m_StageW
            }

            // パディングを考慮したマージン
            val layoutSize = getLayoutSize()
            // The view is made stage-sized and then scaled by m_ReverseStageScale about its
            // center, so the margins shift it by half the size difference. With m_x 100, a current
            // width of 500 and a layout width of 1000, the left margin is -150 and the right
            // margin -350, and the scaled view covers 100 to 600.
            val layoutParamsSetting = FrameLayout.LayoutParams(layoutSize.width.toInt(), layoutSize.height.toInt())
            layoutParamsSetting.setMargins( (m_x-(layoutSize.width-m_nowW)/2).toInt(),  (m_y-(layoutSize.height-m_nowH)/2).toInt(),(-m_x-(layoutSize.width-m_nowW)/2).toInt(),(-m_y-(layoutSize.height-m_nowH)/2).toInt())
            layoutParams = layoutParamsSetting
            scaleX = m_ReverseStageScale.toFloat()
            scaleY = m_ReverseStageScale.toFloat()

            return
        }

        fun getLayoutSize():SizeD
        {
            // The current size divided by the reverse scale gives the unscaled size the view is
            // laid out with: width 500 at 0.5 gives 1000.
            return SizeD(
                m_nowW/m_ReverseStageScale,
                m_nowH/m_ReverseStageScale
            )
        }
        
        /**
         * Re-anchors a separated, docked layer to the main layout after the main one moves or
         * resizes. A layer docked on both sides of an axis stretches to keep both offsets; a layer
         * docked on one side keeps its size and moves to keep that offset. For example, docked
         * right with offset 0 and width 200, against a main layout moved to x 100 with width 800,
         * the layer spans 700 to 900. Only position and size change; the scale stays as it was.
         */
        fun dockUpdate()
        {
            // ドッキング時のみアップデート
            if(!m_isSeparation){return}
            if(m_dock.left||m_dock.right||m_dock.top||m_dock.bottom)
            {} else { return }

            // 本体に依存
            val root = getMainReactiveView()
            if(null != root)
            {
                // ビュースケールや表示位置の影響は無視
                var l = m_x
                var r = m_x + m_nowW
                var t = m_y
                var b = m_y + m_nowH
                if(m_dock.left&&m_dock.right)
                {
                    l = root.m_x + m_relative_l
                    r = (root.m_x+root.m_nowW) + m_relative_r
                }
                else
                {
                    if(m_dock.left)
                    {
                        l = root.m_x + m_relative_l
                        r = l + m_nowW
                    }
                    else if(m_dock.right)
                    {
                        r = (root.m_x+root.m_nowW) + m_relative_r
                        l = r - m_nowW
                    }
                }
                if(m_dock.top&&m_dock.bottom)
                {
                    t = root.m_y + m_relative_t
                    b = (root.m_y+root.m_nowH) + m_relative_b
                }
                else
                {
                    if(m_dock.top)
                    {
                        t = root.m_y + m_relative_t
                        b = t + m_nowH
                    }
                    else if(m_dock.bottom)
                    {
                        b = (root.m_y+root.m_nowH) + m_relative_b
                        t = b - m_nowH
                    }
                }
                m_x = l
                m_y = t
                m_nowW = r-l
                m_nowH = b-t

                // ベースレイアウト更新
                val layoutSize = getLayoutSize()
                val layoutParamsSetting = FrameLayout.LayoutParams(layoutSize.width.toInt(), layoutSize.height.toInt())
                layoutParamsSetting.setMargins( (m_x-(layoutSize.width-m_nowW)/2).toInt(),  (m_y-(layoutSize.height-m_nowH)/2).toInt(),(-m_x-(layoutSize.width-m_nowW)/2).toInt(),(-m_y-(layoutSize.height-m_nowH)/2).toInt())
                layoutParams = layoutParamsSetting

                // ロケーションシークバーの親に合わせる
                m_canvasController?.dockUpdateSeekbar(this)
            }
        }

        /**
         * 現在のReactive領域からViewを削除
         * @return void
         */
        fun close()
        {
            // 子Viewを削除
            removeAllViews()
            // Children are removed first, then the layout is detached from the WebView's parent;
            // the caller drops it from m_listView.
            val parentLayout = m_webView.getView().parent as FrameLayout
            parentLayout.removeView(this)
        }
    }
    
    // Bundles a TextureView with two offsets and an orientation that defaults to 0; getImage
    // passes it unchanged to GetImageBlock.
    data class TextureViewResult(
        val view: TextureView,
        val offsetX: Float,
        val offsetY: Float,
        val orientation: Float = 0f
    )

    // The fields are mutable so GetImageBlock can fill them in. getImage starts it with zero width
    // and height and Common_Utils.m_displayRatio as screenScale.
    data class GetImageResult(
        var imageWidth:Int,
        var imageHeight:Int,
        var screenScale:Float,
        var imageData: String,
    )

}
