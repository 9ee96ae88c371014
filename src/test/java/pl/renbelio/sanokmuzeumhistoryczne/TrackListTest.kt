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
        val path = tour(1, track(11, 1), track(12, 2), track(13, 3))
        chooseDownloadedTour(path)
        path.pointArray!!.forEach { audioFile(path, it) }
        val activity = startGuide()

        val list = activity.findViewById<RecyclerView>(R.id.fragment_list_recycler_view)
        assertEquals(3, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()

        assertTrue(activity.trackDetailsFragment.isVisible)
        assertEquals("Punkt 2", activity.findViewById<TextView>(R.id.fragment_detail_title).text)
        assertEquals("2. Punkt 2", activity.findViewById<TextView>(R.id.fragment_player_title).text)
    }
}
