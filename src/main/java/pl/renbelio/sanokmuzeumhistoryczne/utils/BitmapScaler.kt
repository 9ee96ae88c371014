/*
 * Resizes bitmaps with filtering to a target width or height, deriving the other side from the
 * original aspect ratio.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.graphics.Bitmap

object BitmapScaler
{
    // scale and keep aspect ratio
    fun scaleToFitWidth(b: Bitmap, width: Int): Bitmap {
        // For example, 200x100 scaled to width 50 gives a factor of 0.25 and a truncated height of
        // 25.
        val factor = width / b.width.toFloat()
        return Bitmap.createScaledBitmap(b, width, (b.height * factor).toInt(), true)
    }

    // scale and keep aspect ratio
    fun scaleToFitHeight(b: Bitmap, height: Int): Bitmap {
        val factor = height / b.height.toFloat()
        return Bitmap.createScaledBitmap(b, (b.width * factor).toInt(), height, true)
    }
}
