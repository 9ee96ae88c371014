/*
 * Shows the track points on a satellite Google Map and keeps its camera centered on the user's
 * position. The map is built on the first onShown call, not in onViewCreated, and isMap stops
 * later calls from building it again. Once the map is ready, createMap configures it, showPoint
 * adds a numbered marker per track and setCameraPosition starts a five-second re-centering timer.
 * Shared state comes from Constants (start position, zoom, current location and unlock flags) and
 * from tracks, preferences, disposable and mainActivity, which are not declared in this class.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.TimeUnit

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseFragment
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R

class MapPageFragment : BaseFragment() {

    /**
     * Layout resource for this fragment; it must contain the MapView looked up in onViewCreated.
     */
    override val layout: Int get() = R.layout.fragment_map

    private var googleApiClient: GoogleApiClient? = null
    /**
     * Becomes true only at the end of the getMapAsync callback, once markers and camera are set
     * up.
     */
    private var isMap: Boolean = false

    private lateinit var mapView: MapView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mapView = view.findViewById(R.id.fragment_map_id_map_view)
        // A MapView must receive its host's lifecycle calls, starting with onCreate and the saved
        // state; the overrides at the end of the class pass on the rest.
        mapView.onCreate(savedInstanceState)
    }

    override fun onShown(position: Int) {
        if (!isMap) {
            createMap()
        }
    }

    private fun createMap() {
        try {
            // A failure here is only printed, and map creation carries on.
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //Google API
        googleApiClient = GoogleApiClient
                .Builder(activity!!.applicationContext)
                .addApi(LocationServices.API)
                .build()
        // Connected here and disconnected in onDestroy.
        googleApiClient!!.connect()

        // Runs when the map is ready, so all map setup and isMap wait for this callback.
        mapView.getMapAsync { googleMap ->
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // The my-location layer is enabled only if fine location is already granted; no
                // permission is requested here.
                googleMap.isMyLocationEnabled = true
            }
            // Nothing opens unless Constants.ISQRUNLOCK is 0.
            googleMap.setOnInfoWindowClickListener { marker ->
                if (Constants.ISQRUNLOCK == 0) {

                    // Marker titles start with the track index followed by a dot
                    val trackId = marker.title.split("\\.".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()[0].toInt()
                    // Example: the title "3. Name" splits on the dot into "3", so trackId is 3.
                    // Every track with index 3 opens details, but when HAVE_QUEST is set, only
                    // tracks whose isLock is 0 open.
                    for (i in Constants.listOfTracks.indices) {
                        if (Constants.listOfTracks[i].index == trackId) {
                            if (Constants.HAVE_QUEST) {
                                if (Constants.listOfTracks[i].isLock == 0) {
                                    mainActivity?.onOpenDetails(Constants.listOfTracks[i].position!!)
                                }
                            } else {
                                mainActivity?.onOpenDetails(Constants.listOfTracks[i].position!!)
                            }
                        }
                    }
                }
            }
            googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
            val settings: UiSettings = googleMap.uiSettings
            settings.isMapToolbarEnabled = false
            googleMap.uiSettings.isZoomControlsEnabled = true
            // Every marker's info window is drawn by the adapter below.
            googleMap.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())
            // Markers are added before the camera animation and the timer start.
            showPoint(googleMap)
            setCameraPosition(googleMap)
            isMap = true
        }
    }

    /**
     * First animates to the start position at Constants.ZOOM, then emits at once and every 5000 ms
     * on the main thread. The subscription goes into disposable, so it lives until that container
     * is cleared. A bearing of 360 points the map north.
     */
    fun setCameraPosition(mMap: GoogleMap?) {
        val cameraPosition = CameraPosition.Builder()
                .target(LatLng(Constants.latStartPos, Constants.lngStartPos))
                .zoom(Constants.ZOOM!!)
                .bearing(360f)
                .build()
        mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // Re-center the camera every 5 seconds
        disposable.add(Observable.interval(0, 5000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    try {
                        // Re-centering happens only while Constants.isCenter is set; a currentLat
                        // of exactly 0.0 counts as no fix and sends the camera back to the start
                        // position.
                        if (Constants.isCenter) {
                            if (Constants.currentLat != 0.0) {
                                val latLng = LatLng(Constants.currentLat, Constants.currentLon)
                                val currentPosition = CameraPosition.Builder()
                                        .target(latLng)
                                        .zoom(if (mMap.cameraPosition.zoom < 5) Constants.ZOOM!! else mMap.cameraPosition.zoom)
                                        .bearing(360f)
                                        .build()
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPosition))
                            } else {
                                val cameraPosition = CameraPosition.Builder()
                                        .target(LatLng(Constants.latStartPos, Constants.lngStartPos))
                                        .zoom(Constants.ZOOM!!)
                                        .bearing(360f)
                                        .build()
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                            }
                        }
                    } catch (e: Error){
                        val cameraPosition = CameraPosition.Builder()
                                .target(LatLng(Constants.latStartPos, Constants.lngStartPos))
                                .zoom(Constants.ZOOM!!)
                                .bearing(360f)
                                .build()
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                    } catch (e: Exception){
                        val cameraPosition = CameraPosition.Builder()
                                .target(LatLng(Constants.latStartPos, Constants.lngStartPos))
                                .zoom(Constants.ZOOM!!)
                                .bearing(360f)
                                .build()
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                    }
                }, {}))
    }

    /**
     * Tracks missing a latitude or longitude get no marker. Any exception ends the loop without
     * notice, and markers added before it stay on the map.
     */
    fun showPoint(mMap: GoogleMap?) {
        try {
            for (i in tracks.indices) {
                if (tracks[i].latitude != null && tracks[i].longitude != null) {
                    val latLng = LatLng(tracks[i].latitude!!, tracks[i].longitude!!)
                    // "index. name" is the format the info window click handler parses back into a
                    // track index.
                    val title = "${tracks[i].index}. ${tracks[i].name}"
                    // The marker image is scaled to 100x100 and drawn at x = -10 into this
                    // 80-pixel-wide bitmap, so 10 pixels are cut from each side.
                    val bm: Bitmap = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888)

                    val canvas = Canvas(bm)
                    val paint = Paint()
                    paint.textSize = 45f
                    // The contrast preference selects both yellow text and the contrast marker
                    // drawable.
                    paint.color = if (preferences.contrast!!) Color.YELLOW else Color.BLACK

                    val options = BitmapFactory.Options()
                    options.inMutable = true
                    canvas.drawBitmap(
                            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, if (preferences.contrast!!) R.drawable.mapmarker_map_contrast else R.drawable.mapmarker, options), 100, 100, true),
                            -10F,
                            0F,
                            paint
                    )
                    // Indexes below 10 get a leading space so that one digit sits further right.
                    // For example, 7 becomes " 7", drawn from x 15 on baseline 65.
                    canvas.drawText("${if (tracks[i].index!! < 10) " " else ""}${tracks[i].index}", 15f, 65f, paint)

                    // Anchor (0.5, 1) puts the bottom center of the bitmap on the track position.
                    val markerOptions = MarkerOptions()
                            .position(latLng)
                            .title(title)
                            .icon(BitmapDescriptorFactory.fromBitmap(bm))
                            .anchor(0.5F, 1F)
                    mMap!!.addMarker(markerOptions)
                }
            }
        } catch (ignored: IOException) {
        } catch (e: Exception) {
        } catch (e: Error) {
        }
    }

    /**
     * getInfoWindow returns null, so the map keeps its default frame and uses getInfoContents
     * inside it. One inflated view serves every marker; only its title text changes for each call.
     */
    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
        private val markerView: View = activity!!.layoutInflater.inflate(R.layout.popup_map, null)

        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        override fun getInfoContents(marker: Marker): View {
            val title = markerView.findViewById<TextView>(R.id.popup_map_title)
            title.text = marker.title
            return markerView
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        // The null-safe call covers the case where onShown never built the map.
        googleApiClient?.disconnect()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

}
