/*
 * Applies high-contrast colors when the contrast preference is on. Any failure, including a null
 * preference, is swallowed, so the views keep their normal look.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import pl.renbelio.sanokmuzeumhistoryczne.Preferences.Preferences
import pl.renbelio.sanokmuzeumhistoryczne.R

object ContrastTheme {

    fun enableContrast(view: View?, linearLayout: LinearLayout?, context: Context, preferences: Preferences) {
        try {
            // A null view or layout is skipped on its own, and neither is restyled while contrast
            // is false.
            if (preferences.contrast!!) {
                view?.setBackgroundDrawable(context.resources.getDrawable(R.drawable.button_contrast_primary_dark))
                linearLayout?.setBackgroundColor(context.resources.getColor(R.color.contrastBackgroundColorPrimaryDark))
            }
        } catch (e: Throwable) { }
    }

    fun setTextContrast(button: Button?, context: Context, preferences: Preferences) {
        try {
            // The non-short-circuit and still guards button!!, because the body runs only when
            // button is non-null.
            if (preferences.contrast!! and (button != null)) {
                button!!.setTextColor(context.resources.getColor(R.color.contrastColorPrimaryDark))
            }
        } catch (e: Throwable) { }
    }

}
