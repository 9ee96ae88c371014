/*
 * Shows an info page with optional HTML text, an optional link button, a satellite map with one
 * marker at the start position, and quest progress controls. onViewCreated sets up the button, the
 * text and the map. The MapView it creates must then receive the fragment's resume, pause, destroy
 * and low-memory calls. Quest state is shared through preferences keys suffixed with contentFolder
 * and through the global listOfTracks. The reset button clears that state, rebuilds the track list
 * and calls onShown again to redraw the counts.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseFragment
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.Constants.HAVE_QUEST
import pl.renbelio.sanokmuzeumhistoryczne.Constants.ZOOM
import pl.renbelio.sanokmuzeumhistoryczne.Constants.contentFolder
import pl.renbelio.sanokmuzeumhistoryczne.Constants.latStartPos
import pl.renbelio.sanokmuzeumhistoryczne.Constants.listOfTracks
import pl.renbelio.sanokmuzeumhistoryczne.Constants.lngStartPos
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.utils.ContrastTheme
import pl.renbelio.sanokmuzeumhistoryczne.utils.Events.createNavigation
import pl.renbelio.sanokmuzeumhistoryczne.utils.Events.openUrl

class InfoPageFragment() : BaseFragment() {

    override val layout: Int = R.layout.fragment_info
    /**
     * Null until onViewCreated builds it; onDestroy uses a safe call, so destruction before view
     * creation does not throw.
     */
    private var apiClient: GoogleApiClient? = null
    /**
     * Assigned only in onViewCreated, so the lifecycle forwards below work only after the view has
     * been created.
     */
    private lateinit var  mapView: MapView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView() inside this call works because the view already exists once
        // super.onViewCreated has returned.
        initOpenWebButton()

        // When INFO is null, the web view keeps whatever the layout gives it.
        if (Constants.INFO != null) {
            // Drop the hard-coded text colour from the info HTML
            initWebView(requireView().findViewById(R.id.infoWebView), requireContext(), Constants.INFO!!.replace("<font color=\"#333333\">", ""))
        }

        mapView = view.findViewById(R.id.infoMapView)
        // MapView needs onCreate with the saved state before getMapAsync so it can restore its own
        // state.
        mapView.onCreate(savedInstanceState)
        try {
            // A failure here is only printed, and map setup still goes on.
            MapsInitializer.initialize(getActivity()!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        apiClient = GoogleApiClient.Builder(getActivity()!!.applicationContext)
                .addApi(LocationServices.API)
                .build()
        // connect() returns before the connection is made; the client is disconnected in
        // onDestroy.
        apiClient!!.connect()

        mapView.getMapAsync { googleMap ->
            googleMap.run {
                isMyLocationEnabled = false
                mapType = GoogleMap.MAP_TYPE_SATELLITE
                uiSettings.isMapToolbarEnabled = false
                uiSettings.isZoomControlsEnabled = false
                setInfoWindowAdapter(GoogleMapInfoWindowAdapter())
                try {
                    // Keeps the map's current zoom unless it is below 5. A fresh map at zoom 2
                    // jumps to ZOOM, while one already at 15 stays at 15; a bearing of 360 points
                    // north.
                    animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(latStartPos, lngStartPos))
                            .zoom(if (googleMap.cameraPosition.zoom < 5) ZOOM!! else googleMap.cameraPosition.zoom)
                            .bearing(360f)
                            .build()))
                } catch (e: Error) {
                    // Fallback that uses ZOOM directly if reading the current camera position or
                    // building the update throws.
                    animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(latStartPos, lngStartPos))
                            .zoom(ZOOM!!)
                            .bearing(360f)
                            .build()))
                } catch (e: Exception) {
                    animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(latStartPos, lngStartPos))
                            .zoom(ZOOM!!)
                            .bearing(360f)
                            .build()))
                }

                // The anchor (0.5, 1.0) puts the icon's bottom centre on the coordinate, and the
                // snippet text "lat, lng" is what the click listener passes on.
                addMarker(MarkerOptions().position(LatLng(latStartPos, lngStartPos))
                        .title(getString(R.string.app_name))
                        .snippet("$latStartPos, $lngStartPos")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_info))
                        .anchor(0.5f, 1.0f))

                // context!! throws if the window is tapped after the fragment has detached.
                setOnInfoWindowClickListener { createNavigation(context!!, it.snippet) }
            }
        }
    }

    /**
     * Builds the marker icon by hand: the drawable is scaled to 100x100 and drawn at x = -10 on an
     * 80x100 bitmap, so it covers -10..90 and 10 pixels are cut from each side.
     */
    private fun showPoint(mMap: GoogleMap) {
        try {
            val markerBitmap: Bitmap = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888)
            val canvas  = Canvas(markerBitmap);
            val paint = Paint()
            paint.textSize = 45F
            paint.color= Color.BLACK

            val options = BitmapFactory.Options()
            options.inMutable = true
            val marker = BitmapFactory.decodeResource(resources, R.drawable.mapmarker_info, options)
            val scaledBitmap = Bitmap.createScaledBitmap(marker, 100, 100, true)
            canvas.drawBitmap(scaledBitmap, -10f,0f, paint)

            mMap.addMarker(MarkerOptions().position(LatLng(latStartPos, lngStartPos))
                    .title(getString(R.string.app_name))
                    .snippet("$latStartPos, $lngStartPos")
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                    .anchor(0.5f, 1.0f));
        } catch (e: Throwable) { }
    }

    private fun initOpenWebButton() {
        // The value "0" means there is no link, and the button is hidden.
        if (Constants.URI != "0") {
            requireView().findViewById<Button>(R.id.infoMoreButton).run {
                // The button gets the same contrast treatment as the quest reset button.
                ContrastTheme.enableContrast(this, null, this.context!!, preferences)
                setOnClickListener { openUrl(context, Constants.URI!!) }
            }
        } else {
            requireView().findViewById<Button>(R.id.infoMoreButton).visibility = View.GONE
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

    /**
     * The map is destroyed before the API client disconnects; the client may still be null if no
     * view was ever created.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        apiClient?.disconnect()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * Quest views appear only when HAVE_QUEST is set. Any exception, such as a missing view, is
     * swallowed, and the page then stays as it was.
     */
    override fun onShown(position: Int) {
        try {
            if (HAVE_QUEST) {
                requireView().findViewById<LinearLayout>(R.id.info_fragment_quest_wrap).run {
                    visibility = View.VISIBLE
                    // "+", "-" and "*" in the instruction text stand for the points per answer and the maximum score
                    val string = this@InfoPageFragment.context!!.resources.getString(R.string.quest_instruction).replace("+", Constants.QUEST_MAX_POINT.toString()).replace("-", Constants.QUEST_MIN_POINT.toString()).replace("*", getMaxPointCount().toString())
                    requireView().findViewById<TextView>(R.id.info_fragment_quest_instruction).run {
                        text = string
                    }

                    requireView().findViewById<TextView>(R.id.info_fragment_quest_user_points).run {
                        // Points are stored per content folder; when the key is absent, 0 is
                        // shown.
                        text = if (preferences.has("USER_POINTS" + contentFolder)) preferences.getInt("USER_POINTS" + contentFolder).toString() else "0"
                    }

                    requireView().findViewById<Button>(R.id.info_fragment_quest_reset).run {
                        ContrastTheme.enableContrast(this, null, this.context!!, preferences)
                        setOnClickListener {
                            // Answers are removed under each track's current position, before the
                            // positions are reassigned below.
                            listOfTracks.forEach { track ->
                                preferences.removeCorrectAnswer(track.position!!)
                                preferences.removeAnswer1(track.position!!)
                                preferences.removeAnswer2(track.position!!)
                            }
                            // Clears unlock progress and the score for this content folder only.
                            preferences.remove("unlock_point" + contentFolder)
                            preferences.remove("USER_POINTS" + contentFolder)
                            // Rebuilds listOfTracks from the stored list entry whose id matches
                            // CONTENT_ID, sorted by lp; if no entry matches, the old list stays.
                            preferences.getRetrofit(Constants.RETROFIT_LIST).forEach { if (it.id == preferences.getInt(Constants.CONTENT_ID)) { listOfTracks = it.pointArray!!.sortedBy { it.lp }}}
                            // Renumbers positions 0..n-1 so they follow the sorted order that
                            // later answer lookups use.
                            for (i in 0 until listOfTracks.size) {
                                listOfTracks[i].position = i
                            }
                            // Runs this method again so the points text now shows 0.
                            onShown(position)
                        }
                    }
                }
            }
        } catch (e: Throwable) { }
    }

    /**
     * Counts only tracks with havePuzzle == 1; four such tracks at 10 points each give 40.
     */
    private fun getMaxPointCount() : Int {
        return listOfTracks.filter { it.havePuzzle == 1 }.size * Constants.QUEST_MAX_POINT
    }

    /**
     * Inner class so that it can reach the fragment's activity for inflation.
     */
    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once per adapter, and the same view is reused for every marker.
         */
        private val markerView: View = activity!!.layoutInflater.inflate(R.layout.popup_map, null)

        /**
         * Returning null keeps the default window frame and asks getInfoContents for the body.
         */
        override fun getInfoWindow(marker: Marker): View? = null

        /**
         * Only the title is filled in, because the popup view shows nothing else from the marker.
         */
        override fun getInfoContents(marker: Marker): View {
            markerView.findViewById<TextView>(R.id.popup_map_title).run {
                text = marker.title
            }
            return markerView
        }
    }


}
