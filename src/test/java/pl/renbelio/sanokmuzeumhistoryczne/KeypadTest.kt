/*
 * Opens the guide on a downloaded tour and switches to the keypad page with the player's key
 * button. It checks how typed digits, clear and play pick a track by its index, or refuse.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.audioFile
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.chooseDownloadedTour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.startGuide
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.tour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.track
import pl.renbelio.sanokmuzeumhistoryczne.models.Path

@RunWith(RobolectricTestRunner::class)
class KeypadTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = TestSupport.reset()

    private fun keypad(path: Path) {
        chooseDownloadedTour(path)
        path.pointArray!!.forEach { audioFile(path, it) }
        activity = startGuide()
        // The key button on the player moves the pager to page 1, the keypad.
        press(R.id.fragment_player_button_key)
        assertEquals(1, activity.getViewPager().currentItem)
    }

    /**
     * Clicks each id in order, idling after every click so its effects land first.
     */
    private fun press(vararg ids: Int) = ids.forEach {
        activity.findViewById<View>(it).performClick()
        idle()
    }

    private val number get() = activity.findViewById<TextView>(R.id.fragment_number_edit_text).text.toString()

    @Test
    fun digitsBuildANumberOfThreeDigitsAtMostClearRemovesOneAndPlayOpensTheTrackWithThatIndex() {
        keypad(tour(1, track(11, 1), track(12, 2), track(13, 12)))

        // The fourth digit is ignored: at most three digits are kept.
        press(R.id.nr1, R.id.nr2, R.id.nr3, R.id.nr4)
        assertEquals("123", number)
        // Clear removes the last digit only.
        press(R.id.fragment_number_button_clear)
        assertEquals("12", number)
        // Play opens the track whose index is 12, point 13, titled Punkt 12, and the media service
        // loads it.
        press(R.id.fragment_number_button_play)

        assertTrue(activity.trackDetailsFragment.isVisible)
        assertEquals("Punkt 12", activity.findViewById<TextView>(R.id.fragment_detail_title).text)
        assertEquals(13, activity.mediaService!!.currentTrack!!.idPoint)
    }

    @Test
    fun playWithAnEmptyOrUnknownNumberToastsAndOpensNothing() {
        keypad(tour(1, track(11, 1), track(12, 2)))

        // An empty number gives one toast; 9, an index no track has, gives another.
        press(R.id.fragment_number_button_play)
        assertEquals("Wpisz numer nagrania", ShadowToast.getTextOfLatestToast())
        press(R.id.nr9, R.id.fragment_number_button_play)
        assertEquals("Nie ma takiego numeru", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.trackDetailsFragment.isHidden)
        assertNull(activity.mediaService!!.currentTrack)
    }

    @Test
    fun keypadOfAQrLockedTourOpensNothing() {
        // A QR-locked tour opens nothing from the keypad and shows no toast at all.
        keypad(tour(1, track(11, 1)) { isQrLock = 1; unlockTime = 24 })

        press(R.id.nr1, R.id.fragment_number_button_play)
        assertTrue(activity.trackDetailsFragment.isHidden)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
