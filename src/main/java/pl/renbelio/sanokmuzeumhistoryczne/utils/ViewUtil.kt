/*
 * Converts dp to whole pixels with the system density; e.g. 10 dp at density 2.625 gives 26.25,
 * rounded to 26.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.content.res.Resources

import kotlin.math.roundToInt

object ViewUtil {
    fun dp2px(dp: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (dp * scale).roundToInt()
    }
}
