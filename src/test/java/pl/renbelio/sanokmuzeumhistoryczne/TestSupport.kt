package pl.renbelio.sanokmuzeumhistoryczne

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import pl.renbelio.sanokmuzeumhistoryczne.Preferences.Preferences
import pl.renbelio.sanokmuzeumhistoryczne.models.Path
import pl.renbelio.sanokmuzeumhistoryczne.models.Track
import pl.renbelio.sanokmuzeumhistoryczne.utils.MediaService
import pl.renbelio.sanokmuzeumhistoryczne.utils.OnSelectPath
import java.io.File
import java.time.Duration

/** Test data and host steps shared by the tests: the CMS on 127.0.0.1, tours as the CMS sends them, the guide started as Android starts it. */
object TestSupport {
    /** One server for the whole run: the app's Retrofit client is created once, from the first URL it reads. */
    val cms: MockWebServer by lazy { MockWebServer().apply { start() } }

    /**
     * A getter, so each test gets its own sandbox's application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val preferences: Preferences get() = Preferences(app)

    /** Static state of the app that outlives one test in the same sandbox. */
    fun reset() {
        // Every test gets the same server URL. Only the first URL read is used by the Retrofit
        // client.
        Constants.RETROFIT_POST_URL = cms.url("/").toString()
        Constants.STORAGE_URL = cms.url("/storage/audioguide/").toString()
        Constants.listOfTracks = ArrayList()
        Constants.contentFolder = ""
        Constants.currentLang = "pl"
        Constants.isCenter = true
        Constants.currentLat = 0.0
        Constants.currentLon = 0.0
    }

    fun track(idPoint: Int, index: Int, init: Track.() -> Unit = {}) = Track().apply {
        this.idPoint = idPoint
        this.index = index
        // lp follows the index, so list order matches the index order.
        lp = index.toDouble()
        name = "Punkt $index"
        // Must match the file name that audioFile writes under the point's audio folder.
        audioInstruction = "audio/track$idPoint.mp3"
        banner = "banners/banner.png"
        isLock = 0
        init()
    }

    fun tour(id: Int, vararg points: Track, init: Path.() -> Unit = {}) = Path().apply {
        this.id = id
        name = "Trasa $id"
        flag = "pl"
        position = id
        subsection = 0
        subsectionName = "Trasa $id"
        // chooseDownloadedTour stores this value as the downloaded version. A later value on the
        // same tour asks for an update.
        lastModified = "2026-12-01 10:00:00"
        isQrLock = 0
        pointArray = points.toList()
        // Positions are 0-based, in the order the points are given.
        points.forEachIndexed { i, track -> track.position = i }
        init()
    }

    /** The tour chosen in the chooser, its content downloaded in this version: what the guide starts from. */
    fun chooseDownloadedTour(path: Path) {
        // Stored under the key the chooser reads its tours from.
        preferences.putRetrofit("ApplicationArrayListOfAudioguideData", listOf(path))
        OnSelectPath.onSelect(path, app, preferences)
        // A stored version equal to lastModified counts as current content.
        preferences.putString(path.id.toString(), path.lastModified)
    }

    /** The audio file of a point where MediaService opens it, known to the media player with this duration. */
    fun audioFile(path: Path, track: Track, durationMs: Int = 60000): File {
        val file = File(app.getExternalFilesDir(null), "${path.id}/${path.id}/points/${track.idPoint}/audio/track${track.idPoint}.mp3")
        file.parentFile.mkdirs()
        file.writeText("audio")
        // Registers the duration, so Robolectric's media player knows this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        return file
    }

    /** Starts MediaService as Android does for the guide's startService, and answers its bindService with the service's binder. */
    fun startMediaService(): MediaService {
        // a device hands PhoneStateListener an empty number where it has none to tell, Robolectric a null one
        ReflectionHelpers.setField(shadowOf(app.getSystemService(TelephonyManager::class.java)), "incomingPhoneNumber", "")
        val intent = Intent(app, MediaService::class.java)
        // The service is created and started with startId 1.
        val service = Robolectric.buildService(MediaService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaService::class.java), service.onBind(intent))
        return service
    }

    fun startGuide(): MainActivity {
        // The service comes first, so the bind from MainActivity gets this instance.
        startMediaService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle(millis: Long = 0) {
        // Advances the looper clock by millis and runs what is due. With 0, only tasks already due
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until the condition holds: for answers that arrive from the network. */
    fun waitUntil(condition: () -> Boolean) {
        // 250 rounds, each moving looper time 20 ms and sleeping 20 ms of real time, so network
        // threads can answer.
        repeat(250) {
            idle(20)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in 10 s")
    }
}
