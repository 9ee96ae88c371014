/*
 * Lets the user set high contrast and text size. Each change is written to preferences as soon as
 * it happens, and there is no separate save step. The radio button's position in `textSizeButtons`
 * is the stored size, so the list order is the mapping between the two. Back works as on the about
 * screen: it opens `SlideUpActivity` and finishes this screen.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseActivity
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.utils.ContrastTheme

class AccessibilitySettingsActivity : BaseActivity() {

    // Text sizes 0 (small), 1 (normal) and 2 (big), as the themes and adapters read them
    private val textSizeButtons = listOf(R.id.settings_activity_text_small, R.id.settings_activity_text_normal, R.id.settings_activity_text_big)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accessibility_settings)
        ContrastTheme.enableContrast(null, findViewById<LinearLayout>(R.id.settings_activity_wrap), this, preferences)

        findViewById<ImageButton>(R.id.settings_activity_button_back).setOnClickListener { startSlideUpActivity() }

        findViewById<CompoundButton>(R.id.settings_activity_contrast_switch).apply {
            // The `!!` throws if the contrast preference has not been set.
            isChecked = preferences.contrast!!
            setOnCheckedChangeListener { _, isChecked -> preferences.putContrast(isChecked) }
        }
        findViewById<RadioGroup>(R.id.settings_activity_text_size_group).apply {
            // The stored size must be 0 to 2, or the lookup throws. The initial check is made
            // before the listener is attached, so it does not write the same value back.
            check(textSizeButtons[preferences.textSize])
            // An id not in the list gives -1, for example the -1 passed when the group is cleared,
            // and -1 would then be stored.
            setOnCheckedChangeListener { _, checkedId -> preferences.putTextSize(textSizeButtons.indexOf(checkedId)) }
        }
    }

    private fun startSlideUpActivity() {
        startActivity(Intent(this, SlideUpActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        startSlideUpActivity()
    }
}
