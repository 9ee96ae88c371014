/*
 * Shows the about screen with the app version, a back button and two buttons that open web pages.
 * The contrast theme is applied to the wrapper layout and to each link button before its click
 * listener is set. Both the on-screen back button and the system back action start
 * `SlideUpActivity` and finish this screen, so going back always lands on that screen, whatever
 * came before.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseActivity
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.utils.ContrastTheme
import pl.renbelio.sanokmuzeumhistoryczne.utils.Events
import pl.renbelio.sanokmuzeumhistoryczne.utils.Functions

class AboutAppActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)
        ContrastTheme.enableContrast(null, findViewById<LinearLayout>(R.id.about_app_activity_wrap), this, preferences)

        findViewById<ImageButton>(R.id.about_app_activity_button_back).setOnClickListener { startSlideUpActivity() }
        findViewById<TextView>(R.id.about_app_activity_version).text = Functions.getVersionName(this, packageName)

        findViewById<Button>(R.id.about_app_activity_button_renbelio).apply {
            ContrastTheme.enableContrast(this, null, this@AboutAppActivity, preferences)
            setOnClickListener { Events.openUrl(this@AboutAppActivity, Constants.RENBELIO_URL) }
        }
        findViewById<Button>(R.id.about_app_activity_button_regulations).apply {
            ContrastTheme.enableContrast(this, null, this@AboutAppActivity, preferences)
            setOnClickListener { Events.openUrl(this@AboutAppActivity, Constants.RENBELIO_URI_REGULATIONS) }
        }
    }

    private fun startSlideUpActivity() {
        startActivity(Intent(this, SlideUpActivity::class.java))
        // Finishing keeps this screen off the back stack, so leaving `SlideUpActivity` does not
        // return here.
        finish()
    }

    /**
     * Back is redirected to `SlideUpActivity` instead of the default pop of the back stack.
     */
    override fun onBackPressed() {
        startSlideUpActivity()
    }
}
