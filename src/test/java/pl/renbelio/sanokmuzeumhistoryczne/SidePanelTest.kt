/*
 * Checks the guide's slide-up settings panel and the back key. Each test starts MainActivity over
 * a two-point tour with its audio registered, opens the panel with the settings button, and reads
 * the visibility of the panel wrap through the panel property. Clicks and key presses idle the
 * main looper afterwards, and closing steps wait a further 500 ms, since the panel is only gone
 * after delayed work. Effects outside the activity are read through Robolectric: started intents
 * from the shadow application, the close dialog from ShadowDialog, and the map-centre choice from
 * Constants.isCenter, which TestSupport.reset sets back to true before each test.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.Manifest
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.app
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.audioFile
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.chooseDownloadedTour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.tour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.track
import pl.renbelio.sanokmuzeumhistoryczne.landingView.SlideUpActivity

@RunWith(RobolectricTestRunner::class)
class SidePanelTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * map becomes the tour's isMapScreen. The switch test passes 1 and expects the map-centre
     * switch to show on the panel.
     */
    private fun startGuide(map: Int = 0) {
        val path = tour(1, track(11, 1), track(12, 2)) { isMapScreen = map }
        chooseDownloadedTour(path)
        path.pointArray!!.forEach { audioFile(path, it) }
        activity = TestSupport.startGuide()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Re-read from the view on every access: VISIBLE while the panel is open, GONE once it is
     * closed.
     */
    private val panel get() = activity.findViewById<View>(R.id.main_activity_slide_up_panel_wrap).visibility

    /**
     * A full key press, down then up, as a device sends it; idle(500) then lets the delayed work
     * after it finish.
     */
    private fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle(500)
    }

    @Test
    fun settingsOpensThePanelCloseButtonAndBackgroundCloseItAndTheSwitchSetsMapCentre() {
        // granted up front, Dexter answers at once and starts no DexterActivity
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startGuide(map = 1)
        click(R.id.main_activity_button_settings)
        assertEquals(View.VISIBLE, panel)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_activity_slide_up_panel_switch).visibility)
        // The switch starts from Constants.isCenter = true, as set by reset, so one click must
        // turn it to false.
        click(R.id.main_activity_slide_up_panel_switch)
        assertFalse(Constants.isCenter)
        click(R.id.main_activity_slide_up_panel_button_close_panel)
        idle(500)
        assertEquals(View.GONE, panel)

        click(R.id.main_activity_button_settings)
        // A tap on the dimmed background closes the panel just as the close button did.
        click(R.id.main_activity_slide_up_panel_background)
        idle(500)
        assertEquals(View.GONE, panel)
    }

    @Test
    fun rateOpensTheMarketAndChangeLanguageOpensTheTourChooserAndFinishesTheGuide() {
        startGuide()
        click(R.id.main_activity_button_settings)
        click(R.id.main_activity_slide_up_panel_button_rate)
        // Rate opens the store page for this package's id and leaves the guide running, while
        // changing language returns to the tour chooser and finishes the guide.
        assertEquals(Uri.parse("market://details?id=pl.renbelio.sanokmuzeumhistoryczne"), shadowOf(app).nextStartedActivity.data)
        assertFalse(activity.isFinishing)

        click(R.id.main_activity_slide_up_panel_button_select_lang)
        assertEquals(SlideUpActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeAppDialogNoDismissesItAndYesFinishesTheGuide() {
        startGuide()
        click(R.id.main_activity_button_settings)
        click(R.id.main_activity_slide_up_panel_button_close_app)
        val dialog = ShadowDialog.getLatestDialog()
        // The negative button only dismisses the dialog. The positive one, on a freshly opened
        // dialog, finishes the guide.
        dialog.findViewById<Button>(R.id.dialog_close_app_negative_button).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        click(R.id.main_activity_slide_up_panel_button_close_app)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_close_app_positive_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyClosesTheDetailsThenThePanelThenShowsTheCloseDialog() {
        startGuide()
        // Back is handled in layers, one per press: first the open details, then the open panel,
        // and only then the close-app dialog. The null checks show that no dialog appeared on the
        // earlier presses.
        activity.findViewById<RecyclerView>(R.id.fragment_list_recycler_view)
            .findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        back()
        assertTrue(activity.trackDetailsFragment.isHidden)
        assertNull(ShadowDialog.getLatestDialog())

        click(R.id.main_activity_button_settings)
        back()
        assertEquals(View.GONE, panel)
        assertNull(ShadowDialog.getLatestDialog())

        back()
        // The third press must show the close-app dialog, recognised by its wrap view.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_close_app_wrap))
    }
}
