/*
 * Plays one locally stored video full screen, picked by a track index passed in the launching
 * intent. onCreate reads that index, finds the matching entry in Constants.listOfTracks and hands
 * it to startVideo. startVideo sets the title, builds the file path, attaches a media controller
 * whose controls never hide, and starts playback. The screen closes when playback completes, or
 * when the close button or back is pressed.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseActivity
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R

class VideoActivity : BaseActivity() {

    private lateinit var close: ImageView
    lateinit var mediaController: MediaController
    private lateinit var title: TextView
    private lateinit var videoDetail: VideoView
    private var currentID: Int = -1;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_full_screen)

        // The "name" extra carries a track index as text; for example, "3" selects the track whose
        // index is 3.
        val id = intent.getStringExtra("name").toString()
        close = findViewById(R.id.video_activity_button_close)

        close.setOnClickListener {
            finish()
        }

        // In contrast mode the close icon is multiplied by the contrast navigation colour.
        if (preferences.contrast!!) {
            close.setColorFilter(
                applicationContext.resources.getColor(
                    R.color.navigationColorActiveContrast
                ), PorterDuff.Mode.MULTIPLY
            )
        }

        videoDetail = findViewById(R.id.video_activity_detail)
        title = findViewById(R.id.video_activity_title)

        mediaController = object : MediaController(this) {
            // Keeps the playback controls permanently visible
            override fun hide() {

            }
        }

        // Playback starts only for a track whose index matches; with no match the screen shows no
        // video.
        for(track in Constants.listOfTracks){
            if(track.index == id.toInt()){
                startVideo(track.index.toString(), track.index!!)
            }
        }
    }

    /**
     * The name argument is the track index as text, and it also serves as the video file name.
     */
    private fun startVideo(name: String, currentID: Int) {
        try {
            try {
                for(track in Constants.listOfTracks){
                    if(track.index == name.toInt()){
                        title.text = track.index.toString() + ". " + track.name
                    }
                }

                this.currentID = currentID

                // For name "3" this resolves to <external files dir>/<contentFolder>/Video/3.mkv.
                val path =
                    "${applicationContext.getExternalFilesDir(null)}${File.separator}" +
                            "${Constants.contentFolder}/Video/$name.mkv"
                val mediaPath = File(path).toString()

                // The controller is anchored to and bound to the video view before being attached,
                // so its controls sit over the video.
                mediaController.setAnchorView(videoDetail)
                mediaController.setMediaPlayer(videoDetail)

                videoDetail.setMediaController(mediaController)

                mediaController.requestFocus()

                val video = Uri.parse(mediaPath)

                videoDetail.setVideoURI(video)

                videoDetail.start()

                videoDetail.setOnCompletionListener {
                    finish()
                }
            } catch (e: Exception) {
                Log.e("Error", e.toString())
                e.printStackTrace()
            }

            findViewById<VideoView>(R.id.video_activity_detail).requestFocus()
        } catch (e: Error) {

        } catch (e: Exception) {

        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
