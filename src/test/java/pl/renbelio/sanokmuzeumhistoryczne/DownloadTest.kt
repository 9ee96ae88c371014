/*
 * Drives the download screen against the mock CMS server. Each test chooses a tour, queues zip
 * archives built in memory and starts the download activity. It then checks which archive was
 * requested, where its entries land under the external files directory, the stored version and the
 * screen opened next. Failure cases queue a 404 and a non-zip body before a good archive, or use
 * an unreachable server and a denied storage permission.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.ProgressBar
import com.karumi.dexter.DexterActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.app
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.cms
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.preferences
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.tour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.track
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.waitUntil
import pl.renbelio.sanokmuzeumhistoryczne.landingView.DownloadActivity
import pl.renbelio.sanokmuzeumhistoryczne.landingView.SlideUpActivity
import pl.renbelio.sanokmuzeumhistoryczne.models.Path
import pl.renbelio.sanokmuzeumhistoryczne.utils.OnSelectPath
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Tour id 7 holding one track, point 71, which gives the 7.zip and 7/ names checked below.
     */
    private val path = tour(7, track(71, 1))
    private val root get() = app.getExternalFilesDir(null)

    @Before
    fun setUp() {
        TestSupport.reset()
        choose(path)
    }

    private fun choose(path: Path) {
        // Stores the tour list under this preference key, then selects the tour, so both are in
        // preferences before any activity starts.
        preferences.putRetrofit("ApplicationArrayListOfAudioguideData", listOf(path))
        OnSelectPath.onSelect(path, app, preferences)
    }

    /**
     * Each entry holds its own name as content, so readText can match an unpacked file to its
     * entry; use closes the zip stream so the archive is complete before toByteArray.
     */
    private fun zip(vararg entries: String) = Buffer().write(ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()) } }
    }.toByteArray())

    private fun startDownload() = Robolectric.buildActivity(DownloadActivity::class.java).setup().also { idle() }

    /** Downloads the chosen tour's archive, served by the CMS, with the storage permission granted. */
    private fun download(vararg entries: String): DownloadActivity {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        cms.enqueue(MockResponse().setBody(zip(*entries)))
        val activity = startDownload().get()
        // Waits until an activity start is queued; peek leaves it in place for the check below.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        return activity
    }

    @Test
    fun downloadUnzipsTheTourWhereTheGuideReadsItStoresTheVersionAndOpensTheGuide() {
        val activity = download("7/points/71/audio/track71.mp3", "7/points/71/banners/banner.png")
        assertEquals("/storage/audioguide/7.zip", cms.takeRequest().path)
        // The archive is unpacked into a folder named after the tour id and keeps its own 7/
        // prefix, hence 7/7/points/71/...; the content equals the entry name.
        assertEquals("7/points/71/audio/track71.mp3", File(root, "7/7/points/71/audio/track71.mp3").readText())
        assertTrue(File(root, "7/7/points/71/banners/banner.png").exists())
        assertFalse(File(root, "7.zip").exists())
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.download_activity_progress_bar).progress)
        // The tour's lastModified is kept under the key "7", the tour id.
        assertEquals(path.lastModified, preferences.getString("7"))
    }

    @Test
    fun aFailedStatusAndACorruptArchiveAreDownloadedAgain() {
        // Queued ahead of the good archive from download(), so the activity must request again
        // twice: after the 404 and after the unreadable body.
        cms.enqueue(MockResponse().setResponseCode(404))
        cms.enqueue(MockResponse().setBody("not a zip"))
        download("7/points/71/audio/track71.mp3")
        assertTrue(File(root, "7/7/points/71/audio/track71.mp3").exists())
        // Three requests for the same archive; each take waits up to 10 s and gives null when none
        // arrives, which would break the equality.
        assertEquals(List(3) { "/storage/audioguide/7.zip" }, List(3) { cms.takeRequest(10, TimeUnit.SECONDS)?.path })
    }

    @Test
    fun signLanguageTourDownloadsItsAndroidArchiveWithTheVideos() {
        // Flag "si" switches to the Android-prefixed archive, unpacked straight into 8/ with no
        // extra folder.
        choose(tour(8, track(81, 1)) { flag = "si" })
        download("Video/1.mkv")
        assertEquals("/storage/audioguide/Android8.zip", cms.takeRequest().path)
        assertEquals("Video/1.mkv", File(root, "8/Video/1.mkv").readText())
        assertFalse(File(root, "8.zip").exists())
    }

    @Test
    fun offlineShowsTheErrorPanelAndADeniedPermissionReturnsToTheChooser() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // offline, the download's connection fails
        Constants.STORAGE_URL = MockWebServer().apply { start(); shutdown() }.url("/").toString()
        val offline = startDownload()
        assertEquals(View.VISIBLE, offline.get().findViewById<View>(R.id.download_activity_error_wrap).visibility)
        assertEquals(View.GONE, offline.get().findViewById<View>(R.id.download_activity_download_wrap).visibility)
        offline.pause().stop().destroy()

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val denied = startDownload().get()
        // The permission request runs through DexterActivity, built from the queued intent and
        // answered below with a denial.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // A denial sends the user back to the chooser and finishes the download screen.
        assertEquals(SlideUpActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(denied.isFinishing)
    }
}
