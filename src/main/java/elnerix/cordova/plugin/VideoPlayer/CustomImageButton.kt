/*
 * Image button that swaps its picture among normal, selected and touching drawable lists, all
 * indexed by one shared resourceIndex. setLayout must run first: it stores the lists, shows the
 * normal image, places the button in the given layout and installs the click and touch listeners.
 * A touch shows the touching image and resets the canvas fade-out timer. Release restores the
 * selected or normal image, and a click toggles the selected state before calling the click
 * handler. Long-press start and end handlers are optional and install a single long-click listener
 * on first use.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageButton

class CustomImageButton(context: Context) : AppCompatImageButton(context) {


    companion object {
        /**
         * ログのクラス名（自クラス名）.
         */
        private val s_ClassName = CustomImageButton::class.java.name
    }

    var buttonTag : String = ""

    /**
     * Canvas whose fade-out timer is reset on every touch event; it stays null until setLayout
     * runs.
     */
    var parentCanvas : CanvasController? = null
    /**
     * Position picked from each drawable list; a value at or beyond a list's size falls back to
     * entry 0.
     */
    var resourceIndex : Int = 0
    var clickEventHandler: ((CustomImageButton) -> Unit)? = null
    var longPressStartEventHandler: ((CustomImageButton) -> Unit)? = null
    var longPressEndEventHandler: ((CustomImageButton) -> Unit)? = null
    /**
     * Set by the long-click listener and cleared on release, so the end handler fires only after a
     * start.
     */
    var isLongPress: Boolean = false
    /**
     * Guards against installing the long-click listener more than once.
     */
    var isSetLongPressHander: Boolean = false

    enum class ViewResourceType {
        normal,
        selected,
        touching
    }

    // 現在表示しているリソースタイプ
    var viewResourceType : ViewResourceType = ViewResourceType.normal
    /**
     * Images for the normal, selected and touching states; each list is indexed by resourceIndex.
     */
    var targetDrawableList : List<DrawableInfo> = listOf()
    var selectedDrawableList : List<DrawableInfo> = listOf()
    var touchingDrawableList : List<DrawableInfo> = listOf()

    //====================================================================
    // 処理
    //====================================================================
    /**
     *  CustomImageButtonオブジェクト生成.
     *
     * @param layout: canvas表示するレイアウト
     * @param canvas: 動画を表示するCanvasController
     * @param tag : ボタンのタグ
     * @param resources : 通常時のリソース素材
     * @param selectedResources : 選択時のリソース素材
     * @param touchingResources : タッチ中のリソース素材
     * @param x   ボタンのX座標（Leftの位置）
     * @param y   ボタンのY座標（Topの位置）
     * @param w   ボタンの横幅 (width)
     * @param h   ボタンの高さ (height)
     *
     * @return true：成功  false：失敗
     */
    fun setLayout(layout: RelativeLayout,
                  canvas : CanvasController,
                  tag : String,
                  resources: List<DrawableInfo>,
                  selectedResources : List<DrawableInfo>,
                  touchingResources : List<DrawableInfo>,
                  x : Double, y: Double, w : Double, h : Double) : Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName,"setLayout")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var isSuccess = false

        // Any exception during setup is logged and leaves isSuccess false, so the caller gets
        // false.
        try {

            this.buttonTag = tag
            parentCanvas = canvas
            // The lists must be assigned before setDrawableInfo below, which reads them.
            this.targetDrawableList = resources
            this.selectedDrawableList = selectedResources
            this.touchingDrawableList = touchingResources

            setDrawableInfo(ViewResourceType.normal) // 通常画像からスタート

            // Width and height are truncated to whole pixels, so 48.9 becomes 48; x and y keep
            // their fractions as floats.
            layoutParams = RelativeLayout.LayoutParams(w.toInt(), h.toInt())
            setX(x.toFloat())
            setY(y.toFloat())
            layout.addView(this)

            setOnClickListener {
                Log.d("click Event", "click Event onClick")
                // Toggling happens before the handler runs, so clickEventHandler sees the new
                // isSelected value.
                changeSelected(!isSelected) // selected状態を切り替え
                clickEventHandler?.invoke(this)
            }

            setOnTouchListener { view, event ->
                if (event == null)
                    return@setOnTouchListener false

                parentCanvas?.resetFadeoutTimer() // fadeoutタイマーのリセット

                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // touching画面
                        setDrawableInfo(ViewResourceType.touching)
                    }
                    // CANCEL is handled like UP, so an interrupted gesture still ends any long
                    // press and restores the image.
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_UP -> {
                        Log.d("click Event", "click Event button release")
                        if (isLongPress) {
                            // 長押し処理の終了イベント
                            isLongPress = false
                            longPressEndEventHandler?.invoke(this)
                        }

                        // 通常画面に戻す: a selected button goes back to its selected image
                        setDrawableInfo(if (isSelected) ViewResourceType.selected else ViewResourceType.normal)
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own handling still
                // produces the click and long-click callbacks.
                return@setOnTouchListener false
            }

            isSuccess = true

        } catch (ex: Exception) {
            Log.e(logHeader, "Exception : ${ex}")
        } finally {
            Log.d(logHeader, "end [${isSuccess}]")
        }
        return isSuccess
    }

    /**
     * Looks up the drawable for the requested state and applies it with its padding. If that
     * state's list is empty, nothing changes: the image and viewResourceType stay as they were.
     * Example: resourceIndex 3 with a two-entry selected list shows entry 0.
     */
    fun setDrawableInfo(type : ViewResourceType) {
        val info : DrawableInfo? = when (type) {
            ViewResourceType.normal -> {
                if (this.targetDrawableList.size > 0) {
                    viewResourceType = ViewResourceType.normal
                    val temp : Int = if (resourceIndex < this.targetDrawableList.size) resourceIndex else 0
                    this.targetDrawableList[temp]
                } else {
                    null
                }
            }
            ViewResourceType.selected -> {
                if (this.selectedDrawableList.size > 0) {
                    viewResourceType = ViewResourceType.selected
                    val temp = if (resourceIndex < this.selectedDrawableList.size) resourceIndex else 0
                    this.selectedDrawableList[temp]
                } else {
                    null
                }
            }
            ViewResourceType.touching -> {
                if (this.touchingDrawableList.size > 0) {
                    viewResourceType = ViewResourceType.touching
                    val temp = if (resourceIndex < this.touchingDrawableList.size) resourceIndex else 0
                    this.touchingDrawableList[temp]
                } else {
                    null
                }
            }
        }

        if (info != null) {
            setImageDrawable(info.drawable)
            // Padding values are truncated to whole pixels.
            setPadding(
                info.padding.left.toInt(),
                info.padding.top.toInt(),
                info.padding.right.toInt(),
                info.padding.bottom.toInt()
            )
        }
    }

    /**
     * Redraws only when the index actually changes, and keeps the current state (normal, selected
     * or touching).
     */
    fun changeResourceIndex(index : Int) {
        if (resourceIndex != index) {
            resourceIndex = index
            setDrawableInfo(viewResourceType)
        }
    }

    /**
     * Does nothing when the state is unchanged; otherwise it shows the selected or normal image to
     * match.
     */
    fun changeSelected(selected: Boolean) {
        if (isSelected != selected) {
            isSelected = selected
            if (this.isSelected) {
                setDrawableInfo(ViewResourceType.selected)
            } else {
                setDrawableInfo(ViewResourceType.normal)
            }
        }
    }

    fun setClickEvent(eventHandler : (CustomImageButton) -> Unit) {
        clickEventHandler = eventHandler
    }

    private fun setLongPressEventHandler() {
        if (!isSetLongPressHander) {
            isSetLongPressHander = true
            // The listener returns true, which consumes the long click, so the release does not
            // also fire the click listener and toggle the selection.
            setOnLongClickListener {
                Log.d("click Event", "click Event onLongClick")
                isLongPress = true
                this.longPressStartEventHandler?.invoke(this)
                return@setOnLongClickListener true // longClickEventのイベント終了
            }
        }
    }

    /**
     * Either setter installs the shared listener; a handler that was never set stays null and is
     * skipped.
     */
    fun setLongPressStartEvent(eventHandler : (CustomImageButton) -> Unit) {
        setLongPressEventHandler()
        this.longPressStartEventHandler = eventHandler
    }

    fun setLongPressEndEvent(eventHandler : (CustomImageButton) -> Unit) {
        setLongPressEventHandler()
        this.longPressEndEventHandler = eventHandler
    }
}
