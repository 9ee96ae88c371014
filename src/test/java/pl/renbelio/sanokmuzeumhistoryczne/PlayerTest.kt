/*
 * Drives the guide's player end to end under Robolectric. Each test builds a three-point tour and
 * marks it downloaded. It then writes a 75 s audio file for every point, starts MediaService and
 * MainActivity through TestSupport, and taps one row of the track list. Assertions read both the
 * activity's views and the service held in mediaService, so screen state and playback state are
 * checked against each other. The main looper is idled after every click because fragments and the
 * service answer through posted work, and waitUntil covers values that settle only after several
 * looper turns.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.graphics.drawable.BitmapDrawable
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.app
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.audioFile
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.chooseDownloadedTour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.startGuide
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.tour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.track
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.waitUntil
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Point ids 11, 12 and 13 sit at indices 1 to 3, so list row 0 is point 11, titled "Punkt 1".
     * Only that first point has a description, which the details test reads back from the WebView.
     */
    private val path = tour(1, track(11, 1) { description = "<p>Opis punktu</p>" }, track(12, 2), track(13, 3))
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * The order matters: the tour is stored as chosen and its audio is registered with
     * ShadowMediaPlayer before startGuide, because the service and the activity are built from
     * both. The 75000 ms duration is what later makes the end time read 1:15 and bounds the seek
     * bar.
     */
    private fun openTrack(position: Int) {
        chooseDownloadedTour(path)
        path.pointArray!!.forEach { audioFile(path, it, 75000) }
        activity = startGuide()
        // The view holder exists only because setup() already laid the list out, and the !! fails
        // the test if the row at this position is not bound.
        activity.findViewById<RecyclerView>(R.id.fragment_list_recycler_view)
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Every click is followed by idle(), so posted work such as fragment transactions and service
     * callbacks has run before the next assertion.
     */
    private fun click(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        idle()
    }

    @Test
    fun openingATrackShowsDetailsBannerAndPlaysItsAudioWithNotificationAndPlayerTimes() {
        // The banner goes to the tour 1, point 11 banner path built from the external files dir
        // and the track's banner field. It is a 3x2 PNG, so the decoded bitmap's size shows that
        // this very file was displayed.
        val banner = File(app.getExternalFilesDir(null), "1/1/points/11/banners/banner.png")
        banner.parentFile.mkdirs()
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", banner)
        openTrack(0)
        val service = activity.mediaService!!

        assertTrue(activity.trackDetailsFragment.isVisible)
        assertEquals("Punkt 1", text(R.id.fragment_detail_title))
        val description = activity.findViewById<WebView>(R.id.fragment_detail_web_view)
        assertEquals("<p>Opis punktu</p>", shadowOf(description).lastLoadData.data)
        // File access, content access and universal access from file URLs must all be off on the
        // description WebView.
        description.settings.run { assertEquals(listOf(false, false, false), listOf(allowFileAccess, allowContentAccess, allowUniversalAccessFromFileURLs)) }
        val bitmap = (activity.findViewById<ImageView>(R.id.fragment_detail_image).drawable as BitmapDrawable).bitmap
        assertEquals(3 to 2, bitmap.width to bitmap.height)
        assertEquals(11, service.currentTrack!!.idPoint)
        assertTrue(service.isPlaying)
        // The foreground notification's RemoteViews are inflated against the app, so the title the
        // service put there can be read.
        val notification = shadowOf(service).lastForegroundNotification.contentView.apply(app, null)
        assertEquals("Punkt 1", notification.findViewById<TextView>(R.id.notification_title).text)
        // The player title is the index, a dot and the name: index 1 with "Punkt 1" gives "1.
        // Punkt 1".
        assertEquals("1. Punkt 1", text(R.id.fragment_player_title))
        // 75000 ms is one minute and 15 seconds, shown as 1:15. The time is filled in only after
        // the player reports its duration, hence waitUntil.
        waitUntil { text(R.id.fragment_player_end_time) == "1:15" }
    }

    @Test
    fun playerControlsPauseResumeMoveThePositionSkipTracksAndSwitchPages() {
        // Row 1 is point 12 at index 2, so next leads to point 13 and prev leads back to 12.
        openTrack(1)
        val service = activity.mediaService!!

        click(R.id.fragment_player_play_pause_toggle)
        assertFalse(service.isPlaying)
        val seekBar = activity.findViewById<SeekBar>(R.id.fragment_player_seek_bar)
        // Max is set by hand so that progress 30000 is accepted whatever max the player set. The
        // listener is fired directly because setting progress from code does not call
        // onStopTrackingTouch, and the seek is expected there.
        seekBar.max = 75000
        seekBar.progress = 30000
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        idle()
        assertEquals(30000, service.position)
        // Forward adds 5000 ms (30000 to 35000) and each rewind takes 5000 ms away, so two rewinds
        // from 35000 leave 25000.
        click(R.id.fragment_player_forward_button)
        assertEquals(35000, service.position)
        click(R.id.fragment_player_rewind_button)
        click(R.id.fragment_player_rewind_button)
        assertEquals(25000, service.position)
        click(R.id.fragment_player_play_pause_toggle)
        assertTrue(service.isPlaying)

        click(R.id.fragment_player_next_button)
        // idle(500) lets the delayed work that follows a track change run before the new track is
        // checked.
        idle(500)
        assertEquals(13, service.currentTrack!!.idPoint)
        assertEquals("Punkt 3", text(R.id.fragment_detail_title))
        val toggle = activity.findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle)
        // After skipping, the toggle must show the pause icon again, meaning playback goes on with
        // the new track. The icon changes only after a later callback, hence waitUntil.
        waitUntil { shadowOf(toggle.drawable).createdFromResId == R.drawable.mc_pause_selector }
        // Next on the last point, 13, stays there: the details still show "Punkt 3".
        click(R.id.fragment_player_next_button)
        idle(500)
        assertTrue(activity.trackDetailsFragment.isVisible)
        assertEquals("Punkt 3", text(R.id.fragment_detail_title))
        click(R.id.fragment_player_prev_button)
        idle(500)
        assertEquals(12, service.currentTrack!!.idPoint)
        assertTrue(activity.trackDetailsFragment.isVisible)

        // The key, info and list buttons move the pager to pages 1, 2 and 0, and opening the key
        // page also hides the track details.
        val pager = activity.getViewPager()
        click(R.id.fragment_player_button_key)
        assertEquals(1, pager.currentItem)
        assertTrue(activity.trackDetailsFragment.isHidden)
        click(R.id.fragment_player_button_info)
        assertEquals(2, pager.currentItem)
        click(R.id.fragment_player_button_list)
        assertEquals(0, pager.currentItem)
    }
}
