/*
 * Returns the display height in pixels from the context's resources.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.content.Context

object DeviceDimensionsHelper {
    fun getDisplayHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }
}
