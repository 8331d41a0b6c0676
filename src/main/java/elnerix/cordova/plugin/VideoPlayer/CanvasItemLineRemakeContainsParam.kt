/*
 * Renders a straight or quadratic line item into an offscreen ARGB bitmap that just covers the
 * bounding box of its two end points and optional control point. The box is padded by half the
 * scaled stroke width plus one pixel. Only the first two entries of the point list are read, and
 * the list must hold at least two. The geometry is stored on the item before drawing, and the
 * point reset state is set to done afterwards.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import android.util.SizeF

internal fun CanvasController.CanvasItemLine.remakeContainsParam() {
    val firstX = this.parentLayer.scalingValue(this.listPoint[0].x)
    val firstY = this.parentLayer.scalingValue(this.listPoint[0].y)
    val secondX = this.parentLayer.scalingValue(this.listPoint[1].x)
    val secondY = this.parentLayer.scalingValue(this.listPoint[1].y)

    // Bounding box of both end points and the optional control point
    var startX = if (secondX < firstX) secondX else firstX
    var endX = if (secondX > firstX) secondX else firstX
    var startY = if (secondY < firstY) secondY else firstY
    var endY = if (secondY > firstY) secondY else firstY

    // A quadratic curve stays inside the hull of its three points, so widening the box by the
    // control point keeps the whole curve inside the bitmap.
    this.controlPoint?.also {
        val pointX = this.parentLayer.scalingValue(it.x)
        val pointY = this.parentLayer.scalingValue(it.y)
        if (pointX < startX) startX = pointX
        if (pointX > endX) endX = pointX
        if (pointY < startY) startY = pointY
        if (pointY > endY) endY = pointY
    }

    val scaledWidth = this.parentLayer.scalingValue(this.width)
    this.startShift = PointF(
        scaledWidth / 2f + 1f,
        scaledWidth / 2f + 1f
    )

    val bmpSize = SizeF(
        endX - startX,
        endY - startY
    )

    this.bmpSize = SizeF(
        bmpSize.width + this.startShift.x * 2f,
        bmpSize.height + this.startShift.y * 2f
    )
    this.hc_startPoint = PointF(startX, startY)
    // End points (10,40) and (30,20) with scaled width 6 give margin 4, a 28x28 bitmap and offset
    // (6,16), so the path runs from (4,24) to (24,4).
    this.offset = PointF(
        this.hc_startPoint.x - this.startShift.x,
        this.hc_startPoint.y - this.startShift.y
    )

    this.hc_bitmap = Bitmap.createBitmap(
        this.bmpSize.width.toInt(),
        this.bmpSize.height.toInt(),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(this.hc_bitmap!!)
    val path = Path()
    path.moveTo(
        this.parentLayer.scalingValue(this.listPoint[0].x) - this.offset.x,
        this.parentLayer.scalingValue(this.listPoint[0].y) - this.offset.y
    )
    // The also block returns the non-null control point, so the elvis branch draws a straight
    // segment only when no control point is set.
    this.controlPoint?.also {
        path.quadTo(
            this.parentLayer.scalingValue(it.x) - this.offset.x,
            this.parentLayer.scalingValue(it.y) - this.offset.y,
            this.parentLayer.scalingValue(this.listPoint[1].x) - this.offset.x,
            this.parentLayer.scalingValue(this.listPoint[1].y) - this.offset.y
        )
    } ?: path.run {
        lineTo(
            this@remakeContainsParam.parentLayer.scalingValue(this@remakeContainsParam.listPoint[1].x) - this@remakeContainsParam.offset.x,
            this@remakeContainsParam.parentLayer.scalingValue(this@remakeContainsParam.listPoint[1].y) - this@remakeContainsParam.offset.y
        )
    }
    canvas.drawPath(path, this.paint)

    this.pointResetState = CanvasController.PointResetState.Done
}
