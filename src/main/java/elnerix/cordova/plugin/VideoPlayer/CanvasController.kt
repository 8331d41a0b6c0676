/*
 * Keeps named drawing layers on top of the player views and draws shapes, images, text, text boxes
 * and seek bars on them. Each CanvasLayer adds a RelativeLayout to its parent view, and inside it
 * a LayerImageView whose onDraw asks each CanvasItem to draw its own bitmap. A
 * CanvasItemMainCanvas in every item list stands for that image view. Public draw and edit calls
 * run on the main thread through runOnMain: they build or change an item, rebuild its hit-check
 * data, then invalidate or re-place views. drawingHitCheck resolves touches from the front layer
 * and item down. Seek-bar drags end in a seek on the VideoPlayer, and playback time reaches
 * volatile fields through updateSeekbar.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.util.Size
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.concurrent.Semaphore
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.apache.cordova.CordovaWebView

/**
 * 描画レイヤー管理
 *
 * 名前付きのレイヤー(RelativeLayoutとその上に描くImageView)をプレーヤーのView上に置き、図形・画像・文字・
 * テキストボックス・シークバーを描画する。座標はプレーヤーの座標(API単位)で受け取り、レイヤーのステージ座標
 * (scalingValue)に換算して描く。当たり判定は各アイテム自身のビットマップの非透明ピクセルで行う。
 * 描画系APIはCordovaのスレッドから呼ばれるため、View操作はメインスレッドで実行する。
 */
class CanvasController(_id: String, _context: Context, _activity: Activity, _webView: CordovaWebView) {

    companion object {
        /**
         * ログのクラス名（自クラス名）.
         */
        private val s_ClassName = CanvasController::class.java.name

        /** フェードアウト開始までの時間(秒) */
        private const val s_FadeoutTime = 3.0
        /** フェードアウトのアニメーション時間(秒) */
        private const val s_FadeoutAnimationTime = 0.5
        /** アニメーションの再描画間隔(ms) */
        private const val s_AnimationInterval = 33L

        /**
         * Reads any Number as Float. A null map or missing key yields defValue, while a value that
         * is not a Number throws ClassCastException.
         */
        private fun numberOf(map: Map<String, Any?>?, key: String, defValue: Float = 0f): Float =
            (map?.get(key) as Number?)?.toFloat() ?: defValue

        private fun subMap(map: Map<String, Any?>?, key: String): Map<String, Any?>? =
            map?.get(key) as Map<String, Any?>?

        private fun pointOf(map: Map<String, Any?>): PointF = PointF(numberOf(map, "x"), numberOf(map, "y"))

        /**
         * Missing width or height keys become 0.
         */
        private fun sizeOf(map: Map<String, Any?>): SizeF = SizeF(numberOf(map, "width"), numberOf(map, "height"))

        /**
         * {red, green, blue, alpha}(各0..1)を色に変換する。指定が無ければdefValue
         */
        private fun colorOf(value: Any?, defValue: Int = Color.TRANSPARENT): Int {
            // Alpha defaults to opaque and colour channels to 0, so {red: 1} is opaque red. Each
            // channel is scaled by 255, rounded and clamped, so 0.5 becomes 128. A null value
            // returns defValue.
            val map = value as Map<String, Any?>? ?: return defValue
            fun channel(key: String, def: Float) = (numberOf(map, key, def) * 255f).roundToInt().coerceIn(0, 255)
            return Color.argb(channel("alpha", 1f), channel("red", 0f), channel("green", 0f), channel("blue", 0f))
        }

        /**
         * 再生時間の表示文字列(m:ss / h:mm:ss)
         */
        private fun timeText(time: Float): String {
            // Negative times show as 0:00 and fractions are truncated. For example, 125.9 gives
            // 2:05 and 3725 gives 1:02:05.
            val t = max(0f, time).toInt()
            return if (t >= 3600) String.format(Locale.US, "%d:%02d:%02d", t / 3600, (t % 3600) / 60, t % 60)
            else String.format(Locale.US, "%d:%02d", t / 60, t % 60)
        }
    }

    /** 書き換えの種類 : All はレイアウトとメインキャンバスから、Items はアイテムのみ */
    enum class RewriteType {
        All, Items
    }

    /** 当たり判定用ビットマップの状態 */
    enum class PointResetState {
        Done, Reset
    }

    /** Base64画像の種類 */
    enum class Base64ImageType {
        normal, spritesheet
    }

    /**
     * 当たり判定の結果
     */
    data class ContainsResult(
        val handleID: Long,
        val layerName: String,
        val type: String,
        val reactivePoint: PointF,
        val touchEvent: ApiCallbackInterface?,
        val gestureEventPropagation: Boolean
    )

    /**
     * レイヤーに置くアイテム
     */
    interface CanvasItemInterface {
        /**
         * The main canvas reuses its layer's handleID, and findItem skips it by isMainCanvas.
         */
        val handleID: Long
        val isMainCanvas: Boolean
        var zPostion: Int
        fun viewClear()
        fun viewSet()
    }

    val m_id: String = _id
    val m_context: Context = _context
    private val m_activity: Activity = _activity

    // 親View(メインのReactiveView)
    private var m_parentView: ViewController.CustomRelativeLayout? = null
    // シークに使うプレーヤー
    private var m_videoPlayer: VideoPlayer? = null

    // レイヤー一覧(zPosition、生成順)
    val m_layerList: MutableList<CanvasLayer> = mutableListOf()

    /**
     * Last item handle issued. drawItem stores a new id here only after the item is built and its
     * hit check succeeds, so a failed draw does not use up an id.
     */
    private var m_handleIdCount = 0L
    /**
     * Pre-incremented in initLayer, so the first layer gets handle 1. The handle also breaks ties
     * between layers of equal zPosition.
     */
    private var m_layerHandleIdCount = 0L

    // プレーヤー初期化中はシークバーからプレーヤーを操作しない
    private val m_editPlayerLock = Semaphore(1)

    // シークバーの時間情報(秒)
    @Volatile private var m_seekPrevTime = 0f
    /**
     * Written from the timer thread by updateSeekbar and syncTimeRange, and read on the main
     * thread when seek bars draw or seek.
     */
    @Volatile private var m_seekTime = 0f
    @Volatile private var m_seekDuration = 0f
    @Volatile private var m_seekDate: Date? = null
    /**
     * Milliseconds between the last two updateSeekbar calls, used by seekbarTime to interpolate.
     * It stays 0 until a second update arrives.
     */
    @Volatile private var m_seekInterval = 0L
    @Volatile private var m_rangeStart = 0.0
    /**
     * Null means no explicit end. seekbarTime then uses the video duration.
     */
    @Volatile private var m_rangeEnd: Double? = null
    @Volatile private var m_isEndLimit = false
    // ドラッグ中のシークバー
    private var m_dragSeekbar: CanvasItemSeekbar? = null

    //====================================================================
    // ライフサイクル
    //====================================================================
    /**
     * プレーヤー初期化中のロック(シークバーからのシークを止める)
     */
    fun lockEditPlayer() {
        // Blocks until the single permit is free and must be paired with unlockEditPlayer.
        // seekToRatio only tries the permit, so a drag that ends while it is held does not seek.
        m_editPlayerLock.acquire()
    }

    fun unlockEditPlayer() {
        m_editPlayerLock.release()
    }

    fun setParentView(parentView: ViewController.CustomRelativeLayout?) {
        m_parentView = parentView
    }

