/*
 * Plays one audio track at a time in a foreground service that both a bound activity and the
 * buttons of a custom notification can control. The activity reaches the service through the
 * binder; notification clicks come back as start intents and are handled in onStartCommand.
 * playTrack resets the shared MediaPlayer, points it at a file under the app's external files
 * folder and prepares it asynchronously, and onPrepared then starts playback. Each play/pause
 * toggle rebuilds the notification with the opposite button and broadcasts the new state to the
 * activity. A call-state listener pauses playback during calls, and unbinding releases the player
 * and replaces it with a fresh one.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import java.io.File

import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.MainActivity
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Track

class MediaService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * A var because onUnbind swaps in a new player, so no caller should keep a reference to the
     * old instance.
     */
    private var mediaPlayer: MediaPlayer = MediaPlayer()
    private val mediaBinder = MediaBinder()

    private var notificationManager: NotificationManager? = null
    /**
     * Set only in initializeNotification, so any notification update before the first
     * onStartCommand throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationView: RemoteViews

    private var notificationBuilder: NotificationCompat.Builder? = null

    companion object {
        /**
         * Action of the broadcast from passMessageFromServiceToActivity; a receiver must filter on
         * this exact string.
         */
        const val SEND_MESSAGE = "passMessage"
        /**
         * These actions are sent back to this service by the notification buttons and are
         * dispatched in initializeNotification.
         */
        const val ACTION_FORWARD: String = "ACTION_FORWARD"
        const val ACTION_REWIND: String = "ACTION_REPLY"
        const val ACTION_PAUSE_AUDIO: String = "ACTION_PAUSE_AUDIO"
        const val ACTION_PLAY_AUDIO: String = "ACTION_PLAY_AUDIO"
    }

    /**
     * Non-null from playTrack until onUnbind; play/pause and completion handling do nothing while
     * it is null.
     */
    var currentTrack: Track? = null

    val isPlaying: Boolean
        get() = mediaPlayer.isPlaying

    val isNotPlaying: Boolean
        get() = !mediaPlayer.isPlaying

    val position: Int
        get() = mediaPlayer.currentPosition

    val trackLength: Int
        get() = mediaPlayer.duration


    /**
     * Every start, including each notification button press, registers the call listener again,
     * sets the player listeners again and then acts on the intent's action.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        initializeMediaPlayer()
        initializeNotification(intent!!)
        return Service.START_NOT_STICKY
    }

    private fun initializeNotification(intent: Intent) {
        // A new RemoteViews is made on every start; its buttons and title are filled in only when
        // showNotification next runs.
        notificationView = RemoteViews(packageName, R.layout.notification_playing)
        when (intent.action) {
            // Play and pause both call the toggle, so the result depends on the player's current
            // state, not on which action arrived.
            ACTION_PAUSE_AUDIO -> playPauseTrack()
            ACTION_FORWARD -> fastForward()
            ACTION_REWIND -> fastRewind()
            ACTION_PLAY_AUDIO -> playPauseTrack()
        }
    }

    private fun initializeMediaPlayer() {
        // The partial wake lock keeps the CPU running while audio plays with the screen off.
        mediaPlayer.setWakeMode(applicationContext,
                PowerManager.PARTIAL_WAKE_LOCK)
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnErrorListener(this)
    }

    fun playTrack(track: Track) {
        currentTrack = track
        // reset returns the player to the idle state, so setDataSource is allowed whatever state
        // the previous track left it in.
        mediaPlayer.reset()
        val instruction = track.audioInstruction!!
        // Keeps only the text after the last slash, e.g. "a/b/intro.mp3" gives "intro.mp3"; with
        // no slash lastIndexOf is -1 and the whole string is kept.
        val audioFileName = instruction.substring(track.audioInstruction!!.lastIndexOf("/") + 1)
        val audioFile = File(getExternalFilesDir(null).toString() + File.separator + Constants.contentFolder + "/" + Constants.contentFolder + "/points/" + track.idPoint + "/audio/" + audioFileName)
        try {
            mediaPlayer.setDataSource(audioFile.absolutePath)
            // Returns at once; playback starts later in onPrepared. A failure here is only
            // printed, and the notification is still shown.
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The pause button is shown at once, before preparation has finished.
        setPauseIntent()
        showNotification()
    }

    fun playPauseTrack() {
        // With no current track neither branch runs.
        if (currentTrack != null && isPlaying) {
            mediaPlayer.pause()
            setPlayIntent()
            showNotification()
            passMessageFromServiceToActivity(false)
        } else if (currentTrack != null && isNotPlaying) {
            mediaPlayer.start()
            setPauseIntent()
            showNotification()
            passMessageFromServiceToActivity(true)
        }
    }

    fun fastForward() {
        // Clamped to the end: with skip 10000 ms, position 55000 and duration 60000, 65000 is not
        // below 60000, so it seeks to 60000.
        if (mediaPlayer.currentPosition + MainActivity.TRACK_SKIP_TIME < mediaPlayer.duration) seekTo(mediaPlayer.currentPosition + MainActivity.TRACK_SKIP_TIME) else seekTo(mediaPlayer.duration)
    }

    fun fastRewind() {
        // Clamped to the start: with skip 10000 ms and position 4000, 4000 - 10000 is not above 0,
        // so it seeks to 0. Seeks never rebuild the notification.
        if (mediaPlayer.currentPosition - MainActivity.TRACK_SKIP_TIME > 0) seekTo(mediaPlayer.currentPosition - MainActivity.TRACK_SKIP_TIME) else seekTo(0)
    }

    fun seekTo(progress: Int) {
        mediaPlayer.seekTo(progress)
    }

    private fun showNotification() {
        var channelId = ""
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel()
        }

        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        // With these flags an existing MainActivity is brought to the front rather than a new one
        // being stacked.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        with(notificationBuilder) {
            setContentIntent(pendingIntent)
            setContentText(getString(R.string.app_name))
            setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            setSmallIcon(R.mipmap.ic_launcher)
            // Stops the repeated rebuilds on each toggle from sounding or vibrating again.
            setOnlyAlertOnce(true)
            setCustomViewIfPossible(this)
        }

        this.notificationBuilder = notificationBuilder
        val notification = notificationBuilder.build()
        // The same id each time, so every call replaces the posted notification and keeps the
        // service in the foreground.
        startForeground(2, notification)
    }

    fun cancelNotification() {
        // stopForeground(true) removes the notification; cancelAll also clears any other
        // notification this app has posted.
        stopForeground(true)
        if (notificationManager != null) {
            notificationManager!!.cancelAll()
        }
    }

    @TargetApi(26)
    private fun createNotificationChannel(): String {
        // Runs on every showNotification; registering an existing channel id again does not add a
        // second channel.
        val channelId = Constants.CHANNEL_ID
        val channelName = Constants.CHANNEL_NAME
        val notificationChannel = NotificationChannel(
                channelId,
                channelName, NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(notificationChannel)
        return channelId
    }

    /**
     * Rewind and forward are wired again each time because notificationView may be a new object;
     * the play/pause button is set by the caller beforehand.
     */
    private fun setCustomViewIfPossible(builder: NotificationCompat.Builder) {
        setRewindIntent()
        setForwardIntent()
        // Without a track name the title keeps whatever the layout defines.
        if (currentTrack != null && currentTrack?.name != null) notificationView.setTextViewText(R.id.notification_title, currentTrack?.name)
        builder.setCustomContentView(notificationView)
    }

    private fun passMessageFromServiceToActivity(isPlaying: Boolean) {
        val intent = Intent()
        intent.action = SEND_MESSAGE
        intent.putExtra(MainActivity.KEY_PLAY_PAUSE, isPlaying)
        sendBroadcast(intent)
    }

    private fun setIntent(serviceAction: String, view: Int, icon: Int) {
        val intent = Intent(this, MediaService::class.java)
        intent.action = serviceAction
        // All buttons use request code 0, but PendingIntent matching compares actions, so each
        // action gets its own PendingIntent.
        val pendingIntent = PendingIntent.getService(this, 0, intent, 0)
        notificationView.setOnClickPendingIntent(view, pendingIntent)
        notificationView.setImageViewResource(view, icon)
    }

    private fun setForwardIntent() =
            setIntent(ACTION_FORWARD, R.id.notification_audio_forward, R.drawable.mc_ff_selector)

    private fun setPlayIntent() =
            setIntent(ACTION_PLAY_AUDIO, R.id.notification_audio_play_pause, R.drawable.ic_play)

    private fun setPauseIntent() =
            setIntent(ACTION_PAUSE_AUDIO, R.id.notification_audio_play_pause, R.drawable.ic_pause)

    private fun setRewindIntent() =
            setIntent(ACTION_REWIND, R.id.notification_audio_reply, R.drawable.mc_fr_selector)

    override fun onBind(intent: Intent): IBinder {
        return mediaBinder
    }

    /**
     * The fresh player gets its listeners only at the next onStartCommand. Returning false means
     * onRebind is not called for later binds.
     */
    override fun onUnbind(intent: Intent): Boolean {
        mediaPlayer.stop()
        mediaPlayer.release()
        mediaPlayer = MediaPlayer()
        currentTrack = null
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        cancelNotification()
        return false
    }

    /**
     * The parameter shadows the field, so this starts whichever player finished preparing.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
    }

    /**
     * Only the player is paused; no broadcast is sent and the notification is not rebuilt.
     */
    override fun onCompletion(mp: MediaPlayer) {
        if (currentTrack != null) {
            mediaPlayer.pause()
        }
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion after the error.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        mediaPlayer.pause()
        cancelNotification()
        return false
    }

    override fun onDestroy() {
        cancelNotification()
        mediaPlayer.release()
        super.onDestroy()
    }

    /**
     * Gives clients bound in the same process direct access to this service instance.
     */
    inner class MediaBinder : Binder() {
        internal val service: MediaService
            get() = this@MediaService
    }

    /**
     * Pauses when the phone rings or goes off-hook; returning to idle does not resume, and any
     * exception while pausing is ignored.
     */
    private var phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            try {
                when (state) {
                    TelephonyManager.CALL_STATE_OFFHOOK -> if (isPlaying) {
                        mediaPlayer.pause()
                    }
                    TelephonyManager.CALL_STATE_RINGING -> if (isPlaying) {
                        mediaPlayer.pause()
                    }
                }
            } catch (e: Exception) {
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }
}
