/*
 * Covers the screens around the chooser: the launch screen with its one-time regulations dialog
 * and the settings screen storing contrast and text size. It also covers the theme picked from
 * those two preferences and the about screen. Started screens are checked by taking intents from
 * Robolectric's queue of started activities.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.app
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.preferences
import pl.renbelio.sanokmuzeumhistoryczne.landingView.AboutAppActivity
import pl.renbelio.sanokmuzeumhistoryczne.landingView.AccessibilitySettingsActivity
import pl.renbelio.sanokmuzeumhistoryczne.landingView.RegulationsActivity
import pl.renbelio.sanokmuzeumhistoryczne.landingView.SlideUpActivity

@RunWith(RobolectricTestRunner::class)
class LandingTest {
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next start in the
     * queue.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun assertStarted(cls: Class<*>) = assertEquals(cls.name, started().component!!.className)

    private fun assertOpensUrl(url: String) = started().let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        assertEquals(url, it.dataString)
    }

    private fun launch() {
        // Starts from the app's launch intent, as the system does when the icon is tapped.
        Robolectric.buildActivity(RegulationsActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle()
    }

    /** The offline chooser (no request to the CMS), one of its buttons tapped: the intent of the screen it starts. */
    private fun fromChooser(button: Int, cls: Class<*>): Intent {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Robolectric.buildActivity(SlideUpActivity::class.java).setup().get().findViewById<View>(button).performClick()
        return started().also { assertEquals(cls.name, it.component!!.className) }
    }

    @Test
    fun startShowsTheRegulationsOnceThenOpensTheChooser() {
        launch()
        // No dialog right after launch; it appears once 1.5 s of looper time have passed.
        assertNull(ShadowDialog.getLatestDialog())
        idle(1500)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.permissions_dialog_rodo).performClick()
        // The permissions_dialog_rodo view starts an ACTION_VIEW intent for its page.
        assertOpensUrl("https://www.guide-vendor.example/rodo")
        dialog.findViewById<View>(R.id.regulations_dialog_accept_button).performClick()
        idle(1500)
        // Accepting closes the dialog and, after the same delay, starts the chooser.
        assertFalse(dialog.isShowing)
        assertStarted(SlideUpActivity::class.java)

        launch()
        idle(1500)
        // A second launch shows no new dialog, so acceptance is remembered, and goes straight to
        // the chooser.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertStarted(SlideUpActivity::class.java)
    }

    @Test
    fun settingsStoreContrastAndTextSizeAndGoBackToTheChooser() {
        val intent = fromChooser(R.id.slide_up_panel_button_settings, AccessibilitySettingsActivity::class.java)
        val activity = Robolectric.buildActivity(AccessibilitySettingsActivity::class.java, intent).setup().get()

        activity.findViewById<View>(R.id.settings_activity_contrast_switch).performClick()
        assertTrue(preferences.contrast!!)
        // Size codes: small 0, normal 1, big 2.
        listOf(R.id.settings_activity_text_big to 2, R.id.settings_activity_text_small to 0, R.id.settings_activity_text_normal to 1).forEach { (id, size) ->
            activity.findViewById<View>(id).performClick()
            assertEquals(size, preferences.textSize)
        }

        activity.findViewById<View>(R.id.settings_activity_button_back).performClick()
        assertStarted(SlideUpActivity::class.java)
    }

    @Test
    fun contrastAndTextSizeChooseTheTheme() {
        // Themes are indexed by text size within each contrast mode; for example contrast true
        // with size 2 must give AppThemeContrastBig.
        val themes = mapOf(
            false to listOf(R.style.AppThemeSmall, R.style.AppTheme, R.style.AppThemeBig),
            true to listOf(R.style.AppThemeContrastSmall, R.style.AppThemeContrast, R.style.AppThemeContrastBig))
        themes.forEach { (contrast, bySize) ->
            bySize.forEachIndexed { size, theme ->
                preferences.putContrast(contrast)
                preferences.putTextSize(size)
                // A new activity is built for each of the six pairs, right after the preferences
                // are stored.
                val activity = Robolectric.buildActivity(AboutAppActivity::class.java).setup().get()
                assertEquals(theme, shadowOf(activity).callGetThemeResId())
            }
        }
    }

    @Test
    fun aboutShowsTheVersionOpensTheVendorPagesAndGoesBack() {
        val intent = fromChooser(R.id.slide_up_panel_button_about_app, AboutAppActivity::class.java)
        val activity = Robolectric.buildActivity(AboutAppActivity::class.java, intent).setup().get()

        assertEquals("Wersja 1.0", activity.findViewById<TextView>(R.id.about_app_activity_version).text.toString())
        activity.findViewById<View>(R.id.about_app_activity_button_renbelio).performClick()
        // Each vendor button opens its URL with ACTION_VIEW, checked against the constants.
        assertOpensUrl(Constants.RENBELIO_URL)
        activity.findViewById<View>(R.id.about_app_activity_button_regulations).performClick()
        assertOpensUrl(Constants.RENBELIO_URI_REGULATIONS)

        // Back from the about screen starts the chooser.
        activity.onBackPressed()
        assertStarted(SlideUpActivity::class.java)
    }
}
