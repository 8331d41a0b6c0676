/*
 * Renders a base64-sourced image item into an offscreen ARGB bitmap the size of its scaled size
 * plus a one-pixel margin per side. The item keeps the margin, the scaled origin and the offset
 * that maps layer coordinates to bitmap coordinates. Sprite sheets contribute a single frame cut
 * from the source, while other image types are stretched whole into the same destination
 * rectangle. The point reset state is set to done once drawing finishes.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.SizeF

internal fun CanvasController.CanvasItemBase64Image.remakeContainsParam() {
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
    // The origin is the top-left corner, so size 100x50 at (20,30) gives a 102x52 bitmap, offset
    // (19,29) and destination rect (1,1,101,51).
    this.offset = PointF(
        this.hc_startPoint.x - this.startShift.x,
        this.hc_startPoint.y - this.startShift.y
    )

    // Sizes are truncated by toInt, so a fractional scaled size loses its remainder.
    this.hc_bitmap = Bitmap.createBitmap(
        this.bmpSize.width.toInt(),
        this.bmpSize.height.toInt(),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(this.hc_bitmap!!)

    if (this.imageType == CanvasController.Base64ImageType.spritesheet) {
        // Only the first frame of the sprite sheet is drawn
        canvas.drawBitmap(
            this.bitmap,
            Rect(
                this.frameSize.width * 0,
                this.frameSize.height * 0,
                this.frameSize.width * 0 + this.frameSize.width,
                this.frameSize.height * 0 + this.frameSize.height
            ),
            RectF(
                this.hc_startPoint.x - this.offset.x,
                this.hc_startPoint.y - this.offset.y,
                this.hc_startPoint.x - this.offset.x + bmpSize.width,
                this.hc_startPoint.y - this.offset.y + bmpSize.height
            ),
            this.paint
        )
    } else {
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
    }

    this.pointResetState = CanvasController.PointResetState.Done
}
