/*
 * Checks the guide's track list. Tracks sent out of lp order must be shown sorted, and tapping a
 * row must open the details and the player for the point that row displays, not the point at the
 * same position in the tour.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.audioFile
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.chooseDownloadedTour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.startGuide
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.tour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.track

@RunWith(RobolectricTestRunner::class)
class TrackListTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun listShowsTheTracksAndATapOpensTheDetails() {
        // sent out of lp order: the list shows them sorted, and a row opens the point it shows
        val path = tour(1, track(12, 2), track(11, 1), track(13, 3))
        chooseDownloadedTour(path)
        path.pointArray!!.forEach { audioFile(path, it) }
        val activity = startGuide()

        val list = activity.findViewById<RecyclerView>(R.id.fragment_list_recycler_view)
        // All three tracks of the tour are listed.
        assertEquals(3, list.adapter!!.itemCount)
        // After sorting, row 1 is lp 2, point 12, even though the tour sends it first; the row
        // title and both titles after the tap must name it.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Punkt 2", row.findViewById<TextView>(R.id.item_track_title).text)
        row.performClick()
        idle()

        assertTrue(activity.trackDetailsFragment.isVisible)
        assertEquals("Punkt 2", activity.findViewById<TextView>(R.id.fragment_detail_title).text)
        // The player title joins the index and the name: index 2 gives "2. Punkt 2".
        assertEquals("2. Punkt 2", activity.findViewById<TextView>(R.id.fragment_player_title).text)
    }
}
