/*
 * Shows the details of one point taken from the shared tracks list. onShown picks the Track by
 * position and shows or hides the quiz block, then initAudioguide fills the title and description
 * and shows either a banner image with track playback or an inline video. The quiz keeps the
 * correct index and two answer slots in fields: onAnswer scores the answer and stores it in the
 * first empty slot, then setBackgrounds redraws the three buttons from those values. onShown must
 * run after the view exists, since every step looks views up with requireView, and most failures
 * are caught and dropped without notice.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.core.widget.NestedScrollView

import java.io.File

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseFragment
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.landingView.VideoActivity
import pl.renbelio.sanokmuzeumhistoryczne.models.Track
import pl.renbelio.sanokmuzeumhistoryczne.utils.BitmapScaler
import pl.renbelio.sanokmuzeumhistoryczne.utils.DeviceDimensionsHelper

class DetailsTrackFragment : BaseFragment() {
    override val layout = R.layout.fragment_details

    /**
     * Answer indexes 0, 1 and 2 map to buttons A, B and C. -1 means not loaded yet, and any
     * negative slot value counts as no answer in that slot.
     */
    private var correct = -1
    private var prefAnswer1 = -1
    private var prefAnswer2 = -1
    /**
     * Assigned in onViewCreated, so touching it before the view is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var videoDetail: VideoView
    lateinit var mediaController: MediaController
    private lateinit var point: Track
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        videoDetail = view.findViewById(R.id.fragment_detail_video_view)
    }

    override fun onShown(position: Int) {
        // An out-of-range position, a missing view or a null context throws, and both catches
        // swallow it, so the screen keeps whatever it showed before.
        try {
            point = tracks[position]
            if (Constants.HAVE_QUEST) {
                // Only havePuzzle exactly 1 shows the quiz; null or any other value hides it, as
                // does HAVE_QUEST being off.
                if (point.havePuzzle == null || point.havePuzzle != 1) {
                    val layout: LinearLayout = requireView().findViewById(R.id.fragment_detail_quest_wrap)
                    layout.visibility = View.GONE
                } else initQuestWrap()
            } else {
                val layout: LinearLayout = requireView().findViewById(R.id.fragment_detail_quest_wrap)
                layout.visibility = View.GONE
            }
            initAudioguide()
        } catch (e: Exception) {

        } catch (e: Error) {

        }
    }

    private fun initAudioguide() {
        mediaController = object : MediaController(context!!) {
            override fun show() {
                super.show()
            }

            override fun hide() {
                super.hide()
            }
        }
        // Scrolls to the scroll view's own top offset within its parent. This resets the offset
        // left over from a previously shown position.
        requireView().findViewById<NestedScrollView>(R.id.fragment_detail_scroll_view).scrollTo(0, requireView().findViewById<NestedScrollView>(R.id.fragment_detail_scroll_view).top)
        // Gives "3. Name" for index 3. The branch below replaces it with the bare name when
        // IS_LANG_SI is off.
        requireView().findViewById<TextView>(R.id.fragment_detail_title).text = point.index.toString() + ". " + point.name
        if (point.description != null) {
            Log.e("point.description!!", point.description!!)
            requireView().findViewById<WebView>(R.id.fragment_detail_web_view).visibility = View.VISIBLE
            initWebView(requireView().findViewById(R.id.fragment_detail_web_view), context!!, point.description!!)
        } else requireView().findViewById<WebView>(R.id.fragment_detail_web_view).visibility = View.GONE
        // IS_LANG_SI chooses the media: off plays the track and shows the banner image, on hides
        // the image and plays a local video.
        if (!preferences.getBoolean(Constants.IS_LANG_SI)) {
            requireView().findViewById<TextView>(R.id.fragment_detail_title).text = point.name
            mainActivity!!.playTracks(point)
            // The beacon check does not depend on the loop variable, so list entries with this
            // index are marked playing only if the main activity's current beacon equals this
            // point's index.
            for (track in Constants.listOfTracks) if (track.index == point.index) if (mainActivity!!.currentPlayBeacon == point.index) track.isPlays = true
            // Keeps the part after the last slash: "a/b/pic.jpg" gives "pic.jpg". With no slash,
            // lastIndexOf returns -1, so the whole string is kept. A null banner throws here, and
            // onShown catches it.
            val name: String = point.banner!!.substring(point.banner!!.lastIndexOf("/") + 1)

            // contentFolder appears twice, for example <external>/F/F/points/7/banners/pic.jpg for
            // folder F and idPoint 7.
            val path = (context!!.getExternalFilesDir(null).toString() + File.separator + Constants.contentFolder + '/'
                    + Constants.contentFolder + "/points/" + point.idPoint + "/banners/" + name)

            // BitmapFactory.decodeFile returns null for a missing or unreadable file, and
            // setImageBitmap(null) then shows no image.
            val bm = BitmapFactory.decodeFile(File(path).absolutePath)
            BitmapScaler.scaleToFitHeight(bm, DeviceDimensionsHelper.getDisplayHeight(context!!))
            requireView().findViewById<ImageView>(R.id.fragment_detail_image).setImageBitmap(bm)
        } else {
            requireView().findViewById<ImageView>(R.id.fragment_detail_image).visibility = View.GONE
            videoDetail.visibility = View.VISIBLE

            try {
                requireView().findViewById<Button>(R.id.fragment_detail_button_video_full_screen).visibility = View.VISIBLE
                // A null contrast setting throws here, and the outer catch skips all remaining
                // video setup.
                val contrast = preferences.contrast!!
                if (contrast) requireView().findViewById<Button>(R.id.fragment_detail_button_video_full_screen)
                    .setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.button_contrast_primary_dark))
                try {
                    // For index 4 this is <external>/<contentFolder>/Video/4.mkv.
                    val uriString: String = (context!!.getExternalFilesDir(null).toString()
                            + File.separator + Constants.contentFolder
                            + "/Video/"
                            + point.index + ".mkv")

                    val uri: String = File(uriString).toString()
                    for (track in Constants.listOfTracks) if (track.index == point.index) if (mainActivity!!.currentPlayBeacon == point.index) track.isPlays = true
                    try {
                        // The controller is anchored to the video view before being attached, so
                        // its playback bar appears over the video.
                        mediaController.setAnchorView(videoDetail)
                        mediaController.visibility = View.VISIBLE

                        videoDetail.setVideoURI(Uri.parse(uri))
                        videoDetail.setMediaController(mediaController)
                        videoDetail.start()
                        // Closes the details with true before opening VideoActivity. The point
                        // index goes as a string under "name".
                        requireView().findViewById<Button>(R.id.fragment_detail_button_video_full_screen).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                mainActivity!!.onCloseDetails(true)
                                val intent: Intent = Intent(context!!, VideoActivity::class.java)
                                intent.putExtra("name", point.index.toString())
                                startActivity(intent)
                            }
                        })
                    } catch (e: Exception) {
                        Log.e("Error", e.toString())
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    Log.e("Error", e.toString())
                    e.printStackTrace()
                }
                requireView().findViewById<VideoView>(R.id.fragment_detail_video_view).requestFocus()
            } catch (e: Exception) {
            } catch (e: Error) {
            }
        }
    }

    private fun initQuestWrap() {
        requireView().findViewById<LinearLayout>(R.id.fragment_detail_quest_wrap).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.fragment_detail_puzzle).text = point.question
        requireView().findViewById<Button>(R.id.quest_button_answer_a).text = point.answerA
        requireView().findViewById<Button>(R.id.quest_button_answer_b).text = point.answerB
        requireView().findViewById<Button>(R.id.quest_button_answer_c).text = point.answerC

        // Both slots are read per point position, so answers given earlier survive across visits
        // and set the initial button states.
        prefAnswer1 = preferences.getAnswer1(point.position!!)
        prefAnswer2 = preferences.getAnswer2(point.position!!)
        correct = point.correctAnswer!!
        // Buttons A, B and C pass 0, 1 and 2, the same scale as correctAnswer.
        requireView().findViewById<Button>(R.id.quest_button_answer_a).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onAnswer(0)
            }
        })
        requireView().findViewById<Button>(R.id.quest_button_answer_b).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onAnswer(1)
            }
        })
        requireView().findViewById<Button>(R.id.quest_button_answer_c).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onAnswer(2)
            }
        })
        setBackgrounds()
    }

    /**
     * The order matters: scoring reads the slots before this answer is stored. So a correct first
     * try earns QUEST_MAX_POINT, a correct second try earns QUEST_MIN_POINT, and later taps earn
     * nothing.
     */
    private fun onAnswer(value: Int) {
        if (correct == value) {
            preferences.setCorrectAnswer(point.position!!)
            // The score is kept under a key per content folder, "USER_POINTS" followed by the
            // folder name.
            var score = preferences.getInt("USER_POINTS" + Constants.contentFolder)
            if (prefAnswer1 < 0) preferences.putInt("USER_POINTS" + Constants.contentFolder, score + Constants.QUEST_MAX_POINT) else if (prefAnswer2 < 0) preferences.putInt("USER_POINTS" + Constants.contentFolder, score + Constants.QUEST_MIN_POINT)
        }
        // Fills only the first empty slot. After two answers, further taps change no stored state.
        if (prefAnswer1 < 0) {
            prefAnswer1 = value
            preferences.setAnswer1(point.position!!, value)
        } else if (prefAnswer2 < 0) {
            prefAnswer2 = value
            preferences.setAnswer2(point.position!!, value)
        }
        setBackgrounds()
        try {
            // Ends the question on a correct answer or once both slots are used. For example, with
            // correct = 2, tapping A stores 0 in slot 1 and leaves B and C open. Tapping C then
            // adds QUEST_MIN_POINT and ends it.
            if (correct == value || (prefAnswer1 >= 0 && prefAnswer2 >= 0)) {
                requireView().findViewById<Button>(R.id.quest_button_answer_a).isClickable = false
                requireView().findViewById<Button>(R.id.quest_button_answer_b).isClickable = false
                requireView().findViewById<Button>(R.id.quest_button_answer_c).isClickable = false
                val tracksForUnlock: MutableList<String> = ArrayList()
                // A one-character value is added as is, anything else is split on commas: "7"
                // gives [7], "3,5" gives [3, 5]. A null unlockPoint throws, and the catch below
                // skips unlocking.
                if (point.unlockPoint!!.length == 1) tracksForUnlock.add(point.unlockPoint!!) else tracksForUnlock.addAll(point.unlockPoint!!.split(","))
                // New unlock ids are added to those already stored under "unlock_point" plus the
                // content folder, and the combined collection is written back.
                val prefUnlockPoints = preferences.getUnlockPoints("unlock_point" + Constants.contentFolder)
                prefUnlockPoints.addAll(tracksForUnlock)
                preferences.putUnlockPoints("unlock_point" + Constants.contentFolder, prefUnlockPoints)
            }
        } catch (e: Exception) {
        } catch (e: Error) {
        }
    }

    /**
     * Derives every button state only from correct and the two slots, so it gives the same result
     * on first load and after each answer.
     */
    private fun setBackgrounds() {
        // The question counts as done when slot 1 holds the correct index or slot 2 is filled at
        // all.
        val doneQuestion = (correct == prefAnswer1 || prefAnswer2 >= 0)
        val contrast = preferences.contrast!!
        if (contrast) {
            requireView().findViewById<Button>(R.id.quest_button_answer_a)
                .setTextColor(context!!.resources.getColor(R.color.contrastColorPrimaryDark))
            requireView().findViewById<Button>(R.id.quest_button_answer_b)
                .setTextColor(context!!.resources.getColor(R.color.contrastColorPrimaryDark))
            requireView().findViewById<Button>(R.id.quest_button_answer_c)
                .setTextColor(context!!.resources.getColor(R.color.contrastColorPrimaryDark))
        }
        Log.d("Details",
            "correct " + correct + "; prefAnswer1 " + prefAnswer1 + "; prefAnswer2 " + prefAnswer2 + "; doneQuestion " + doneQuestion)
        // An option is used when the question is done or it was picked in either slot; used
        // options are disabled.
        var answerAUsed = (doneQuestion || 0 == prefAnswer1 || 0 == prefAnswer2)
        var answerBUsed = (doneQuestion || 1 == prefAnswer1 || 1 == prefAnswer2)
        var answerCUsed = (doneQuestion || 2 == prefAnswer1 || 2 == prefAnswer2)
        requireView().findViewById<Button>(R.id.quest_button_answer_a).isEnabled = !answerAUsed
        requireView().findViewById<Button>(R.id.quest_button_answer_b).isEnabled = !answerBUsed
        requireView().findViewById<Button>(R.id.quest_button_answer_c).isEnabled = !answerCUsed
        // Correct background if this is the right option and was picked in either slot, incorrect
        // if it was picked but is wrong, otherwise default whether enabled or not. With correct =
        // 2 and slots 0 and 2: A incorrect, B default, C correct.
        requireView().findViewById<Button>(R.id.quest_button_answer_a).setBackground((if (correct == 0 && (correct == prefAnswer1 || correct == prefAnswer2))
            (resources.getDrawable(R.drawable.button_correct))
        else if (correct != 0 && (0 == prefAnswer1 || 0 == prefAnswer2))
            (resources.getDrawable(R.drawable.button_incorrect))
        else if (requireView().findViewById<Button>(R.id.quest_button_answer_a).isEnabled)
            (resources.getDrawable(R.drawable.button_default))
        else
            (resources.getDrawable(R.drawable.button_default))))
        requireView().findViewById<Button>(R.id.quest_button_answer_b).setBackground((if (correct == 1 && (correct == prefAnswer1 || correct == prefAnswer2))
            resources.getDrawable(R.drawable.button_correct)
        else if (correct != 1 && (1 == prefAnswer1 || 1 == prefAnswer2))
            (resources.getDrawable(R.drawable.button_incorrect))
        else if (requireView().findViewById<Button>(R.id.quest_button_answer_b).isEnabled)
            (resources.getDrawable(R.drawable.button_default))
        else
            (resources.getDrawable(R.drawable.button_default))))
        requireView().findViewById<Button>(R.id.quest_button_answer_c).setBackground((if (correct == 2 && (correct == prefAnswer1 || correct == prefAnswer2))
            resources.getDrawable(R.drawable.button_correct)
        else if (correct != 2 && (2 == prefAnswer1 || 2 == prefAnswer2))
            (resources.getDrawable(R.drawable.button_incorrect))
        else if (requireView().findViewById<Button>(R.id.quest_button_answer_c).isEnabled)
            (resources.getDrawable(R.drawable.button_default))
        else
            (resources.getDrawable(R.drawable.button_default))))
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    fun onHidden() {
    }
}
