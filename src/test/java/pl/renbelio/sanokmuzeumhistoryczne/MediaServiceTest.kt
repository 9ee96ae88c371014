/*
 * Plays one track of a downloaded tour through the guide, then drives the MediaService directly.
 * Notification buttons are tapped on the inflated notification layout, and the intent each starts
 * is passed to onStartCommand by hand. The tests also check the notification channel's importance,
 * pausing on an incoming call and removal of the notification on unbind.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.app.NotificationManager
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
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
import pl.renbelio.sanokmuzeumhistoryczne.utils.MediaService

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest {
    @Before
    fun setUp() = TestSupport.reset()

    private val manager get() = app.getSystemService(NotificationManager::class.java)

    private fun playing(): MediaService {
        val track = track(31, 1)
        val path = tour(3, track)
        chooseDownloadedTour(path)
        audioFile(path, track)
        val guide = startGuide()
        // Opening the details of list position 0 starts playback; 20 s of looper time pass before
        // playing is asserted.
        guide.onOpenDetails(0)
        idle(20000)
        val service = guide.mediaService!!
        assertTrue(service.isPlaying)
        // Cleared so the next started service read is the one a tap starts.
        shadowOf(app).clearStartedServices()
        return service
    }

    @Test
    fun notificationButtonsPausePlayAndSeekByFiveSecondsAndARingingCallPauses() {
        val service = playing()
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(Constants.CHANNEL_ID).importance)

        // the notification's button starts the service with its intent, as Android does on a tap
        fun tap(button: Int): View {
            val notification = shadowOf(service).lastForegroundNotification
            // RemoteViews.apply inflates the notification's layout into real views so its buttons
            // can be clicked.
            val view = notification.contentView.apply(app, FrameLayout(app))
            view.findViewById<View>(button).performClick()
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
            idle()
            return view
        }
        val shown = tap(R.id.notification_audio_play_pause)
        assertEquals("Punkt 1", shown.findViewById<TextView>(R.id.notification_title).text)
        assertFalse(service.isPlaying)
        val position = service.position
        tap(R.id.notification_audio_forward)
        // Forward moves 5000 ms; the position is read while paused, so playback does not move it
        // in between.
        assertEquals(position + 5000, service.position)
        tap(R.id.notification_audio_reply)
        // Reply moves back the same 5000 ms.
        assertEquals(position, service.position)
        tap(R.id.notification_audio_play_pause)
        assertTrue(service.isPlaying)
        // Drops the starts left by the taps before the call check.
        shadowOf(app).clearStartedServices()

        // A ringing call pauses playback.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING, "123")
        assertFalse(service.isPlaying)
    }

    @Test
    fun unbindingRemovesTheNotificationAndAButtonTappedAfterItPlaysNothing() {
        val service = playing()
        assertEquals(1, shadowOf(manager).allNotifications.size)
        // Unbinding removes the one notification shown while playing.
        service.onUnbind(Intent(app, MediaService::class.java))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // A pause action arriving afterwards is handled without resuming playback.
        service.onStartCommand(Intent(app, MediaService::class.java).setAction(MediaService.ACTION_PAUSE_AUDIO), 0, 3)
        idle()
        assertFalse(service.isPlaying)
    }
}
