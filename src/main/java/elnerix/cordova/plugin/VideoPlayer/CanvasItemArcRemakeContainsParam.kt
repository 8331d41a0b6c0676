/*
 * Renders an arc item into its own offscreen ARGB bitmap. The bitmap is sized to the scaled circle
 * diameter plus a margin on each side of half the scaled stroke width plus one pixel. The item
 * keeps the margin, bitmap size, scaled origin and an offset that maps layer coordinates into
 * bitmap coordinates, and its point reset state is marked done after drawing.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF

internal fun CanvasController.CanvasItemArc.remakeContainsParam(controller: CanvasController) {
    val scaledWidth = this.parentLayer.scalingValue(this.width)
    this.startShift = PointF(
        scaledWidth / 2f + 1f,
        scaledWidth / 2f + 1f
    )

    val scaledRadius = this.parentLayer.scalingValue(this.radius)
    val bmpSize = SizeF(
        scaledRadius * 2f,
        scaledRadius * 2f
    )

    this.bmpSize = SizeF(
        bmpSize.width + this.startShift.x * 2f,
        bmpSize.height + this.startShift.y * 2f
    )
    this.hc_startPoint = PointF(
        this.parentLayer.scalingValue(this.origin.x),
        this.parentLayer.scalingValue(this.origin.y)
    )
    // The origin is the circle centre. For example, scaled width 4, radius 10 and origin (50,50)
    // give margin 3, a 26x26 bitmap, offset (37,37) and arc rect (3,3,23,23).
    this.offset = PointF(
        this.hc_startPoint.x - this.startShift.x - bmpSize.width / 2f,
        this.hc_startPoint.y - this.startShift.y - bmpSize.height / 2f
    )

    this.hc_bitmap = Bitmap.createBitmap(
        this.bmpSize.width.toInt(),
        this.bmpSize.height.toInt(),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(this.hc_bitmap!!)
    val paint = controller.createPaint(
        this.width,
        this.lineColor,
        this.dash,
        lineCap = this.lineCap,
        isEraser = false,
        parentLayer = this.parentLayer
    )
    val fillPaint = controller.createFillPaint(this.fillColor, isEraser = false, parentLayer = this.parentLayer)
    val rect = RectF(
        this.hc_startPoint.x - this.offset.x - scaledRadius,
        this.hc_startPoint.y - this.offset.y - scaledRadius,
        this.hc_startPoint.x - this.offset.x + scaledRadius,
        this.hc_startPoint.y - this.offset.y + scaledRadius
    )
    // Fill is drawn before the stroke so the outline lands on top, and the sweep is end angle
    // minus start angle with the centre not joined.
    canvas.drawArc(rect, this.startAngle, this.endAngle - this.startAngle, false, fillPaint.second)
    canvas.drawArc(rect, this.startAngle, this.endAngle - this.startAngle, false, paint.second)

    this.pointResetState = CanvasController.PointResetState.Done
}
