/*
 * Renders an image item into an offscreen ARGB bitmap sized to its scaled size plus a one-pixel
 * margin on each side. It stores the margin, the scaled origin and the offset that converts layer
 * coordinates to bitmap coordinates, then marks the point reset state done.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.SizeF

internal fun CanvasController.CanvasItemImage.remakeContainsParam() {
    this.startShift = PointF(1f, 1f)

    val bmpSize = SizeF(
        this.parentLayer.scalingValue(this.size.width),
        this.parentLayer.scalingValue(this.size.height)
    )

    this.bmpSize = SizeF(
        bmpSize.width + this.startShift.x * 2f,
        bmpSize.height + this.startShift.y * 2f
    )
    this.hc_startPoint = PointF(
        this.parentLayer.scalingValue(this.origin.x),
        this.parentLayer.scalingValue(this.origin.y)
    )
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

    // The whole source bitmap is stretched to the scaled size, so the destination always starts at
    // (1,1) whatever the origin; for example, scaled size 40x40 fills (1,1,41,41).
    canvas.drawBitmap(
        this.bitmap,
        Rect(
            0,
            0,
            this.bitmap.width,
            this.bitmap.height
        ),
        RectF(
            this.hc_startPoint.x - this.offset.x,
            this.hc_startPoint.y - this.offset.y,
            this.hc_startPoint.x - this.offset.x + bmpSize.width,
            this.hc_startPoint.y - this.offset.y + bmpSize.height
        ),
        this.paint
    )

    this.pointResetState = CanvasController.PointResetState.Done
}
