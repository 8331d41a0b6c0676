/*
 * Renders a snapshot of the player's stage into a PNG and hands it back base64-encoded through
 * shared Ref holders. The output size, scale and position come from the main reactive view unless
 * the caller has set overrides. The video texture is drawn first. Visible drawing layers are then
 * composited over it with SRC_OVER, so they appear on top. The invoke method writes its outcome
 * into result and resultParam. Early aborts instead return a Pair of their current values.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream

import kotlin.jvm.internal.Ref

/**
 * Holds one capture request. The Ref parameters are shared with the caller, which reads result and
 * resultParam after invoke returns.
 */
class GetImageBlock(
        private val isVideoOut: Ref.BooleanRef,
        private val isDrawingOut: Ref.BooleanRef,
        private val myFunctionName: String,
        private val result: Ref.BooleanRef,
        private val resultParam: Ref.ObjectRef<ViewController.GetImageResult>,
        private val viewController: ViewController,
        private val tempSize: Ref.ObjectRef<Map<String, Any>?>,
        private val tempScale: Ref.ObjectRef<Float?>,
        private val tempDisplayPosition: Ref.ObjectRef<Map<String, Any>?>,
        private val tempTextureInfo: ViewController.TextureViewResult?,
        private val headerString: String
) {
    // Aborted early: Pair(result, resultParam); otherwise Unit
    fun invoke(): Any {
        try {
            // With neither video nor drawing output requested there is nothing to capture, so it
            // returns without touching result.
            if (!isVideoOut.element && !isDrawingOut.element) {
                Log.e(myFunctionName, "出力対象レイヤが存在しません")
                // Early returns hand back the unchanged result values, and the finally block still
                // logs them.
                return Pair(result.element, resultParam.element)
            }

            val mainReactiveView = viewController.getMainReactiveView()
            if (mainReactiveView == null) {
                Log.e(myFunctionName, "View未生成")
                return Pair(result.element, resultParam.element)
            }

            //生成画像サイズ
            var imageWidth = mainReactiveView.m_nowW.toInt()
            var imageHeight = mainReactiveView.m_nowH.toInt()
            val tempSize_ = tempSize.element
            // Override sizes are cast to Double, so a map holding other number types throws
            // ClassCastException, which is caught below with result set to false.
            if (tempSize_ != null) {
                // 画像サイズが指定されている場合は適用
                imageWidth = (tempSize_["width"] as Double).toInt()
                imageHeight = (tempSize_["height"] as Double).toInt()
            }

            //表示倍率
            var viewScale = mainReactiveView.m_viewScale
            val tempScale_ = tempScale.element
            if (tempScale_ != null) {
                // 表示倍率が指定されている場合は適用
                viewScale = tempScale_.toDouble()
            }
            // Guard: viewScale divides viewX and viewY below, so a zero or negative scale aborts
            // the capture.
            if (viewScale <= 0) {
                Log.e(myFunctionName, "倍率が０以下")
                return Pair(result.element, resultParam.element)
            }

            //表示座標
            var viewX = mainReactiveView.m_viewX
            var viewY = mainReactiveView.m_viewY
            val tempDisplayPosition_ = tempDisplayPosition.element
            if (tempDisplayPosition_ != null) {
                // 表示座標が指定されている場合は適用
                viewX = (tempDisplayPosition_["x"] as Double) * mainReactiveView.m_stageScale
                viewY = (tempDisplayPosition_["y"] as Double) * mainReactiveView.m_stageScale
            }

            //出力先ビットマップ
            val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // scaleW maps stage units to output pixels through the stage width times the
            // current-to-base view ratio. Example: imageWidth 800, m_StageW 400, m_nowW 800,
            // m_baseW 400 gives 800 / (400 * 2) = 1.0.
            var scaleW = imageWidth / (mainReactiveView.m_StageW * (mainReactiveView.m_nowW / mainReactiveView.m_baseW))
            var scaleH = imageHeight / (mainReactiveView.m_StageH * (mainReactiveView.m_nowH / mainReactiveView.m_baseH))
            // Dividing by viewScale lets the texture offsets be shifted first and multiplied by
            // viewScale afterwards.
            var captureOffsetX = viewX / viewScale
            var captureOffsetY = viewY / viewScale


            //動画描画
            if (isVideoOut.element) {
                val tempTextureInfo_ = tempTextureInfo
                if (tempTextureInfo_ != null) {

                    val tempBitmapRect = Rect(0, 0, tempTextureInfo_.view.width, tempTextureInfo_.view.height)
                    // Each edge is shifted by the capture offset and then scaled. For example,
                    // offsetX 50, captureOffsetX 10, scaleW 1 and viewScale 2 put the left edge at
                    // 80.
                    val tempDisplayRect = RectF(
                            ((tempTextureInfo_.offsetX - captureOffsetX) * scaleW * viewScale).toFloat(),
                            ((tempTextureInfo_.offsetY - captureOffsetY) * scaleH * viewScale).toFloat(),
                            ((tempTextureInfo_.offsetX + tempTextureInfo_.view.width - captureOffsetX) * scaleW * viewScale).toFloat(),
                            ((tempTextureInfo_.offsetY + tempTextureInfo_.view.height - captureOffsetY) * scaleH * viewScale).toFloat()
                    )

                    //回転用
                    val doRotate = tempTextureInfo_.orientation != 0.0f

                    //回転実行
                    if (doRotate) {
                        // Rotation pivots on the destination rect's centre. The save and restore
                        // pair keeps it from affecting the drawing layers drawn later.
                        canvas.save()
                        canvas.rotate(tempTextureInfo_.orientation, tempDisplayRect.centerX(), tempDisplayRect.centerY())
                    }

                    //ビットマップ取得
                    val tempBitmap = tempTextureInfo_.view.bitmap

                    //描画実行
                    if (tempBitmap != null) {
                        // A null bitmap is simply skipped, and the restore below still runs, so
                        // the canvas save stack stays balanced.
                        canvas.drawBitmap(tempBitmap, tempBitmapRect, tempDisplayRect, null)
                    }

                    //回転解除
                    if (doRotate) {
                        canvas.restore()
                    }
                }
            }

            //ビットマップ描画
            if (isDrawingOut.element) {
                val canvasController = viewController.m_canvasController
                if (canvasController != null) {

                    // One SRC_OVER Paint is reused for every layer, so each layer blends over the
                    // video and the earlier layers in list order.
                    val paint = Paint()
                    val porterDuffMode = PorterDuff.Mode.SRC_OVER
                    paint.xfermode = PorterDuffXfermode(porterDuffMode)

                    //各バッファ(LineData)をビットマップ化
                    val LineDataList = canvasController.getAllLayer(mainReactiveView)
                    for (LineData in LineDataList) {

                        // 非表示チェック
                        if (LineData.hiddenCheck() == true) {
                            continue
                        }

                        // ビットマップ作成
                        val tempBitmap = Bitmap.createBitmap(LineData.layout.width, LineData.layout.height, Bitmap.Config.ARGB_8888)
                        val tempCanvas = Canvas(tempBitmap)
                        LineData.layout.draw(tempCanvas)

                        //描画
                        val bitmapRect = Rect(0, 0, LineData.layout.width, LineData.layout.height)
                        val displayRect = LineData.getDestRect(imageWidth, imageHeight, viewScale.toFloat(), viewX.toFloat(), viewY.toFloat())

                        canvas.drawBitmap(tempBitmap, bitmapRect, displayRect, paint)
                    }
                }
            }

            //ビットマップからbase64エンコード文字列に変換
            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val imageData = byteArrayOutputStream.toByteArray()

            // resultParam is filled only on success. On an exception it keeps whatever it held
            // before.
            resultParam.element.imageWidth = imageWidth
            resultParam.element.imageHeight = imageHeight
            // Base64.DEFAULT wraps the output with line breaks, so consumers must tolerate
            // newlines.
            resultParam.element.imageData = Base64.encodeToString(imageData, Base64.DEFAULT)

            result.element = true
        } catch (e: Exception) {
            // Any exception, such as a failed cast or a bitmap allocation failure, leaves result
            // false.
            Log.e(headerString, "Exception : " + e)
            result.element = false
        } finally {
            Log.d(headerString, "end [" + result.element + "]")
        }
        // An aborted call returns a Pair and a completed one returns Unit. Completion alone does
        // not mean success; result holds that.
        return Unit
    }
}
