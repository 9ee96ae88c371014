/*
 * Checks auto-opening of tracks in map and beacon tours. Location fixes go straight into
 * MainActivity's location callback and beacon sightings into the beacon manager's ranging
 * listener; then looper time is advanced to see which point's details open. A point opens only
 * after a delay, 200 ms for a location match and 100 ms for a beacon. The rules playsOnlyAfter,
 * playsOnce and playsOnceAfter can hold a point back.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Vibrator
import androidx.test.platform.app.InstrumentationRegistry
import android.widget.TextView
import com.estimote.coresdk.recognition.packets.Beacon
import com.karumi.dexter.DexterActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.app
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.audioFile
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.chooseDownloadedTour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.idle
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.startGuide
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.tour
import pl.renbelio.sanokmuzeumhistoryczne.TestSupport.track
import pl.renbelio.sanokmuzeumhistoryczne.fragment.MapPageFragment
import pl.renbelio.sanokmuzeumhistoryczne.models.Path
import pl.renbelio.sanokmuzeumhistoryczne.models.Track
import pl.renbelio.sanokmuzeumhistoryczne.utils.BeaconParser
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MapAutoPlayTest {
    @Before
    fun setUp() {
        TestSupport.reset()
        // as in a new app process: no beacon played yet
        ReflectionHelpers.setStaticField(BeaconParser::class.java, "currentBeaconID", null)
    }

    private fun guide(path: Path): MainActivity {
        chooseDownloadedTour(path)
        path.pointArray!!.forEach { audioFile(path, it) }
        return startGuide()
    }

    private fun mapGuide(vararg points: Track): MainActivity {
        // Granted up front so the guide does not ask for location through DexterActivity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return guide(tour(1, *points) { isMapScreen = 1 })
    }

    private fun located(idPoint: Int, index: Int, lat: Double, init: Track.() -> Unit = {}) =
        track(idPoint, index) { latitude = lat; longitude = 22.2; radius = 20; init() }

    // the callback MainActivity hands to requestLocationUpdates; without Google Play services that call cannot be captured
    private fun MainActivity.locate(lat: Double) {
        val location = Location("fused").apply { latitude = lat; longitude = 22.2 }
        ReflectionHelpers.getField<LocationCallback>(this, "mLocationCallback").onLocationResult(LocationResult.create(listOf(location)))
    }

    private fun beaconGuide(vararg points: Track) = guide(tour(1, *points) { haveBeacon = 1 })

    private fun beaconTrack(idPoint: Int, index: Int, major: Int, init: Track.() -> Unit = {}) =
        track(idPoint, index) { beaconId = major; haveBeacon = 1; init() }

    private fun MainActivity.beacon(major: Int, rssi: Int = -62) {
        // rssi defaults to -62, which the tests treat as near; -80 is shown not to open a track.
        val beacon = Beacon(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), major, -60, rssi)
        // Calls the listener as ranging would, with one beacon in the manager's own region.
        beaconManager.rangingListener.onBeaconsDiscovered(beaconManager.rangingRegion, listOf(beacon))
    }

    /**
     * Title of the open details, or null when no details are visible.
     */
    private fun MainActivity.shown() =
        if (trackDetailsFragment.isVisible) findViewById<TextView>(R.id.fragment_detail_title).text.toString() else null

    @Test
    fun mapTourHasTheMapPageSecondWithItsMapAndTheInfoPageMap() {
        val activity = mapGuide(located(11, 1, 49.55))
        val pager = activity.getViewPager()
        // A map tour's pager has four pages.
        assertEquals(4, pager.adapter!!.count)
        pager.currentItem = 1
        idle()
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so this
        // finds page 1's fragment.
        val map = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.main_activity_view_pager}:1")
        assertTrue(map is MapPageFragment)
        // A child inside the MapView shows the map was created.
        assertTrue(map!!.requireView().findViewById<MapView>(R.id.fragment_map_id_map_view).childCount > 0)
        assertTrue(activity.findViewById<MapView>(R.id.infoMapView).childCount > 0)
    }

    @Test
    fun locationDeniedForGoodIsNotAskedAgain() {
        guide(tour(1, located(11, 1, 49.55)) { isMapScreen = 1 })
        // Without the location grant the guide starts DexterActivity to ask; its request is
        // answered with a denial.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // Drains every queued start and checks that none is another DexterActivity.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == DexterActivity::class.java.name })
    }

    @Test
    fun locationInsideATracksRadiusOpensItAfter200MsPastAPointWithoutCoordinates() {
        val activity = mapGuide(track(10, 0), located(11, 1, 49.550), located(12, 2, 49.552))
        // 49.560 is about 1.1 km north of every point, so nothing opens.
        activity.locate(49.560)
        idle(200)
        assertNull(activity.shown())
        // Inside point 12's radius; track(10, 0) has no coordinates and is passed over, and
        // nothing opens until 200 ms have passed.
        activity.locate(49.552)
        idle()
        assertNull(activity.shown())
        idle(200)
        assertEquals("Punkt 2", activity.shown())
    }

    @Test
    fun trackWithNextOpensOnlyAfterTheTrackItFollows() {
        // playsOnlyAfter "1" holds point 12 back until Punkt 1 has opened.
        val activity = mapGuide(located(11, 1, 49.550), located(12, 2, 49.552) { playsOnlyAfter = "1" })
        activity.locate(49.552)
        idle(200)
        // Point 12 is in range but held back.
        assertNull(activity.shown())
        activity.locate(49.550)
        idle(200)
        assertEquals("Punkt 1", activity.shown())
        activity.locate(49.552)
        idle(200)
        assertEquals("Punkt 2", activity.shown())
    }

    @Test
    fun nearBeaconOpensItsTrackPastAPointWithoutBeaconAndVibratesAndTheBluetoothDialogShows() {
        val activity = beaconGuide(track(10, 0), beaconTrack(11, 1, 7), beaconTrack(12, 2, 8))
        // The Bluetooth dialog appears only after 1.5 s.
        assertNull(activity.dialogBluetooth)
        idle(1500)
        assertTrue(activity.dialogBluetooth!!.isShowing)
        assertNotNull(activity.dialogBluetooth!!.findViewById(R.id.dialog_bluetooth_wrap))
        // rssi -80 opens nothing even after the 100 ms.
        activity.beacon(8, rssi = -80)
        idle(100)
        assertNull(activity.shown())
        activity.beacon(8)
        idle()
        assertNull(activity.shown())
        idle(100)
        assertEquals("Punkt 2", activity.shown())
        // Opening a track by beacon vibrates for 150 ms.
        assertEquals(150L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity)
        // Destroying the activity clears the ranging listener.
        assertNull(activity.beaconManager.rangingListener)
    }

    @Test
    fun playsOnceBeaconDoesNotOpenAgainAndPlaysOnlyAfterWaitsForItsBeacon() {
        // Beacon 7 plays once; beacon 8's point waits until beacon 7 has played.
        val activity = beaconGuide(beaconTrack(11, 1, 7) { playsOnce = 1 }, beaconTrack(12, 2, 8) { playsOnceAfter = "7" })
        activity.beacon(8)
        idle(100)
        assertNull(activity.shown())
        activity.beacon(7)
        idle(100)
        assertEquals("Punkt 1", activity.shown())
        activity.beacon(8)
        idle(100)
        assertEquals("Punkt 2", activity.shown())
        activity.beacon(7)
        idle(100)
        // Beacon 7 seen again does not reopen Punkt 1.
        assertEquals("Punkt 2", activity.shown())
    }
}
