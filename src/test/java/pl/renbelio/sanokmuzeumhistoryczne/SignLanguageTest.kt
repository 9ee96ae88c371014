/*
 * Checks a tour flagged "si", for which no audio files are written. The guide must hide the
 * player's title, seek controls and media buttons, and show a point's video in place of its banner
 * image. Tapping a row loads and starts that point's video. The full-screen button then starts
 * VideoActivity, which the test builds from the captured intent to check that it plays the same
 * file under the same title. ShadowVideoView reports the URI handed to each VideoView and whether
 * start was called on it.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.app
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.chooseDownloadedTour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.startGuide
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.tour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.track
import pl.renbelio.sanokmuzeumhistoryczne.landingView.VideoActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SignLanguageTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun signLanguageTrackShowsItsVideoAndFullScreenPlaysItInVideoActivity() {
        chooseDownloadedTour(tour(5, track(51, 1), track(52, 2)) { flag = "si" })
        val guide = startGuide()
        // All three player parts must already be GONE right after start-up, before any row is
        // tapped.
        for (id in listOf(R.id.fragment_player_title, R.id.fragment_player_media_controller_wrap, R.id.fragment_player_media_buttons_wrap))
            assertEquals(View.GONE, guide.findViewById<View>(id).visibility)

        guide.findViewById<RecyclerView>(R.id.fragment_list_recycler_view).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        // Row 1 is point 52 at index 2. The path is the external files dir, tour id 5, Video, then
        // the index with .mkv: 5/Video/2.mkv. The file is named by index, not by point id.
        val videoFile = File(app.getExternalFilesDir(null), "5/Video/2.mkv").path
        val video = guide.findViewById<VideoView>(R.id.fragment_detail_video_view)
        assertEquals(View.VISIBLE, video.visibility)
        assertEquals(videoFile, shadowOf(video).videoURIString)
        // START means start() was called, so the video plays as soon as the details open.
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        assertEquals(View.GONE, guide.findViewById<View>(R.id.fragment_detail_image).visibility)
        val fullScreen = guide.findViewById<View>(R.id.fragment_detail_button_video_full_screen)
        assertEquals(View.VISIBLE, fullScreen.visibility)

        fullScreen.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        // The intent carries the index "2" as its "name" extra. The VideoActivity built from this
        // same intent must title it "2. Punkt 2" and play the same file.
        assertEquals("2", intent.getStringExtra("name"))
        val player = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        assertEquals("2. Punkt 2", player.findViewById<TextView>(R.id.video_activity_title).text)
        val fullVideo = shadowOf(player.findViewById<VideoView>(R.id.video_activity_detail))
        assertEquals(videoFile, fullVideo.videoURIString)
        assertEquals(ShadowVideoView.START, fullVideo.currentVideoState)
    }
}