    /**
     * 初期化 : 親Viewが設定されていること
     */
    fun initView(x: Double, y: Double, w: Double, h: Double): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "initView")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] x[$x] y[$y] w[$w] h[$h]")
        // Only checks that setParentView has run. The coordinates are logged and not otherwise
        // used.
        val result = (m_parentView != null)
        if (!result) {
            Log.e(logHeader, "親Viewが未設定です")
        }
        Log.d(logHeader, "end [$result]")
        return result
    }

    fun setVideoPlayer(videoPlayer: VideoPlayer) {
        m_videoPlayer = videoPlayer
    }

    /**
     * 全レイヤーを親Viewのステージ・表示位置・倍率に合わせて再配置し、描き直す
     */
    fun resize(): Boolean = runOnMain {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "resize")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        try {
            // Every layer is rebuilt with RewriteType.All, which re-reads stage size, margins and
            // view scale from its parent view and re-adds the main image view.
            m_layerList.map { LayerUpdateInfo(it, RewriteType.All) }.forEach { rewriteLayer(it) }
            result = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        }
        Log.d(logHeader, "end [$result]")
        result
    }

    /**
     * 全レイヤーを破棄する
     */
    fun close(): Boolean = runOnMain {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "close")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        try {
            // Each layer is released before the list is cleared, so timers stop and views come off
            // their parents.
            m_layerList.forEach { it.release() }
            m_layerList.clear()
            m_dragSeekbar = null
            m_parentView = null
            result = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        }
        Log.d(logHeader, "end [$result]")
        result
    }

    fun hideAllLayer() = runOnMain {
        // hide only sets isHidden and GONE, and leaves fade state alone, so showAllLayer restores
        // each layer's faded or visible look.
        m_layerList.forEach { it.hide() }
    }

    fun showAllLayer() = runOnMain {
        m_layerList.forEach { it.show() }
    }

    //====================================================================
    // レイヤー
    //====================================================================
    /**
     * レイヤー生成・更新
     *
     * @param options zPosition, isFadeout, fadeoutAtFirst, gestureEventPropagation (分離・ドックはViewControllerが扱う)
     * @param parent 展開先のView
     */
    fun initLayer(name: String, options: Map<String, Any?>?, update: Boolean, parent: ViewController.CustomRelativeLayout): Boolean = runOnMain {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "initLayer")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] name[$name] update[$update]")
        var result = false
        try {
            // update picks between create (the name must be new) and update (the name must exist).
            // Either mismatch logs and returns false with nothing changed.
            var layer = getLayer(name)
            if (layer == null && update) {
                Log.e(logHeader, "レイヤーが存在しません [$name]")
            } else if (layer != null && !update) {
                Log.e(logHeader, "同じ名称のレイヤーが存在しています [$name]")
            } else {
                if (layer == null) {
                    layer = CanvasLayer(this, name, parent, ++m_layerHandleIdCount)
                    m_layerList.add(layer)
                } else if (layer.parentView != parent) {
                    // An existing layer given a different parent is moved there; its
                    // RewriteType.All rewrite below then lays it out for the new stage.
                    layer.changeParent(parent)
                }
                // Keys missing from options keep the layer's current value, so an update changes
                // only what it passes.
                options?.get("zPosition")?.let { layer.zPosition = (it as Number).toInt() }
                options?.get("gestureEventPropagation")?.let { layer.gestureEventPropagation = it as Boolean }
                options?.get("isFadeout")?.let {
                    layer.isFadeout = it as Boolean
                    // fadeoutAtFirst : フェードアウトした状態(非表示)から始める
                    if (layer.isFadeout && options["fadeoutAtFirst"] == true) {
                        layer.fadeoutNow()
                    } else {
                        layer.resetFadeout()
                    }
                }
                // m_layerList is kept sorted by layer zPosition, then creation handle.
                // drawingHitCheck sorts the same keys descending to search from the front.
                m_layerList.sortWith(LayerZPositionComparator<CanvasLayer>().thenBy(LayerHandleIdKey))
                rewriteLayer(LayerUpdateInfo(layer, RewriteType.All))
                result = true
            }
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        }
        Log.d(logHeader, "end [$result]")
        result
    }

    /**
     * レイヤー削除
     *
     * @param isOwner true : プラグインが使うレイヤー(CANVASLAYER_NOT_USE_NAMES)も削除できる
     * @return 削除したアイテムのhandleID
     */
    fun removeLayer(name: String, isOwner: Boolean = false): Pair<Boolean, List<String>?> = runOnMain {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "removeLayer")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] name[$name]")
        var result: Pair<Boolean, List<String>?> = Pair(false, null)
        val layer = getLayer(name)
        // Names in CANVASLAYER_NOT_USE_NAMES are refused unless isOwner is true, even when the
        // layer does not exist.
        if (!isOwner && VideoPlayer_Content.CANVASLAYER_NOT_USE_NAMES.contains(name)) {
            Log.e(logHeader, "$name のレイヤーは削除できません")
        } else if (layer == null) {
            Log.e(logHeader, "レイヤーが存在しません [$name]")
        } else {
            // filterIsInstance drops the main canvas, so only drawn items' handle IDs are returned
            // as strings.
            val handleIDs = layer.itemList.filterIsInstance<CanvasItem>().map { it.handleID.toString() }
            // Clears a drag on this layer, so a later touch cannot move a seek bar whose views
            // were released.
            if (m_dragSeekbar?.parentLayer == layer) {
                m_dragSeekbar = null
            }
            layer.release()
            m_layerList.remove(layer)
            result = Pair(true, handleIDs)
        }
        Log.d(logHeader, "end [${result.first}]")
        result
    }

    /**
     * Returns the first match. initLayer refuses duplicate names, so the first match is the only
     * one.
     */
    fun getLayer(name: String): CanvasLayer? = m_layerList.firstOrNull { it.name == name }

    /**
     * 指定Viewに置かれたレイヤー(下から順)
     */
    fun getAllLayer(view: ViewController.CustomRelativeLayout): List<CanvasLayer> = m_layerList.filter { it.parentView == view }

    /**
     * フェードアウトするレイヤーを表示し直し、タイマーを掛け直す
     */
    fun resetFadeoutTimer() {
        m_layerList.filter { it.isFadeout }.forEach { it.resetFadeout() }
    }

    private fun rewriteLayer(info: LayerUpdateInfo) {
        val layer = info.targetLayer
        // Sorting first means the bringToFront calls below run in zPosition order, and higher
        // items end up on top.
        layer.sortItems()
        if (info.rewriteType == RewriteType.All) {
            // Only RewriteType.All re-sizes the layout and removes and re-adds the image view at
            // index 0, which keeps it under text boxes and sub views.
            layer.relayout()
            layer.mainCanvas.viewClear()
            layer.mainCanvas.viewSet()
        }
        rewriteNonMainItems(layer)
        // テキストボックスはzPosition順に、ボタン等のサブViewはその前面に置く
        layer.itemList.filterIsInstance<CanvasItemTextBox>().forEach { it.editText.bringToFront() }
        layer.subViewItems.forEach { it.bringToFront() }
    }

    //====================================================================
    // 描画
    //====================================================================
    fun drawLine(from: Map<String, Any?>, to: Map<String, Any?>, style: Map<String, Any?>, options: Map<String, Any?>?, handleID: Long?): Pair<Boolean, Long> =
        drawItem("drawLine", options, handleID, null) { layer, id ->
            CanvasItemLine(layer, id, listOf(pointOf(from), pointOf(to)), subMap(style, "controlPoint")?.let { pointOf(it) }, style)
        }

    /**
     * Rect, oval and both image calls pass rotationAngle, so it replaces the inherited angle.
     * Line, arc, polygon, text, text box and seek bar pass null and keep a replaced item's
     * rotation.
     */
    fun drawRect(origin: Map<String, Any?>, size: Map<String, Any?>, rotationAngle: Float, style: Map<String, Any?>, options: Map<String, Any?>?, handleID: Long?): Pair<Boolean, Long> =
        drawItem("drawRect", options, handleID, rotationAngle) { layer, id ->
            CanvasItemRect(layer, id, pointOf(origin), sizeOf(size), style, false)
        }

    fun drawOval(origin: Map<String, Any?>, size: Map<String, Any?>, rotationAngle: Float, style: Map<String, Any?>, options: Map<String, Any?>?, handleID: Long?): Pair<Boolean, Long> =
        drawItem("drawOval", options, handleID, rotationAngle) { layer, id ->
            CanvasItemRect(layer, id, pointOf(origin), sizeOf(size), style, true)
        }

    /**
     * 円弧 : originが中心、角度は度(0が右、時計回り)
     */
    fun drawArc(origin: Map<String, Any?>, radius: Float, startAngle: Float, endAngle: Float, style: Map<String, Any?>, options: Map<String, Any?>?, handleID: Long?): Pair<Boolean, Long> =
        drawItem("drawArc", options, handleID, null) { layer, id ->
            CanvasItemArc(layer, id, pointOf(origin), radius, startAngle, endAngle, style)
        }

    fun drawPolygon(points: List<Map<String, Any?>>, style: Map<String, Any?>, options: Map<String, Any?>?, handleID: Long?): Pair<Boolean, Long> =
        drawItem("drawPolygon", options, handleID, null) { layer, id ->
            CanvasItemPolygon(layer, id, points.map { pointOf(it) }, style, true)
        }

    fun drawPolygonalLine(points: List<Map<String, Any?>>, style: Map<String, Any?>, options: Map<String, Any?>?, handleID: Long?): Pair<Boolean, Long> =
        drawItem("drawPolygonalLine", options, handleID, null) { layer, id ->
            CanvasItemPolygon(layer, id, points.map { pointOf(it) }, style, false)
        }

    /**
     * リソース画像 : imagePath は "drawable/name" の形式
     */
    fun drawImage(imagePath: String, origin: Map<String, Any?>, size: Map<String, Any?>, rotationAngle: Float, options: Map<String, Any?>?, handleID: Long?): Pair<Boolean, Long> =
        drawItem("drawImage", options, handleID, rotationAngle) { layer, id ->
            val (ret, bitmap) = Common_Utils.getDrawableBitmap(imagePath, m_activity)
            // A missing drawable gives null, and drawItem then logs and returns false.
            if (ret && bitmap != null) CanvasItemImage(layer, id, pointOf(origin), sizeOf(size), bitmap) else null
        }

    /**
     * Base64画像 : options の imageType が "spritesheet" なら frameSize{width,height}(元画像のピクセル)毎に
     * frameRate(コマ/秒)で切り替える
     */
    fun drawBase64Image(base64ImageData: String, origin: Map<String, Any?>, size: Map<String, Any?>, rotationAngle: Float, options: Map<String, Any?>?, handleID: Long?): Pair<Boolean, Long> =
        drawItem("drawBase64Image", options, handleID, rotationAngle) { layer, id ->
            val data = Base64.decode(base64ImageData, Base64.DEFAULT)
            // decodeByteArray returns null for data it cannot decode, which also fails the draw.
            // Invalid Base64 throws instead and is caught in drawItem.
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            if (bitmap == null) {
                null
            } else {
                // valueOf needs the exact enum name ("normal" or "spritesheet"). Any other string
                // throws, and the draw fails in drawItem's catch.
                val imageType = (options?.get("imageType") as String?)?.let { Base64ImageType.valueOf(it) } ?: Base64ImageType.normal
                // Without frameSize the whole bitmap is one frame, and the frame rate defaults to
                // 30.
                val frameSize = subMap(options, "frameSize")?.let { Size(numberOf(it, "width").toInt(), numberOf(it, "height").toInt()) }
                    ?: Size(bitmap.width, bitmap.height)
                CanvasItemBase64Image(layer, id, pointOf(origin), sizeOf(size), bitmap, imageType, frameSize, numberOf(options, "frameRate", 30f))
            }
        }

    /**
     * 文字列 : style の fontName, fontSize, fillColor(文字色), lineWidth/lineColor(縁取り)
     */
    fun drawText(drawText_text: String, drawText_origin: Map<String, Any?>, drawText_style: Map<String, Any?>, drawText_options: Map<String, Any?>?, handleID: Long?): Pair<Boolean, Long> =
        drawItem("drawText", drawText_options, handleID, null) { layer, id ->
            CanvasItemText(layer, id, drawText_text, pointOf(drawText_origin), drawText_style)
        }

    /**
     * テキストボックス : textFontStyle(fontName, fontSize, fillColor)、textInputStyle(inputType, maxLength)、
     * textBoxStyle(lineWidth, lineColor, fillColor, cornerRadius, padding)
     */
    fun drawTextBox(
        drawTextBox_text: String?,
        drawTextBox_origin: Map<String, Any?>,
        drawTextBox_size: Map<String, Any?>,
        drawTextBox_editable: Boolean,
        drawTextBox_textFontStyle: Map<String, Any?>,
        drawTextBox_textInputStyle: Map<String, Any?>,
        drawTextBox_textBoxStyle: Map<String, Any?>,
        drawTextBox_options: Map<String, Any?>?,
        handleID: Long?
    ): Pair<Boolean, Long> =
        drawItem("drawTextBox", drawTextBox_options, handleID, null) { layer, id ->
            // 更新時は入力中のEditTextをそのまま使う
            CanvasItemTextBox(
                layer, id, drawTextBox_text, pointOf(drawTextBox_origin), sizeOf(drawTextBox_size), drawTextBox_editable,
                drawTextBox_textFontStyle, drawTextBox_textInputStyle, drawTextBox_textBoxStyle,
                (findItem(id) as? CanvasItemTextBox)?.editText
            )
        }

    /**
     * シークバー
     *
     * @param backgroundStyle 枠(lineWidth, lineColor, fillColor, cornerRadius)
     * @param barStyle foreground(再生済み)/background(全体)の各スタイルとpadding、touchRadius、isAnimation
     * @param cursorStyle normal/selected(radiusを持つ円)、touchRadius、notExceedBar、isAnimation
     * @param timeTextStyle 時間表示(fontName, fontSize, fillColor)、isHidden
     * @param options layerName, zPosition, gestureEventPropagation
     */
    fun drawSeekbar(
        origin: Map<String, Any?>,
        size: Map<String, Any?>,
        backgroundStyle: Map<String, Any?>?,
        barStyle: Map<String, Any?>?,
        cursorStyle: Map<String, Any?>?,
        timeTextStyle: Map<String, Any?>?,
        options: Map<String, Any?>?,
        handleID: Long?
    ): Pair<Boolean, Long> =
        drawItem("drawSeekbar", options, handleID, null) { layer, id ->
            CanvasItemSeekbar(layer, id, pointOf(origin), sizeOf(size), backgroundStyle, barStyle, cursorStyle, timeTextStyle)
        }

    /**
     * 描画共通 : handleIDが指定されればそのアイテムを置き換える(handleID、zPosition、回転、拡大率、イベントを引き継ぐ)
     */
    private fun drawItem(
        functionName: String,
        options: Map<String, Any?>?,
        handleID: Long?,
        rotationAngle: Float?,
        make: (CanvasLayer, Long) -> CanvasItem?
    ): Pair<Boolean, Long> = runOnMain {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, functionName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}] handleID[$handleID]")
        var result = Pair(false, handleID ?: 0L)
        try {
            // With a handleID the new item reuses that id. The old item is looked up first so its
            // settings can be copied and it can be removed.
            val old = handleID?.let { findItem(it) }
            // An explicit layerName wins, even over a replaced item's layer, which moves the item.
            // Otherwise the old item's layer is used, then the default layer.
            val layerName = options?.get("layerName") as String?
            val layer = if (layerName != null) getLayer(layerName) else (old?.parentLayer ?: getLayer(VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME))
            if (handleID != null && old == null) {
                Log.e(logHeader, "handleIDが存在しません [$handleID]")
            } else if (layer == null) {
                Log.e(logHeader, "レイヤーが存在しません [${layerName ?: VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME}]")
            } else {
                // New ids are the counter plus one: after ids 1 to 4 the next is 5. Replacing id 2
                // leaves the counter alone.
                val id = handleID ?: (m_handleIdCount + 1)
                val item = make(layer, id)
                if (item == null) {
                    Log.e(logHeader, "描画データを作成できませんでした")
                } else {
                    if (old != null) {
                        // A replacement keeps the old item's z order, event callbacks, rotation
                        // and scale. Explicit arguments and options applied next override them.
                        item.zPostion = old.zPostion
                        item.gestureEventPropagation = old.gestureEventPropagation
                        item.touchEvent = old.touchEvent
                        item.textChangeEvent = old.textChangeEvent
                        item.rotationAngle = old.rotationAngle
                        item.scale = old.scale
                    }
                    rotationAngle?.let { item.rotationAngle = it }
                    options?.get("zPosition")?.let { item.zPostion = (it as Number).toInt() }
                    options?.get("gestureEventPropagation")?.let { item.gestureEventPropagation = it as Boolean }
                    // 描画前に作っておき、スタイルの不正はここで失敗させる
                    item.remakeHitCheck()
                    // Only newly issued ids move the counter, and only after remakeHitCheck
                    // succeeded.
                    if (handleID == null) {
                        m_handleIdCount = id
                    }
                    // The old item goes before the new one is added, so findItem never sees two
                    // items with the same id.
                    old?.let { removeItem(it) }
                    layer.itemList.add(item)
                    layer.sortItems()
                    // Text boxes are Views, so the layer rewrite re-stacks their EditTexts in z
                    // order. Other items only need the image view invalidated.
                    if (item is CanvasItemTextBox) {
                        // テキストボックスはzPosition順にViewを置き直す
                        rewriteLayer(LayerUpdateInfo(layer, RewriteType.Items))
                    } else {
                        item.viewSet()
                    }
                    // Starts or stops the layer's redraw timer, depending on whether an animated
                    // item is now present.
                    layer.updateAnimation()
                    result = Pair(true, id)
                }
            }
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        }
        Log.d(logHeader, "end [${result.first}]")
        result
    }

    private fun findItem(handleID: Long): CanvasItem? {
        for (layer in m_layerList) {
            // Layer handles and item handles come from separate counters, so main canvases are
            // excluded to avoid matching a layer's id.
            layer.itemList.firstOrNull { !it.isMainCanvas && it.handleID == handleID }?.let { return it as CanvasItem }
        }
        return null
    }

    private fun removeItem(item: CanvasItem) {
        val layer = item.parentLayer
        // Drops the hit-check bitmap; a text box only resets its state and keeps its EditText.
        item.viewClear()
        // 更新で引き継いだEditTextは外さない
        if (item is CanvasItemTextBox && item.editText.owner == item) {
            // A replaced text box's EditText has owner set to the new item in its init, so only a
            // text box deleted outright loses its View.
            layer.layout.removeView(item.editText)
        }
        layer.itemList.remove(item)
        if (m_dragSeekbar == item) {
            m_dragSeekbar = null
        }
        // Invalidate so the next onDraw draws the list without the removed item.
        layer.imageView.invalidate()
        layer.updateAnimation()
    }

    /**
     * アイテムの変更(移動・回転・拡大・zPosition)を反映する
     */
    private fun changeItem(functionName: String, handleID: Long, change: (CanvasItem) -> Unit): Pair<Boolean, Long> = runOnMain {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, functionName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}] handleID[$handleID]")
        var result = false
        try {
            val item = findItem(handleID)
            if (item == null) {
                Log.e(logHeader, "handleIDが存在しません [$handleID]")
            } else {
                // Marking Reset makes the next draw or hit test rebuild the bitmap at the new
                // position, scale or angle. viewSet then invalidates, or re-places an EditText.
                change(item)
                item.pointResetState = PointResetState.Reset
                item.viewSet()
                result = true
            }
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        }
        Log.d(logHeader, "end [$result]")
        Pair(result, handleID)
    }

    //====================================================================
    // 編集
    //====================================================================
    fun clearShape(handleID: Long): Pair<Boolean, Long> = runOnMain {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "clearShape")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] handleID[$handleID]")
        val item = findItem(handleID)
        if (item == null) {
            Log.e(logHeader, "handleIDが存在しません [$handleID]")
        } else {
            // removeItem also clears a drag on this item and updates the animation timer.
            removeItem(item)
        }
        Log.d(logHeader, "end [${item != null}]")
        Pair(item != null, handleID)
    }

    /**
     * 全レイヤーの全アイテムを消す
     */
    fun clearAllShape(): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // Unlike the other calls this returns a Deferred at once, and the removal runs later on
        // the main thread, so callers that need the result must await it.
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "clearAllShape")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        try {
            // filterIsInstance copies the items first, so removeItem can take them out of itemList
            // during the loop. Main canvases stay, so the layers remain usable.
            m_layerList.forEach { layer -> layer.itemList.filterIsInstance<CanvasItem>().forEach { removeItem(it) } }
            result = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        }
        Log.d(logHeader, "end [$result]")
        result
    }

    /**
     * 拡大率(中心基準、1.0が等倍)
     */
    fun scaleShape(handleID: Long, scale: Float): Pair<Boolean, Long> =
        changeItem("scaleShape", handleID) { it.scale = scale }

    /**
     * 移動 : アイテムの基準点(原点、円弧は中心、線・多角形は最初の点)をtoへ
     */
    fun moveShape(handleID: Long, to: Map<String, Any?>): Pair<Boolean, Long> =
        changeItem("moveShape", handleID) { it.moveTo(numberOf(to, "x"), numberOf(to, "y")) }

    /**
     * 回転角(度、中心基準)
     */
    fun rotateShape(handleID: Long, rotationAngle: Float): Pair<Boolean, Long> =
        changeItem("rotateShape", handleID) { it.rotationAngle = rotationAngle }

    fun setZPosition(handleID: Long, zPosition: Int): Pair<Boolean, Long> =
        changeItem("setZPosition", handleID) {
            // rewriteLayer re-sorts the list so drawing and hit order follow the new z, and
            // re-stacks text box Views. changeItem still calls viewSet afterwards.
            it.zPostion = zPosition
            rewriteLayer(LayerUpdateInfo(it.parentLayer, RewriteType.Items))
        }

    //====================================================================
    // イベント
    //====================================================================
    fun updateTouchEvent(handleID: Long, touchEvent: ApiCallbackInterface?): Boolean = runOnMain {
        val item = findItem(handleID)
        // Passing null removes the callback. The result is false only when no item has this
        // handle.
        item?.touchEvent = touchEvent
        item != null
    }

    fun updateTextChangeEvent(handleID: Long, textChangeEvent: ApiCallbackInterface?): Boolean = runOnMain {
        val item = findItem(handleID)
        item?.textChangeEvent = textChangeEvent
        item != null
    }

    /**
     * タッチ位置のアイテムを前面から探す(シークバーはドラッグでシークする)
     *
     * @param contentX レイヤー上の座標(表示位置・倍率を戻したもの)
     * @param layout タッチされたView
     */
    fun drawingHitCheck(
        x: Float,
        y: Float,
        contentX: Float,
        contentY: Float,
        touchType: VideoPlayer_Content.TouchActionType,
        layout: ViewController.CustomRelativeLayout
    ): Pair<Boolean, ContainsResult?> {
        try {
            // Only layers on the touched view are searched, front first: highest zPosition, and
            // the newest handle among equals.
            val layers = m_layerList.filter { it.parentView == layout }
                .sortedWith(compareByDescending(LayerZPositionKey).thenByDescending(LayerHandleIdKey))
            // タッチでフェードアウトしたレイヤーを表示し直す(前回のドラッグは終える)
            if (touchType == VideoPlayer_Content.TouchActionType.Began) {
                // A new touch shows this view's faded layers again and restarts their timers, and
                // ends any drag left from an earlier touch.
                layers.filter { it.isFadeout }.forEach { it.resetFadeout() }
                m_dragSeekbar?.isSelected = false
                m_dragSeekbar = null
            }

            val drag = m_dragSeekbar
            // A drag continues on Move and End only for a seek bar on the touched view. It returns
            // before the normal search, so the finger may leave the bar.
            if (drag != null && drag.parentLayer.parentView == layout && touchType != VideoPlayer_Content.TouchActionType.Began) {
                val point = drag.toItemPoint(contentX, contentY)
                // Only x matters after undoing rotation and scale, and ratioAt clamps it to 0..1,
                // so dragging past either end gives 0 or 1.
                drag.dragRatio = drag.ratioAt(point.x)
                if (touchType == VideoPlayer_Content.TouchActionType.End) {
                    drag.isSelected = false
                    m_dragSeekbar = null
                    // The player seeks only when the touch ends. Until then dragRatio alone moves
                    // the drawn knob and time text.
                    seekToRatio(drag.dragRatio)
                }
                drag.parentLayer.imageView.invalidate()
                return Pair(true, containsResult(drag, PointF(point.x - drag.hc_startPoint.x, point.y - drag.hc_startPoint.y)))
            }

            for (layer in layers) {
                // Hidden and faded layers take no touches, so a faded layer's first tap falls
                // through to the layers beneath.
                if (layer.hiddenCheck()) {
                    continue
                }
                // Items are sorted ascending, so the reversed list tests the front item first. The
                // first hit wins.
                for (item in layer.itemList.asReversed()) {
                    if (item !is CanvasItem) {
                        continue
                    }
                    val reactivePoint = item.contains(contentX, contentY) ?: continue
                    // A drag starts only on Began inside the bar or knob touch area. A tap
                    // elsewhere on the frame is still reported as a hit but does not drag.
                    if (item is CanvasItemSeekbar && touchType == VideoPlayer_Content.TouchActionType.Began) {
                        val point = item.toItemPoint(contentX, contentY)
                        if (item.isDragStart(point)) {
                            item.isSelected = true
                            item.dragRatio = item.ratioAt(point.x)
                            m_dragSeekbar = item
                            layer.imageView.invalidate()
                        }
                    }
                    return Pair(true, containsResult(item, reactivePoint))
                }
            }
        } catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, "drawingHitCheck"), "Exception : $e")
        }
        return Pair(false, null)
    }

    /**
     * An item's own gestureEventPropagation overrides its layer's setting; null falls back to the
     * layer.
     */
    private fun containsResult(item: CanvasItem, reactivePoint: PointF) = ContainsResult(
        item.handleID,
        item.parentLayer.name,
        item.type,
        reactivePoint,
        item.touchEvent,
        item.gestureEventPropagation ?: item.parentLayer.gestureEventPropagation
    )

    //====================================================================
    // シークバー
    //====================================================================
    fun isSeekbarShow(): Boolean = runOnMain {
        // Only isHidden counts, so a seek bar on a faded-out layer still counts as shown.
        m_layerList.any { layer -> !layer.isHidden && layer.itemList.any { it is CanvasItemSeekbar } }
    }

    /**
     * 再生時間の反映(タイマースレッドから呼ばれる)
     */
    fun updateSeekbar(currentTime: Float, duration: Float, date: Date) {
        // The interval is measured from the previous update. On the first call no date exists, so
        // it stays 0 and seekbarTime does not interpolate.
        m_seekDate?.let { m_seekInterval = date.time - it.time }
        m_seekPrevTime = m_seekTime
        m_seekTime = currentTime
        m_seekDuration = duration
        m_seekDate = date
        invalidateSeekbar()
    }

    /**
     * 再生範囲の反映 : isEndTimeLimit が true なら end まで、それ以外は動画の長さまで
     */
    fun syncTimeRange(start: Double?, end: Double?, isEndTimeLimit: Boolean?) {
        // A null start means the range starts at 0, and a null isEndTimeLimit means false.
        m_rangeStart = start ?: 0.0
        m_rangeEnd = end
        m_isEndLimit = isEndTimeLimit ?: false
        invalidateSeekbar()
    }

    /**
     * ドックで親Viewの大きさが変わったとき、そのViewのレイヤー(シークバー)を合わせる
     */
    fun dockUpdateSeekbar(view: ViewController.CustomRelativeLayout) {
        m_layerList.filter { it.parentView == view }.forEach { rewriteLayer(LayerUpdateInfo(it, RewriteType.All)) }
    }

    private fun invalidateSeekbar() {
        // Posts the redraw to the UI thread without waiting. Only layers holding a seek bar are
        // invalidated.
        m_activity.runOnUiThread {
            m_layerList.filter { layer -> layer.itemList.any { it is CanvasItemSeekbar } }.forEach { it.imageView.invalidate() }
        }
    }

    /**
     * シークバーの表示時間 : (範囲の開始からの時間, 範囲の長さ)。isAnimation なら前回の時間から補間する
     */
    private fun seekbarTime(isAnimation: Boolean): Pair<Float, Float> {
        var current = m_seekTime
        val date = m_seekDate
        val interval = m_seekInterval
        // Interpolation example: previous time 10, current 11, interval 1000 ms, 250 ms since the
        // last update gives rate 0.25 and current 10.25. The rate is clamped, so it never
        // overshoots the latest time.
        if (isAnimation && date != null && interval > 0) {
            val rate = ((Date().time - date.time).toFloat() / interval).coerceIn(0f, 1f)
            current = m_seekPrevTime + (m_seekTime - m_seekPrevTime) * rate
        }
        val start = m_rangeStart.toFloat()
        val rangeEnd = m_rangeEnd
        // Both values are relative to the range start. For example, start 5 and end limit 65 give
        // length 60, and a current time of 35 gives 30.
        val end = if (m_isEndLimit && rangeEnd != null) rangeEnd.toFloat() else m_seekDuration
        return Pair(current - start, end - start)
    }

    private fun seekToRatio(ratio: Float) {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "seekToRatio")
        val player = m_videoPlayer ?: return
        val (_, length) = seekbarTime(false)
        // The ratio maps back into the range: start 5, length 60 and ratio 0.5 give 35 seconds.
        val time = m_rangeStart.toFloat() + length * ratio
        // プレーヤー初期化中はシークしない
        if (!m_editPlayerLock.tryAcquire()) {
            // Returns without seeking while lockEditPlayer holds the permit, so the dropped drag
            // is not retried.
            Log.d(logHeader, "player locked")
            return
        }
        try {
            // The stored times are set only when the seek succeeds, so the bar shows the target at
            // once and not the old time until the next updateSeekbar.
            if (player.seekPlayer(time.toDouble(), false)) {
                m_seekPrevTime = time
                m_seekTime = time
            }
        } finally {
            m_editPlayerLock.release()
        }
    }

    //====================================================================
    // Paint
    //====================================================================
    /**
     * 線のPaint : 幅・破線はレイヤーの倍率で換算する。幅0は何も描かない(ヘアラインにしない)
     *
     * @return first : 描画される(幅と不透明度がある)か
     */
    fun createPaint(
        width: Float,
        lineColor: Int,
        dash: List<Float>?,
        lineCap: String? = null,
        isEraser: Boolean = false,
        parentLayer: CanvasLayer? = null
    ): Pair<Boolean, Paint> {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        // The width is scaled by the layer's stage scale. For example, width 3 at scale 2 strokes
        // 6 px; without a layer the value is used as is.
        val scaledWidth = parentLayer?.scalingValue(width) ?: width
        paint.strokeWidth = scaledWidth
        // A scaled width of 0 or less makes the colour transparent.
        paint.color = if (scaledWidth > 0f) lineColor else Color.TRANSPARENT
        paint.strokeCap = when (lineCap) {
            "round" -> Paint.Cap.ROUND
            "square" -> Paint.Cap.SQUARE
            else -> Paint.Cap.BUTT
        }
        if (!dash.isNullOrEmpty()) {
            // 奇数個の場合は2回繰り返す
            val intervals = if (dash.size % 2 == 1) dash + dash else dash
            // DashPathEffect needs an even count, so [4, 2, 1] becomes [4, 2, 1, 4, 2, 1] before
            // each value is scaled.
            paint.pathEffect = DashPathEffect(intervals.map { parentLayer?.scalingValue(it) ?: it }.toFloatArray(), 0f)
        }
        if (isEraser) {
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        // first is false when the width is not positive or the colour's alpha is 0, so callers can
        // skip an invisible stroke.
        return Pair(Color.alpha(paint.color) > 0, paint)
    }

    /**
     * 塗りのPaint
     *
     * @return first : 描画される(不透明度がある)か
     */
    fun createFillPaint(fillColor: Int, isEraser: Boolean = false, parentLayer: CanvasLayer? = null): Pair<Boolean, Paint> {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.color = fillColor
        if (isEraser) {
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        return Pair(Color.alpha(fillColor) > 0, paint)
    }

    /**
     * 文字のPaint : style の fontName(フォントリソース), fontSize, fillColor(既定は黒)
     */
    private fun createTextPaint(style: Map<String, Any?>?, parentLayer: CanvasLayer): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // fontSize defaults to 16 API units before scaling, so a layer at scale 2 draws 32 px
        // text.
        paint.textSize = parentLayer.scalingValue(numberOf(style, "fontSize", 16f))
        paint.typeface = (style?.get("fontName") as String?)?.let { Common_Utils.getFont(it) } ?: Typeface.DEFAULT
        paint.color = colorOf(style?.get("fillColor"), Color.BLACK)
        return paint
    }

    /**
     * 角丸矩形をスタイル(fillColor, lineWidth, lineColor, cornerRadius)で描く
     */
    private fun drawStyledRect(canvas: Canvas, rect: RectF, style: Map<String, Any?>?, parentLayer: CanvasLayer) {
        if (style == null) {
            return
        }
        // colorOf defaults to transparent and lineWidth to 0, so a style with no colours draws
        // nothing visible.
        val radius = parentLayer.scalingValue(numberOf(style, "cornerRadius"))
        canvas.drawRoundRect(rect, radius, radius, createFillPaint(colorOf(style["fillColor"]), parentLayer = parentLayer).second)
        canvas.drawRoundRect(rect, radius, radius, createPaint(numberOf(style, "lineWidth"), colorOf(style["lineColor"]), null, parentLayer = parentLayer).second)
    }

    /**
     * Main-thread callers run the block directly. Other threads block in runBlocking until the
     * main thread has run it. Calling runBlocking(Dispatchers.Main) from the main thread would
     * wait on the very thread that has to run the block.
     */
    private fun <T> runOnMain(block: () -> T): T =
        if (Common_Utils.isMainThread()) block() else runBlocking(Dispatchers.Main) { block() }

    //====================================================================
    // レイヤー
    //====================================================================
    /**
     * 描画レイヤー : 親ViewのステージサイズのRelativeLayoutと、アイテムを描くImageView
     */
    class CanvasLayer(
        val controller: CanvasController,
        val name: String,
        var parentView: ViewController.CustomRelativeLayout,
        val handleID: Long
    ) {
        var zPosition: Int = 0
        /**
         * Holds the main canvas plus the drawn items, sorted by sortItems. Drawing goes front to
         * back from the end, and hit testing searches from the end.
         */
        val itemList: MutableList<CanvasItemInterface> = mutableListOf()
        val layout: RelativeLayout = RelativeLayout(controller.m_context)
        val imageView: LayerImageView = LayerImageView(controller.m_context, this)
        val mainCanvas = CanvasItemMainCanvas(this)
        /**
         * Extra Views added through addSubViewItems. rewriteLayer brings them in front of text
         * boxes.
         */
        val subViewItems: MutableList<View> = mutableListOf()
        var gestureEventPropagation = true

        // hideAllLayer による非表示
        var isHidden = false
        // フェードアウトによる非表示
        var isFadeHidden = false
        var isFadeout = false
        val fadeoutTime = s_FadeoutTime
        val fadeoutAnimationTime = s_FadeoutAnimationTime

        private var timer: Timer? = null
        private var fadeoutTask: FadeoutTimerTask? = null
        private var animationTask: AnimationTimerTask? = null

        init {
            // The main canvas is added first and the layout attached at once, but the layout gets
            // its size, margins and scale only in relayout.
            itemList.add(mainCanvas)
            parentView.addView(layout)
        }

        /**
         * API単位の値をステージ座標に換算する
         */
        fun scalingValue(value: Float): Float = (value * parentView.getStageScale()).toFloat()

        /**
         * 親Viewのステージに合わせて配置(表示位置・倍率は親Viewのもの)
         */
        fun relayout() {
            // The layer matches the parent's stage size and margins and takes its view scale, so
            // stage coordinates are the same for every layer on that view.
            val stageSize = parentView.getStageSize()
            val margin = parentView.getStageMargin()
            val params = RelativeLayout.LayoutParams(stageSize.first, stageSize.second)
            params.setMargins(margin.left.toInt(), margin.top.toInt(), margin.right.toInt(), margin.bottom.toInt())
            layout.layoutParams = params
            val scale = parentView.getViewScale().toFloat()
            layout.scaleX = scale
            layout.scaleY = scale
            // Elevation from zPosition makes Android draw higher layers above their siblings in
            // the parent view.
            layout.z = zPosition.toFloat()
        }

        /**
         * Detaches from whichever parent currently holds the layout, then attaches to the new one.
         * initLayer then relayouts it.
         */
        fun changeParent(view: ViewController.CustomRelativeLayout) {
            (layout.parent as ViewGroup?)?.removeView(layout)
            parentView = view
            view.addView(layout)
        }

        fun sortItems() {
            // Sort priority is the main-canvas key, then item zPostion, then handleID, so equal-z
            // items keep creation order.
            itemList.sortWith(compareBy(MainCanvasSortKey, ZPositionSortKey, HandleIdSortKey))
        }

        fun drawItems(canvas: Canvas) {
            // Iterates a copy, so a change to itemList during the draw loop does not disturb the
            // iteration.
            itemList.toList().forEach { (it as? CanvasItem)?.draw(canvas) }
        }

        /**
         * 画像出力(GetImageBlock)での描画先 : 親Viewの表示領域を w x h に出力したときのレイヤーの位置
         */
        fun getDestRect(w: Int, h: Int, scale: Float, x: Float, y: Float): RectF {
            val layoutSize = parentView.getLayoutSize()
            // Output scale per axis: a 1920-wide output of a 960-wide layout gives 2. x and y
            // shift the layer by the shown area's origin before scaling.
            val scaleW = (w / layoutSize.width).toFloat()
            val scaleH = (h / layoutSize.height).toFloat()
            return RectF(
                -x * scaleW,
                -y * scaleH,
                (layout.width * scale - x) * scaleW,
                (layout.height * scale - y) * scaleH
            )
        }

        fun addSubViewItems(view: View) {
            // Only Views without a parent are attached, but every View passed in is tracked for
            // bringToFront.
            if (view.parent == null) {
                layout.addView(view)
            }
            subViewItems.add(view)
        }

        fun hide() {
            isHidden = true
            layout.visibility = View.GONE
        }

        fun show() {
            isHidden = false
            // isHidden and isFadeHidden are separate, so showing a layer that is still faded makes
            // it INVISIBLE, not VISIBLE.
            layout.visibility = if (isFadeHidden) View.INVISIBLE else View.VISIBLE
        }

        /**
         * フェードアウト完了 : 非表示にする
         */
        fun toHidden() {
            isFadeHidden = true
            // A layer hidden by hide() stays GONE; the fade only records its state.
            if (!isHidden) {
                layout.visibility = View.INVISIBLE
            }
        }

        fun hiddenCheck(): Boolean = isHidden || isFadeHidden

        /**
         * 表示し直し、フェードアウトするレイヤーならタイマーを掛け直す
         */
        fun resetFadeout() {
            fadeoutTask?.cancel()
            fadeoutTask = null
            // The listener is removed before cancelling, so the cancelled fade animation's end
            // callback cannot hide the layer again.
            layout.animate().setListener(null).cancel()
            layout.alpha = 1f
            isFadeHidden = false
            if (!isHidden) {
                layout.visibility = View.VISIBLE
            }
            if (isFadeout) {
                // The one-shot fade task runs after fadeoutTime: 3.0 s schedules it at 3000 ms.
                fadeoutTask = FadeoutTimerTask(this).also { getTimer().schedule(it, (fadeoutTime * 1000).toLong()) }
            }
        }

        fun fadeoutNow() {
            fadeoutTask?.cancel()
            fadeoutTask = null
            layout.animate().setListener(null).cancel()
            // The layer goes straight to transparent and hidden with no animation; no timer is
            // armed.
            layout.alpha = 0f
            toHidden()
        }

        /**
         * 動くアイテム(スプライトシート、アニメーションするシークバー)がある間だけ再描画タイマーを動かす
         */
        fun updateAnimation() {
            val isAnimation = itemList.any {
                (it is CanvasItemBase64Image && it.imageType == Base64ImageType.spritesheet) || (it is CanvasItemSeekbar && it.isAnimation)
            }
            if (isAnimation && animationTask == null) {
                // One fixed-rate task per layer, every 33 ms (about 30 redraws per second),
                // running while any spritesheet image or animated seek bar remains.
                animationTask = AnimationTimerTask(controller, this).also { getTimer().scheduleAtFixedRate(it, 0, s_AnimationInterval) }
            } else if (!isAnimation) {
                animationTask?.cancel()
                animationTask = null
            }
        }

        /**
         * Created lazily as a daemon Timer and shared by the fade and animation tasks of this
         * layer.
         */
        private fun getTimer(): Timer = timer ?: Timer(true).also { timer = it }

        /**
         * 破棄 : タイマーを止め、アイテムとViewを外す
         */
        fun release() {
            // Cancelling the Timer ends all its tasks; a cancelled Timer cannot schedule again, so
            // the field is cleared and getTimer would build a new one.
            timer?.cancel()
            timer = null
            fadeoutTask = null
            animationTask = null
            layout.animate().setListener(null).cancel()
            itemList.forEach { it.viewClear() }
            itemList.clear()
            subViewItems.clear()
            layout.removeAllViews()
            (layout.parent as ViewGroup?)?.removeView(layout)
        }
    }

    /**
     * レイヤーのアイテムを描くImageView
     */
    class LayerImageView(context: Context, private val layer: CanvasLayer) : ImageView(context) {
        init {
            // Ensures onDraw runs even with no drawable set, since the items are drawn only there.
            setWillNotDraw(false)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            layer.drawItems(canvas)
        }
    }

    /**
     * メインキャンバス : レイヤーのImageView
     */
    class CanvasItemMainCanvas(private val parentLayer: CanvasLayer) : CanvasItemInterface {
        override val handleID: Long = parentLayer.handleID
        override val isMainCanvas = true
        override var zPostion = 0

        override fun viewClear() {
            parentLayer.layout.removeView(parentLayer.imageView)
        }

        override fun viewSet() {
            // Added at index 0, below any text box or sub View, and only when not already
            // attached.
            if (parentLayer.imageView.parent == null) {
                parentLayer.layout.addView(parentLayer.imageView, 0, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            parentLayer.imageView.invalidate()
        }
    }

    //====================================================================
    // アイテム
    //====================================================================
    /**
     * 描画アイテム共通 : 当たり判定用ビットマップ(hc_bitmap)をそのまま描く。回転・拡大はその中心が基準
     */
    abstract class CanvasItem(val parentLayer: CanvasLayer, final override val handleID: Long, val type: String) : CanvasItemInterface {
        override val isMainCanvas = false
        override var zPostion = 0
        /**
         * Null means the layer's gestureEventPropagation applies in hit results.
         */
        var gestureEventPropagation: Boolean? = null
        var touchEvent: ApiCallbackInterface? = null
        var textChangeEvent: ApiCallbackInterface? = null
        var rotationAngle = 0f
        var scale = 1f

        // 当たり判定(レイヤー座標) : hc_startPointが描画の基準点、offsetがビットマップの左上
        var startShift = PointF(0f, 0f)
        var bmpSize = SizeF(0f, 0f)
        /**
         * The bitmap is larger than the shape by startShift on each side so strokes fit. offset =
         * hc_startPoint - startShift is its top-left in layer coordinates.
         */
        var hc_startPoint = PointF(0f, 0f)
        var offset = PointF(0f, 0f)
        var hc_bitmap: Bitmap? = null
        /**
         * Reset makes draw and contains rebuild the bitmap on first use; remakeHitCheck sets Done.
         */
        var pointResetState = PointResetState.Reset
        var paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /**
         * レイヤーの倍率で当たり判定用ビットマップを作り直す
         */
        abstract fun remakeHitCheck()

        /**
         * 基準点を(x, y)(API単位)へ移す
         */
        abstract fun moveTo(x: Float, y: Float)

        fun transform(): Matrix {
            val matrix = Matrix()
            // Scale, then rotation, both about the bitmap centre. A 100x50 bitmap at offset (10,
            // 20) turns about (60, 45).
            val centerX = offset.x + bmpSize.width / 2f
            val centerY = offset.y + bmpSize.height / 2f
            matrix.setScale(scale, scale, centerX, centerY)
            matrix.postRotate(rotationAngle, centerX, centerY)
            return matrix
        }

        /**
         * レイヤー座標を回転・拡大前の座標に戻す
         */
        fun toItemPoint(x: Float, y: Float): PointF {
            val inverse = Matrix()
            // If the matrix cannot be inverted (scale 0), invert leaves inverse as identity and
            // the point is used unchanged.
            transform().invert(inverse)
            val point = floatArrayOf(x, y)
            inverse.mapPoints(point)
            return PointF(point[0], point[1])
        }

        open fun draw(canvas: Canvas) {
            if (pointResetState != PointResetState.Done) {
                remakeHitCheck()
            }
            val bitmap = hc_bitmap ?: return
            canvas.save()
            canvas.concat(transform())
            // Drawn at offset in layer coordinates; the canvas matrix supplies rotation and scale.
            canvas.drawBitmap(bitmap, offset.x, offset.y, null)
            canvas.restore()
        }

        /**
         * 当たり判定 : ビットマップのその位置が透明でなければ当たり
         *
         * @return 当たった位置(基準点から)、外れはnull
         */
        open fun contains(x: Float, y: Float): PointF? {
            if (pointResetState != PointResetState.Done) {
                remakeHitCheck()
            }
            val bitmap = hc_bitmap ?: return null
            val point = toItemPoint(x, y)
            // toInt truncates toward zero, so points just left of or above the bitmap still map to
            // 0 and are tested.
            val bitmapX = (point.x - offset.x).toInt()
            val bitmapY = (point.y - offset.y).toInt()
            if (bitmapX < 0 || bitmapY < 0 || bitmapX >= bitmap.width || bitmapY >= bitmap.height) {
                return null
            }
            // Transparent pixels miss, so the empty inside of an unfilled rectangle or the gaps of
            // a dashed line are not hits.
            if (Color.alpha(bitmap.getPixel(bitmapX, bitmapY)) == 0) {
                return null
            }
            // The hit position is returned relative to the item's reference point, unrotated and
            // unscaled.
            return PointF(point.x - hc_startPoint.x, point.y - hc_startPoint.y)
        }

        fun createBitmap(): Canvas {
            // Each dimension is at least 1, since Bitmap.createBitmap rejects 0. An empty shape
            // still gets a 1x1 transparent bitmap.
            val bitmap = Bitmap.createBitmap(max(1, bmpSize.width.toInt()), max(1, bmpSize.height.toInt()), Bitmap.Config.ARGB_8888)
            hc_bitmap = bitmap
            return Canvas(bitmap)
        }

        override fun viewClear() {
            hc_bitmap = null
            pointResetState = PointResetState.Reset
        }

        override fun viewSet() {
            parentLayer.imageView.invalidate()
        }
    }

    /**
     * 線・塗りのスタイルを持つアイテム : lineWidth, lineColor, fillColor, cornerRadius, dash, lineCap
     */
    abstract class CanvasItemShape(parentLayer: CanvasLayer, handleID: Long, type: String, style: Map<String, Any?>?) :
        CanvasItem(parentLayer, handleID, type) {
        /**
         * Missing style keys give width 0, transparent colours and corner radius 0. A non-number
         * dash entry throws and fails the draw.
         */
        var width = numberOf(style, "lineWidth")
        var lineColor = colorOf(style?.get("lineColor"))
        var fillColor = colorOf(style?.get("fillColor"))
        var cornerRadius = numberOf(style, "cornerRadius")
        var dash: List<Float>? = (style?.get("dash") as List<*>?)?.map { (it as Number).toFloat() }
        var lineCap: String? = style?.get("lineCap") as String?
    }

    class CanvasItemLine(parentLayer: CanvasLayer, handleID: Long, var listPoint: List<PointF>, var controlPoint: PointF?, style: Map<String, Any?>?) :
        CanvasItemShape(parentLayer, handleID, "Line", style) {
        override fun remakeHitCheck() {
            paint = parentLayer.controller.createPaint(width, lineColor, dash, lineCap, parentLayer = parentLayer).second
            remakeContainsParam()
        }

        override fun moveTo(x: Float, y: Float) {
            // The whole line, control point included, moves by the offset that brings its first
            // point to (x, y).
            val dx = x - listPoint[0].x
            val dy = y - listPoint[0].y
            listPoint = listPoint.map { PointF(it.x + dx, it.y + dy) }
            controlPoint = controlPoint?.let { PointF(it.x + dx, it.y + dy) }
        }
    }

    class CanvasItemRect(parentLayer: CanvasLayer, handleID: Long, var origin: PointF, var size: SizeF, style: Map<String, Any?>?, private val isOval: Boolean) :
        CanvasItemShape(parentLayer, handleID, if (isOval) "Oval" else "Rect", style) {
        override fun remakeHitCheck() {
            val scaledWidth = parentLayer.scalingValue(width)
            // Example at scale 1: width 2 gives startShift 2, a 100x50 rect gives a 104x54 bitmap,
            // and origin (10, 10) gives offset (8, 8).
            startShift = PointF(scaledWidth / 2f + 1f, scaledWidth / 2f + 1f)
            val scaledSize = SizeF(parentLayer.scalingValue(size.width), parentLayer.scalingValue(size.height))
            bmpSize = SizeF(scaledSize.width + startShift.x * 2f, scaledSize.height + startShift.y * 2f)
            hc_startPoint = PointF(parentLayer.scalingValue(origin.x), parentLayer.scalingValue(origin.y))
            offset = PointF(hc_startPoint.x - startShift.x, hc_startPoint.y - startShift.y)
            val canvas = createBitmap()
            val rect = RectF(startShift.x, startShift.y, startShift.x + scaledSize.width, startShift.y + scaledSize.height)
            val stroke = parentLayer.controller.createPaint(width, lineColor, dash, lineCap, parentLayer = parentLayer).second
            val fill = parentLayer.controller.createFillPaint(fillColor, parentLayer = parentLayer).second
            if (isOval) {
                // Fill is drawn first, so the stroke stays visible on top.
                canvas.drawOval(rect, fill)
                canvas.drawOval(rect, stroke)
            } else {
                val radius = parentLayer.scalingValue(cornerRadius)
                canvas.drawRoundRect(rect, radius, radius, fill)
                canvas.drawRoundRect(rect, radius, radius, stroke)
            }
            pointResetState = PointResetState.Done
        }

        override fun moveTo(x: Float, y: Float) {
            origin = PointF(x, y)
        }
    }

    class CanvasItemArc(
        parentLayer: CanvasLayer,
        handleID: Long,
        var origin: PointF,
        var radius: Float,
        var startAngle: Float,
        var endAngle: Float,
        style: Map<String, Any?>?
    ) : CanvasItemShape(parentLayer, handleID, "Arc", style) {
        override fun remakeHitCheck() {
            remakeContainsParam(parentLayer.controller)
        }

        override fun moveTo(x: Float, y: Float) {
            origin = PointF(x, y)
        }
    }

    /**
     * 多角形(閉じて塗る)と折れ線(閉じない)
     */
    class CanvasItemPolygon(parentLayer: CanvasLayer, handleID: Long, var points: List<PointF>, style: Map<String, Any?>?, private val isClosed: Boolean) :
        CanvasItemShape(parentLayer, handleID, if (isClosed) "Polygon" else "PolygonalLine", style) {
        override fun remakeHitCheck() {
            val scaled = points.map { PointF(parentLayer.scalingValue(it.x), parentLayer.scalingValue(it.y)) }
            // The bitmap box is the bounding box of the scaled points; hc_startPoint is its
            // top-left, not the first point.
            val startX = scaled.minOf { it.x }
            val startY = scaled.minOf { it.y }
            // 角(マイター)が線幅の半分より外に出るため、線幅の2倍を余白にする
            val scaledWidth = parentLayer.scalingValue(width)
            // Example: width 3 gives a margin of 7 px on each side of the bounding box.
            startShift = PointF(scaledWidth * 2f + 1f, scaledWidth * 2f + 1f)
            bmpSize = SizeF(scaled.maxOf { it.x } - startX + startShift.x * 2f, scaled.maxOf { it.y } - startY + startShift.y * 2f)
            hc_startPoint = PointF(startX, startY)
            offset = PointF(hc_startPoint.x - startShift.x, hc_startPoint.y - startShift.y)
            val canvas = createBitmap()
            val path = Path()
            // Points are shifted into bitmap coordinates by subtracting offset.
            scaled.forEachIndexed { index, point ->
                if (index == 0) path.moveTo(point.x - offset.x, point.y - offset.y) else path.lineTo(point.x - offset.x, point.y - offset.y)
            }
            // Only a closed polygon is filled. A polygonal line draws its stroke alone and ignores
            // fillColor.
            if (isClosed) {
                path.close()
                canvas.drawPath(path, parentLayer.controller.createFillPaint(fillColor, parentLayer = parentLayer).second)
            }
            canvas.drawPath(path, parentLayer.controller.createPaint(width, lineColor, dash, lineCap, parentLayer = parentLayer).second)
            pointResetState = PointResetState.Done
        }

        override fun moveTo(x: Float, y: Float) {
            // All points move by the offset that brings the first point to (x, y).
            val dx = x - points[0].x
            val dy = y - points[0].y
            points = points.map { PointF(it.x + dx, it.y + dy) }
        }
    }

    open class CanvasItemImage(parentLayer: CanvasLayer, handleID: Long, var origin: PointF, var size: SizeF, val bitmap: Bitmap, type: String = "Image") :
        CanvasItem(parentLayer, handleID, type) {
        override fun remakeHitCheck() {
            remakeContainsParam()
        }

        override fun moveTo(x: Float, y: Float) {
            origin = PointF(x, y)
        }
    }

    class CanvasItemBase64Image(
        parentLayer: CanvasLayer,
        handleID: Long,
        origin: PointF,
        size: SizeF,
        bitmap: Bitmap,
        val imageType: Base64ImageType,
        val frameSize: Size,
        private val frameRate: Float
    ) : CanvasItemImage(parentLayer, handleID, origin, size, bitmap, "Base64Image") {
        /**
         * The clock starts when the item is built, so replacing a spritesheet restarts it at frame
         * 0.
         */
        private val startTime = SystemClock.uptimeMillis()

        override fun remakeHitCheck() {
            remakeContainsParam()
        }

        /**
         * スプライトシートは経過時間のコマを描く(左上から行順)
         */
        override fun draw(canvas: Canvas) {
            if (imageType != Base64ImageType.spritesheet) {
                super.draw(canvas)
                return
            }
            if (pointResetState != PointResetState.Done) {
                remakeHitCheck()
            }
            // Example: a 512x256 sheet with 128x128 frames gives 4 columns, 2 rows, 8 frames. At
            // 30 fps after 1000 ms, frame 30 % 8 = 6, which is left 256, top 128.
            val columns = max(1, bitmap.width / max(1, frameSize.width))
            val frameCount = max(1, columns * max(1, bitmap.height / max(1, frameSize.height)))
            val frame = ((SystemClock.uptimeMillis() - startTime) * frameRate / 1000f).toLong() % frameCount
            val left = (frame % columns).toInt() * frameSize.width
            val top = (frame / columns).toInt() * frameSize.height
            canvas.save()
            canvas.concat(transform())
            // The frame is drawn at hc_startPoint with the scaled item size, using the item paint,
            // which has bitmap filtering on.
            canvas.drawBitmap(
                bitmap,
                Rect(left, top, left + frameSize.width, top + frameSize.height),
                RectF(hc_startPoint.x, hc_startPoint.y, hc_startPoint.x + parentLayer.scalingValue(size.width), hc_startPoint.y + parentLayer.scalingValue(size.height)),
                paint
            )
            canvas.restore()
        }
    }

    class CanvasItemText(parentLayer: CanvasLayer, handleID: Long, var text: String, var origin: PointF, private val style: Map<String, Any?>?) :
        CanvasItemShape(parentLayer, handleID, "Text", style) {
        override fun remakeHitCheck() {
            val fill = parentLayer.controller.createTextPaint(style, parentLayer)
            val stroke = parentLayer.controller.createPaint(width, lineColor, dash, lineCap, parentLayer = parentLayer).second
            // The stroke takes the fill's size and typeface, so the outline lies exactly on the
            // glyphs.
            stroke.textSize = fill.textSize
            stroke.typeface = fill.typeface
            val lines = text.split("\n")
            val metrics = fill.fontMetrics
            // ascent is negative, so descent - ascent is the full line height.
            val lineHeight = metrics.descent - metrics.ascent
            val scaledWidth = parentLayer.scalingValue(width)
            startShift = PointF(scaledWidth / 2f + 1f, scaledWidth / 2f + 1f)
            // The width comes from the widest line and the height from the line count, plus the
            // stroke margin on both sides.
            bmpSize = SizeF(lines.maxOf { fill.measureText(it) } + startShift.x * 2f, lineHeight * lines.size + startShift.y * 2f)
            hc_startPoint = PointF(parentLayer.scalingValue(origin.x), parentLayer.scalingValue(origin.y))
            offset = PointF(hc_startPoint.x - startShift.x, hc_startPoint.y - startShift.y)
            val canvas = createBitmap()
            lines.forEachIndexed { index, line ->
                val baseline = startShift.y - metrics.ascent + lineHeight * index
                canvas.drawText(line, startShift.x, baseline, fill)
                canvas.drawText(line, startShift.x, baseline, stroke)
            }
            pointResetState = PointResetState.Done
        }

        override fun moveTo(x: Float, y: Float) {
            origin = PointF(x, y)
        }
    }

    /**
     * テキストボックス : レイヤーに置くEditText
     */
    class CanvasItemTextBox(
        parentLayer: CanvasLayer,
        handleID: Long,
        text: String?,
        var origin: PointF,
        var size: SizeF,
        editable: Boolean,
        private val fontStyle: Map<String, Any?>?,
        inputStyle: Map<String, Any?>?,
        private val boxStyle: Map<String, Any?>?,
        reuseEditText: CustomEditText?
    ) : CanvasItem(parentLayer, handleID, "TextBox") {

        class CustomEditText(context: Context) : EditText(context) {
            // タッチ開始を受けたテキストボックス(ViewControllerが設定)
            var isTouchBegan = false
            var owner: CanvasItemTextBox? = null
            /**
             * True only inside setTextSilently, so text set by code does not fire textChangeEvent.
             */
            private var isSetting = false

            init {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        if (!isSetting) {
                            owner?.textChanged(s?.toString() ?: "")
                        }
                    }
                })
            }

            fun setTextSilently(value: String) {
                isSetting = true
                setText(value)
                isSetting = false
            }
        }

        /**
         * Reusing the EditText on update keeps its typed text, cursor and focus.
         */
        val editText: CustomEditText = reuseEditText ?: CustomEditText(parentLayer.controller.m_context)

        init {
            // Reassigning owner makes the new item receive text changes, and lets removeItem(old)
            // keep the View.
            editText.owner = this
            // 更新でtextが無ければ入力中の文字を残す
            if (text != null || reuseEditText == null) {
                // A new box with null text starts empty; an update with null text keeps what was
                // typed.
                editText.setTextSilently(text ?: "")
            }
            // Unknown or missing inputType names fall back to plain text.
            editText.inputType = when (inputStyle?.get("inputType") as String?) {
                "number" -> InputType.TYPE_CLASS_NUMBER
                "decimal" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                else -> InputType.TYPE_CLASS_TEXT
            }
            // Without maxLength an empty filter array is set, which also removes a limit kept on a
            // reused EditText.
            editText.filters = (inputStyle?.get("maxLength") as Number?)?.let { arrayOf<InputFilter>(InputFilter.LengthFilter(it.toInt())) } ?: arrayOf<InputFilter>()
            // A non-editable box takes no focus, cursor or long press.
            editText.isFocusable = editable
            editText.isFocusableInTouchMode = editable
            editText.isCursorVisible = editable
            editText.isLongClickable = editable
        }

        fun textChanged(value: String) {
            // Fires only when a callback is registered, with this controller's id and the item's
            // handle.
            textChangeEvent?.onSuccess(
                VideoPlayer_Content.ErrorCode.Success,
                "textChangeEventListener",
                true,
                Common_Utils.AddtionalCallback_String("target", parentLayer.controller.m_id),
                Common_Utils.AddtionalCallback_String("handleID", handleID.toString()),
                Common_Utils.AddtionalCallback_String("text", value)
            )
        }

        override fun remakeHitCheck() {
            hc_startPoint = PointF(parentLayer.scalingValue(origin.x), parentLayer.scalingValue(origin.y))
            // No bitmap is made; offset equals hc_startPoint, and the box size is only scaled.
            offset = hc_startPoint
            bmpSize = SizeF(parentLayer.scalingValue(size.width), parentLayer.scalingValue(size.height))
            pointResetState = PointResetState.Done
        }

        // Viewなのでレイヤーには描かない
        override fun draw(canvas: Canvas) {}

        override fun contains(x: Float, y: Float): PointF? {
            if (pointResetState != PointResetState.Done) {
                remakeHitCheck()
            }
            val point = toItemPoint(x, y)
            // The test is a plain rectangle, so the whole box is hit, padding included.
            if (!RectF(offset.x, offset.y, offset.x + bmpSize.width, offset.y + bmpSize.height).contains(point.x, point.y)) {
                return null
            }
            return PointF(point.x - hc_startPoint.x, point.y - hc_startPoint.y)
        }

        override fun moveTo(x: Float, y: Float) {
            origin = PointF(x, y)
        }

        // Viewは置いたまま(入力中のフォーカスを保つ)、位置・大きさだけ作り直す
        override fun viewClear() {
            pointResetState = PointResetState.Reset
        }

        override fun viewSet() {
            remakeHitCheck()
            // The View is placed, rotated and scaled directly because it is not drawn through
            // transform(). A View's default pivot is its centre, which matches transform().
            editText.layoutParams = RelativeLayout.LayoutParams(bmpSize.width.toInt(), bmpSize.height.toInt())
            editText.x = hc_startPoint.x
            editText.y = hc_startPoint.y
            editText.rotation = rotationAngle
            editText.scaleX = scale
            editText.scaleY = scale
            // Pixel units, because the value is already scaled to the stage.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, parentLayer.scalingValue(numberOf(fontStyle, "fontSize", 16f)))
            editText.typeface = (fontStyle?.get("fontName") as String?)?.let { Common_Utils.getFont(it) } ?: Typeface.DEFAULT
            editText.setTextColor(colorOf(fontStyle?.get("fillColor"), Color.BLACK))
            val background = GradientDrawable()
            background.setColor(colorOf(boxStyle?.get("fillColor")))
            val lineWidth = parentLayer.scalingValue(numberOf(boxStyle, "lineWidth"))
            // A stroke is set only for a positive scaled width.
            if (lineWidth > 0f) {
                background.setStroke(lineWidth.roundToInt(), colorOf(boxStyle?.get("lineColor")))
            }
            background.cornerRadius = parentLayer.scalingValue(numberOf(boxStyle, "cornerRadius"))
            editText.background = background
            val padding = subMap(boxStyle, "padding")
            editText.setPadding(
                parentLayer.scalingValue(numberOf(padding, "left")).toInt(),
                parentLayer.scalingValue(numberOf(padding, "top")).toInt(),
                parentLayer.scalingValue(numberOf(padding, "right")).toInt(),
                parentLayer.scalingValue(numberOf(padding, "bottom")).toInt()
            )
            // Moves the EditText into this layer's layout when it is attached elsewhere, for
            // example after layerName moved the item to another layer.
            if (editText.parent != parentLayer.layout) {
                (editText.parent as ViewGroup?)?.removeView(editText)
                parentLayer.layout.addView(editText)
            }
        }
    }

    /**
     * シークバー : 枠、バー(全体と再生済み)、つまみ、時間表示。時間は CanvasController が持つ
     */
    class CanvasItemSeekbar(
        parentLayer: CanvasLayer,
        handleID: Long,
        var origin: PointF,
        var size: SizeF,
        private val backgroundStyle: Map<String, Any?>?,
        private val barStyle: Map<String, Any?>?,
        private val cursorStyle: Map<String, Any?>?,
        private val timeTextStyle: Map<String, Any?>?
    ) : CanvasItem(parentLayer, handleID, "Seekbar") {
        /**
         * Fixed when the item is built, so changing isAnimation needs a redraw through
         * drawSeekbar.
         */
        val isAnimation = (barStyle?.get("isAnimation") == true) || (cursorStyle?.get("isAnimation") == true)
        // ドラッグ中
        var isSelected = false
        /**
         * Ratio 0..1 under the finger; it replaces playback time while isSelected is true.
         */
        var dragRatio = 0f

        override fun remakeHitCheck() {
            hc_startPoint = PointF(parentLayer.scalingValue(origin.x), parentLayer.scalingValue(origin.y))
            // Like a text box, the seek bar uses no bitmap: the frame is the scaled origin and
            // size.
            offset = hc_startPoint
            bmpSize = SizeF(parentLayer.scalingValue(size.width), parentLayer.scalingValue(size.height))
            pointResetState = PointResetState.Done
        }

        private fun frameRect() = RectF(offset.x, offset.y, offset.x + bmpSize.width, offset.y + bmpSize.height)

        private fun insetRect(style: Map<String, Any?>?): RectF {
            val padding = subMap(style, "padding")
            val frame = frameRect()
            // Each side is pulled in by its scaled padding; missing padding keys are 0.
            return RectF(
                frame.left + parentLayer.scalingValue(numberOf(padding, "left")),
                frame.top + parentLayer.scalingValue(numberOf(padding, "top")),
                frame.right - parentLayer.scalingValue(numberOf(padding, "right")),
                frame.bottom - parentLayer.scalingValue(numberOf(padding, "bottom"))
            )
        }

        /**
         * Drag ratios and the knob use the background bar's padding, so they follow the full bar
         * and not the foreground's inset.
         */
        private fun barRect() = insetRect(subMap(barStyle, "background"))

        /**
         * A selected knob falls back to the normal style when no selected style is given; with
         * neither, no knob is drawn.
         */
        private fun knobStyle() = (if (isSelected) subMap(cursorStyle, "selected") else null) ?: subMap(cursorStyle, "normal")

        private fun knobRadius() = parentLayer.scalingValue(numberOf(knobStyle(), "radius"))

        private fun knobCenter(ratio: Float): PointF {
            val bar = barRect()
            // Example: bar left 10, width 200, ratio 0.5 gives x 110.
            var x = bar.left + bar.width() * ratio
            val radius = knobRadius()
            // notExceedBar : つまみをバーの中に収める
            if (cursorStyle?.get("notExceedBar") == true && bar.width() > radius * 2f) {
                // With notExceedBar and radius 8, x is clamped to 18..202, so the knob stays
                // inside the bar. This applies only when the bar is wider than the knob.
                x = x.coerceIn(bar.left + radius, bar.right - radius)
            }
            return PointF(x, bar.centerY())
        }

        private fun currentRatio(): Float {
            if (isSelected) {
                return dragRatio
            }
            val (time, length) = parentLayer.controller.seekbarTime(isAnimation)
            // Example: time 30 and length 120 give 0.25. A zero or negative length gives 0.
            return if (length > 0f) (time / length).coerceIn(0f, 1f) else 0f
        }

        fun ratioAt(x: Float): Float {
            val bar = barRect()
            // The ratio is clamped, so touches left or right of the bar give 0 or 1. A zero-width
            // bar gives 0.
            return if (bar.width() > 0f) ((x - bar.left) / bar.width()).coerceIn(0f, 1f) else 0f
        }

        /**
         * バー(touchRadius)かつまみ(touchRadius)に触れたらドラッグ開始
         */
        fun isDragStart(point: PointF): Boolean {
            val bar = barRect()
            // The vertical touch band is at least half the bar height, so touchRadius can only
            // widen it.
            val barRadius = max(parentLayer.scalingValue(numberOf(barStyle, "touchRadius")), bar.height() / 2f)
            if (point.x >= bar.left && point.x <= bar.right && abs(point.y - bar.centerY()) <= barRadius) {
                return true
            }
            val center = knobCenter(currentRatio())
            // The knob touch radius is at least the drawn radius.
            val knobRadius = max(parentLayer.scalingValue(numberOf(cursorStyle, "touchRadius")), knobRadius())
            return hypot(point.x - center.x, point.y - center.y) <= knobRadius
        }

        override fun contains(x: Float, y: Float): PointF? {
            if (pointResetState != PointResetState.Done) {
                remakeHitCheck()
            }
            val point = toItemPoint(x, y)
            // A hit is a point inside the frame or inside the drag zones, so touchRadius can reach
            // outside the frame.
            if (!frameRect().contains(point.x, point.y) && !isDragStart(point)) {
                return null
            }
            return PointF(point.x - hc_startPoint.x, point.y - hc_startPoint.y)
        }

        override fun draw(canvas: Canvas) {
            if (pointResetState != PointResetState.Done) {
                remakeHitCheck()
            }
            val controller = parentLayer.controller
            val ratio = currentRatio()
            canvas.save()
            canvas.concat(transform())
            // Frame, background bar and foreground are drawn in that order, each above the last;
            // the knob and time text come on top.
            controller.drawStyledRect(canvas, frameRect(), backgroundStyle, parentLayer)
            val background = subMap(barStyle, "background")
            controller.drawStyledRect(canvas, insetRect(background), background, parentLayer)
            val foreground = subMap(barStyle, "foreground")
            val foregroundRect = insetRect(foreground)
            // The foreground is cut to the ratio. For example, a 200 px inset at 0.25 fills 50 px
            // from its left edge.
            foregroundRect.right = foregroundRect.left + foregroundRect.width() * ratio
            controller.drawStyledRect(canvas, foregroundRect, foreground, parentLayer)
            // No knob is drawn when neither selected nor normal cursor style exists.
            knobStyle()?.let { style ->
                val center = knobCenter(ratio)
                val radius = knobRadius()
                canvas.drawCircle(center.x, center.y, radius, controller.createFillPaint(colorOf(style["fillColor"]), parentLayer = parentLayer).second)
                canvas.drawCircle(center.x, center.y, radius, controller.createPaint(numberOf(style, "lineWidth"), colorOf(style["lineColor"]), null, parentLayer = parentLayer).second)
            }
            // 時間表示 : 枠の右端に「再生時間 / 長さ」
            if (timeTextStyle != null && timeTextStyle["isHidden"] != true) {
                // The time text is right-aligned at the frame's right edge.
                val (time, length) = controller.seekbarTime(isAnimation)
                val textPaint = controller.createTextPaint(timeTextStyle, parentLayer)
                textPaint.textAlign = Paint.Align.RIGHT
                val frame = frameRect()
                val metrics = textPaint.fontMetrics
                // During a drag the text shows the target time, length times dragRatio. Adding
                // -(ascent + descent) / 2 to the frame centre centres the glyphs vertically.
                canvas.drawText(
                    "${timeText(if (isSelected) length * dragRatio else time)} / ${timeText(length)}",
                    frame.right,
                    frame.centerY() - (metrics.ascent + metrics.descent) / 2f,
                    textPaint
                )
            }
            canvas.restore()
        }

        override fun moveTo(x: Float, y: Float) {
            origin = PointF(x, y)
        }
    }
}
