/*
 * Exercises the info page and the quest on tour 1. Points 11 and 12 carry three-answer puzzles,
 * points 12 and 13 start locked, and a correct answer unlocks the point ids listed in unlockPoint.
 * Tests reach screens as a user does, through the list, keypad and info pages of the pager, and
 * read the score from the USER_POINTS1 preference.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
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
import org.robolectric.shadows.ShadowToast
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.audioFile
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.chooseDownloadedTour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.startGuide
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.tour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.track
import pl.renbelio.sanokmuzeumhistoryczne.models.Track
import pl.renbelio.sanokmuzeumhistoryczne.utils.Events

@RunWith(RobolectricTestRunner::class)
class InfoQuestTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun puzzle(idPoint: Int, index: Int, unlock: String, init: Track.() -> Unit = {}) = track(idPoint, index) {
        // correctAnswer counts from 0, so 1 marks answer B, which the tests treat as right; unlock
        // holds a comma-separated list of point ids.
        havePuzzle = 1; question = "Pytanie"; answerA = "A"; answerB = "B"; answerC = "C"; correctAnswer = 1; unlockPoint = unlock; init()
    }

    private fun questGuide(): MainActivity {
        val path = tour(1, puzzle(11, 1, "12,13"), puzzle(12, 2, "13") { isLock = 1 }, track(13, 3) { isLock = 1 }) {
            haveQuest = 1; info = "<font color=\"#333333\"><p>Muzeum</p></font>"; url = "https://muzeum.example/info"
        }
        chooseDownloadedTour(path)
        // An audio file is created for every point before the guide starts.
        path.pointArray!!.forEach { audioFile(path, it) }
        return startGuide()
    }

    /**
     * Score for tour 1, read fresh on each access.
     */
    private val points get() = TestSupport.preferences.getInt("USER_POINTS1")
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each helper idles after acting so posted UI work is done before the next assertion.
     */
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun MainActivity.showPage(i: Int) = getViewPager().setCurrentItem(i).also { idle() }
    private fun MainActivity.openFromList(position: Int) =
        findViewById<RecyclerView>(R.id.fragment_list_recycler_view).findViewHolderForAdapterPosition(position)!!.itemView.performClick().also { idle() }
    /**
     * Enters one digit on the keypad page after a single clear press, then presses play; the id
     * list covers digits 0 to 3 only.
     */
    private fun MainActivity.dial(digit: Int) {
        showPage(1)
        click(R.id.fragment_number_button_clear)
        click(listOf(R.id.nr0, R.id.nr1, R.id.nr2, R.id.nr3)[digit])
        click(R.id.fragment_number_button_play)
    }
    private fun MainActivity.answers() = listOf(R.id.quest_button_answer_a, R.id.quest_button_answer_b, R.id.quest_button_answer_c)
        .map { findViewById<Button>(it) }
    /**
     * The drawable resource each answer button's background was made from, in order A, B, C.
     */
    private fun MainActivity.backgrounds() = answers().map { shadowOf(it.background).createdFromResId }

    @Test
    fun infoPageShowsTheTourInfoTheMoreLinkAndTheQuestInstructionAndScore() {
        val activity = questGuide()
        activity.showPage(2)
        // The WebView is asserted to receive the HTML without the leading font tag.
        assertEquals("<p>Muzeum</p></font>", shadowOf(activity.findViewById<WebView>(R.id.infoWebView)).lastLoadData.data)
        activity.click(R.id.infoMoreButton)
        // The more button starts an activity viewing the tour's url.
        assertEquals(Uri.parse("https://muzeum.example/info"), shadowOf(TestSupport.app).nextStartedActivity.data)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.info_fragment_quest_wrap).visibility)
        // Two puzzles at 5 points for a first-try answer give the 10-point maximum.
        assertEquals("Za poprawną odpowiedź w pierwszej próbie otrzymasz 5 pkt, w drugiej 3 pkt. Maksymalnie możesz zdobyć 10 pkt.",
            activity.text(R.id.info_fragment_quest_instruction))
        assertEquals("0", activity.text(R.id.info_fragment_quest_user_points))
    }

    @Test
    fun navigationToTheMuseumWithoutTheMapsAppShowsAToast() {
        chooseDownloadedTour(tour(1, track(11, 1)))
        val activity = startGuide()
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // navigation intent finds no handler.
        shadowOf(TestSupport.app).checkActivities(true)
        Events.createNavigation(activity, "49.5558, 22.2046")
        assertEquals("Impossible to find an application for the navigation", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun infoPageHidesTheMoreButtonForLinkZeroAndTheQuestPanelForAPlainTour() {
        // With url "0" the more button is hidden, and without haveQuest the quest panel is hidden
        // too.
        chooseDownloadedTour(tour(1, track(11, 1)) { url = "0" })
        val activity = startGuide()
        activity.showPage(2)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.infoMoreButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.info_fragment_quest_wrap).visibility)
    }

    @Test
    fun rightAnswerAtFirstTryGivesFivePointsAndUnlocksItsPointsOnTheList() {
        val activity = questGuide()
        // Digit 2 is point 12, still locked, so its details stay hidden.
        activity.dial(2)
        assertFalse(activity.trackDetailsFragment.isVisible)
        activity.showPage(0)
        activity.openFromList(0)
        // B is right at first try: 5 points, B marked correct, A and C left default, and B no
        // longer clickable.
        activity.click(R.id.quest_button_answer_b)
        assertEquals(5, points)
        assertEquals(listOf(R.drawable.button_default, R.drawable.button_correct, R.drawable.button_default), activity.backgrounds())
        assertFalse(activity.findViewById<View>(R.id.quest_button_answer_b).isClickable)
        activity.click(R.id.main_activity_button_back)
        activity.dial(2)
        // Answering point 11 unlocked point 12, so the same digit now opens it.
        assertTrue(activity.trackDetailsFragment.isVisible)
        assertEquals("Punkt 2", activity.text(R.id.fragment_detail_title))
    }

    @Test
    fun secondTryGivesThreeWrongTwiceLocksAndResetClearsTheQuest() {
        val activity = questGuide()
        // Position 0 of the list is point 11; the list page is showing from the start.
        activity.openFromList(0)
        activity.click(R.id.quest_button_answer_a)
        // One wrong answer disables only that answer.
        assertEquals(listOf(false, true, true), activity.answers().map { it.isEnabled })
        activity.click(R.id.quest_button_answer_c)
        // Two wrong answers give 0 points and leave both marked incorrect.
        assertEquals(0, points)
        assertEquals(listOf(R.drawable.button_incorrect, R.drawable.button_default, R.drawable.button_incorrect), activity.backgrounds())
        assertFalse(activity.findViewById<View>(R.id.quest_button_answer_b).isClickable)
        activity.click(R.id.main_activity_button_back)
        activity.openFromList(1)
        activity.click(R.id.quest_button_answer_a)
        activity.click(R.id.quest_button_answer_b)
        // Right at second try earns 3.
        assertEquals(3, points)
        assertEquals(R.drawable.button_correct, activity.backgrounds()[1])
        activity.click(R.id.main_activity_button_back)
        activity.openFromList(0)
        // Point 11, failed twice, has all answers disabled on reopening.
        assertEquals(listOf(false, false, false), activity.answers().map { it.isEnabled })
        activity.click(R.id.main_activity_button_back)

        activity.showPage(2)
        assertEquals("3", activity.text(R.id.info_fragment_quest_user_points))
        activity.click(R.id.info_fragment_quest_reset)
        assertEquals("0", activity.text(R.id.info_fragment_quest_user_points))
        activity.dial(2)
        // Point 12 is still locked after the reset.
        assertFalse(activity.trackDetailsFragment.isVisible)
        activity.showPage(0)
        activity.openFromList(0)
        // The reset also clears the answer marks of point 11.
        assertEquals(List(3) { R.drawable.button_default }, activity.backgrounds())
    }
}
