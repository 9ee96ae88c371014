/*
 * Tests the tour chooser (SlideUpActivity) and the screens it starts. It covers fetching tours
 * from the MockWebServer CMS, falling back to the tours stored in preferences when offline, the
 * dialog opened by tapping a tour, and subsection tours. Online tests queue a response on
 * TestSupport.cms before the chooser starts and then wait for it with waitUntil or a loop of idles
 * and sleeps, because the answer arrives off the main thread. Offline tests store tours under the
 * stored key and clear the active network first, so no request is sent. Started activities are
 * taken from the shadow application one at a time, and dialogs through
 * ShadowDialog.getLatestDialog.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.app
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.cms
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.preferences
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.tour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.waitUntil
import pl.renbelio.sanokmuzeumhistoryczne.landingView.DownloadActivity
import pl.renbelio.sanokmuzeumhistoryczne.landingView.InfoActivity
import pl.renbelio.sanokmuzeumhistoryczne.landingView.SlideUpActivity
import pl.renbelio.sanokmuzeumhistoryczne.landingView.SubSectionActivity
import pl.renbelio.sanokmuzeumhistoryczne.models.Path
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TourChooserTest {
    /**
     * Preferences key under which the chooser keeps the tour list; chooseDownloadedTour in
     * TestSupport writes the same key.
     */
    private val stored = "ApplicationArrayListOfAudioguideData"

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * A null active network is the offline state for every test that calls this.
     */
    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun startChooser(): SlideUpActivity = Robolectric.buildActivity(SlideUpActivity::class.java).setup().get().also { idle() }

    /** The chooser offline over these stored tours (no request to the CMS). */
    private fun chooser(vararg tours: Path): SlideUpActivity {
        // Tours are stored and the network cleared before the activity is built, since setup()
        // runs the chooser's start-up at once.
        preferences.putRetrofit(stored, tours.toList())
        offline()
        return startChooser()
    }

    private fun SlideUpActivity.tiles() = findViewById<RecyclerView>(R.id.slide_up_panel_recycler_view)

    /**
     * Taps a tile and returns the newest dialog, which is the one the tap opened. A row with no
     * bound holder fails the test through !!.
     */
    private fun RecyclerView.tap(position: Int): Dialog {
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * nextStartedActivity consumes what it returns, so each call gives the next started intent, or
     * null when none is left.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    private fun assertStarted(cls: Class<*>) = assertEquals(cls.name, started()?.component?.className)

    /**
     * A tile is its shown name paired with the resource its flag image was made from, so one
     * equality checks both.
     */
    private fun RecyclerView.tile(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView.let {
        it.findViewById<TextView>(R.id.item_path_text_view).text.toString() to
            shadowOf(it.findViewById<ImageView>(R.id.item_path_image_view).drawable).createdFromResId
    }

    @Test
    fun chooserFetchesStoresAndShowsTheTours() {
        // Tour 3 has flag "ad". It is expected not as a tile but as the audio-description button
        // labelled with its name, which leaves two tiles in the list.
        val tours = listOf(tour(1), tour(2) { flag = "en"; name = "Route 2" }, tour(3) { flag = "ad"; name = "Audiodeskrypcja" })
        cms.enqueue(MockResponse().setBody(Gson().toJson(tours)))
        val activity = startChooser()
        val list = activity.tiles()
        // The adapter is set only once the CMS answer has arrived.
        waitUntil { list.adapter != null }
        idle()

        // Requests are taken until the one to /renbelio, skipping any the app sent before it. Each
        // takeRequest waits up to 10 s and returns null on timeout, which ends the sequence and
        // makes first() fail.
        val request = generateSequence { cms.takeRequest(10, TimeUnit.SECONDS) }.first { it.path == "/renbelio" }
        assertEquals("POST", request.method)
        // Parsed before comparing, so only the structure counts: an object holding the app id
        // under "id".
        assertEquals(JsonObject().apply { addProperty("id", Constants.RETROFIT_APP_ID) }, JsonParser.parseString(request.body.readUtf8()))
        // All three tours are stored, the "ad" one too, though only two become tiles.
        assertEquals(setOf(1, 2, 3), preferences.getRetrofit(stored).map { it.id }.toSet())
        assertEquals(listOf("Trasa 1" to R.drawable.ic_flag_pl, "Route 2" to R.drawable.ic_flag_en), (0 until list.adapter!!.itemCount).map { list.tile(it) })
        val audioDescription = activity.findViewById<Button>(R.id.slide_up_panel_button_audio_description)
        assertEquals(View.VISIBLE, audioDescription.visibility)
        assertEquals("Audiodeskrypcja", audioDescription.text.toString())
    }

    @Test
    fun aFailedFetchIsRetriedAfterASecondAndOfflineByThenShowsNoConnection() {
        // requestCount is cumulative over the one server shared by the whole run, so the count is
        // taken before this test sends anything.
        val sent = cms.requestCount
        cms.enqueue(MockResponse().setResponseCode(500))
        startChooser()
        // Idles without advancing the clock, with real sleeps between them, so the failing request
        // completes but the one-second retry has not yet fired; exactly one request is expected.
        repeat(50) { idle(); Thread.sleep(20) }
        assertEquals(sent + 1, cms.requestCount)
        assertEquals("/renbelio", cms.takeRequest().path)
        // Going offline before the retry's time comes makes the retry show the no-connection view
        // instead of sending a second request.
        offline()
        idle(1000)
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.connection_wrap).visibility)
    }

    @Test
    fun anAnswerWithoutToursClosesTheLoadingDialog() {
        // An empty array: the loading dialog must close even though there is nothing to show.
        cms.enqueue(MockResponse().setBody("[]"))
        startChooser()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("/renbelio", cms.takeRequest().path)
    }

    @Test
    fun offlineChooserUsesTheStoredToursOrShowsNoConnection() {
        // With no network and nothing stored, the chooser has no tours and shows the no-connection
        // view.
        offline()
        startChooser()
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.connection_wrap).visibility)

        // A second chooser over one stored tour shows it with the pl flag and leaves no dialog
        // showing.
        val list = chooser(tour(1)).tiles()
        assertEquals(listOf("Trasa 1" to R.drawable.ic_flag_pl), (0 until list.adapter!!.itemCount).map { list.tile(it) })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun tappingATourWithoutContentAsksAndStartsTheDownload() {
        // No version is stored under tour 1's id, so the tour counts as not downloaded.
        val dialog = chooser(tour(1)).tiles().tap(0)
        assertEquals(app.getString(R.string.no_content), dialog.text(R.id.select_dialog_title_2))
        dialog.click(R.id.select_dialog_positive_button)
        assertStarted(DownloadActivity::class.java)
    }

    @Test
    fun storedVersionOpensTheGuideOrPromptsForUpdateAndNoVersionShowsAToast() {
        // Storing the tour's own lastModified under its id marks that version as downloaded, as
        // chooseDownloadedTour does, so confirming opens the guide directly.
        preferences.putString("1", "2026-12-01 10:00:00")
        chooser(tour(1)).tiles().tap(0).click(R.id.select_dialog_positive_button)
        assertStarted(MainActivity::class.java)

        // With a later lastModified than the stored one, confirming starts nothing. It turns the
        // same dialog into an update prompt whose positive button downloads, while its negative
        // button opens the guide with the old content.
        val newer = tour(1) { lastModified = "2027-01-15 10:00:00" }
        val dialog = chooser(newer).tiles().tap(0)
        dialog.click(R.id.select_dialog_positive_button)
        assertNull(started())
        assertEquals(app.getString(R.string.content_update), dialog.text(R.id.select_dialog_title_3))
        assertEquals(app.getString(R.string.download_button), dialog.text(R.id.select_dialog_positive_button))
        assertEquals(app.getString(R.string.used_old_content), dialog.text(R.id.select_dialog_negative_button))
        dialog.click(R.id.select_dialog_positive_button)
        assertStarted(DownloadActivity::class.java)
        chooser(newer).tiles().tap(0).apply {
            click(R.id.select_dialog_positive_button)
            click(R.id.select_dialog_negative_button)
        }
        assertStarted(MainActivity::class.java)

        // A tour with no lastModified gets a toast and starts nothing.
        chooser(tour(1) { lastModified = null }).tiles().tap(0)
        assertEquals("ZAARCHIWIZUJ KONTENT W CMS", ShadowToast.getTextOfLatestToast())
        assertNull(started())
    }

    @Test
    fun subsectionTourListsItsSubsectionsAndTheZeroOneOpensTheInfoPage() {
        // Both tours have subsection 1, so tapping one opens SubSectionActivity listing both. The
        // tour whose name starts with "0 " then opens InfoActivity, titled with its
        // subsectionName.
        val info = tour(1) { subsection = 1; name = "0 Informacje"; subsectionName = "O muzeum"; this.info = "<p>Muzeum</p>" }
        val hall = tour(2) { subsection = 1; subsectionName = "Sala 1" }
        chooser(info, hall).tiles().tap(0)
        val toSubsections = started()!!
        assertEquals(SubSectionActivity::class.java.name, toSubsections.component!!.className)

        // Each captured intent is replayed into a real activity build, as Android would start it.
        val subsections = Robolectric.buildActivity(SubSectionActivity::class.java, toSubsections).setup().get()
        idle()
        val list = subsections.findViewById<RecyclerView>(R.id.sub_section_activity_rv)
        assertEquals(2, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val toInfo = started()!!
        assertEquals(InfoActivity::class.java.name, toInfo.component!!.className)

        val infoActivity = Robolectric.buildActivity(InfoActivity::class.java, toInfo).setup().get()
        assertEquals("O muzeum", infoActivity.findViewById<TextView>(R.id.activity_info_title).text.toString())
    }
}
