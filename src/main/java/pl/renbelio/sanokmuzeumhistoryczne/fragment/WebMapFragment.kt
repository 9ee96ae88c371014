/*
 * Shows a map page from the app's assets in a WebView, adds a marker for each track that has
 * coordinates, and opens a track's details when its marker link is tapped. onViewCreated sets up
 * the WebView and a chrome client that answers the page's location prompts through a runtime
 * permission request. onShown loads map.html once and reveals the WebView after a fixed delay.
 * MapWebViewClient.onPageFinished sets isMap and injects a GeoJSON script built from
 * Constants.listOfTracks. shouldOverrideUrlLoading turns a tapped link back into a position in
 * that same list.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseFragment
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.MainActivity
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Track

class WebMapFragment : BaseFragment() {

    /**
     * Set to true in onPageFinished and checked in onShown, so the asset page is loaded only until
     * the first page finishes loading.
     */
    private var isMap = false
    override val layout: Int = R.layout.fragment_web_map
    /**
     * Assigned only in onViewCreated; onShown reads it, so calling onShown before the view exists
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mWebView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mWebView = view.findViewById<View>(R.id.map_web_view) as WebView
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.allowContentAccess = false
        mWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        mWebView.settings.blockNetworkImage = false
        mWebView.settings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebView.settings.safeBrowsingEnabled = true
        }
        mWebView.settings.useWideViewPort = true
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        mWebView.settings.mediaPlaybackRequiresUserGesture = false
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.setSupportMultipleWindows(true)
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.allowContentAccess = false
        mWebView.settings.setGeolocationEnabled(true)
        mWebView.settings.allowUniversalAccessFromFileURLs = false
        mWebView.settings.allowFileAccess = false
        mWebView.settings.databaseEnabled = true
        mWebView.settings.setGeolocationEnabled(true)
        // This client intercepts marker links and injects the markers once the page is done, so it
        // must be installed before onShown loads the page.
        mWebView.webViewClient = MapWebViewClient()
        WebView.setWebContentsDebuggingEnabled(false)
        mWebView.webChromeClient = object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(origin: String,
                                                            callback: GeolocationPermissions.Callback) {
                // Grant right away, then answer again once the runtime location permission is resolved
                callback.invoke(origin, true, false)
                // Runs on every prompt; the first invoke above grants without retaining, and the
                // later invoke replaces it with a retained answer that matches the permission
                // outcome.
                Dexter.withContext(context)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(object : PermissionListener {

                        override fun onPermissionGranted(response: PermissionGrantedResponse) {
                            Log.e("Permission", "Granted")
                            callback.invoke(origin, true, true)
                        }

                        override fun onPermissionDenied(response: PermissionDeniedResponse) {
                            Log.e("Permission", "Denied")
                            callback.invoke(origin, false, true)
                        }

                        override fun onPermissionRationaleShouldBeShown(request: PermissionRequest?,
                                                                        token: PermissionToken?) {
                            Log.e("Permission", "RationaleShouldBeShown")
                            // Continuing the token lets the system dialog still appear instead of
                            // stalling; with a null token the request is left unanswered.
                            token?.continuePermissionRequest()
                        }

                    }).check()
            }
        }
    }

    /**
     * Reads the whole asset into memory as UTF-8 and closes the stream; it throws IOException if
     * map.html is absent.
     */
    fun readHtml(context: Context): String {
        return context.assets.open("map.html").bufferedReader().use { it.readText() }
    }


    private inner class MapWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val s = url.replace("file:///android_asset/", "")
            // Compares the text with each track's index. For a 3-track list where "2" matches at
            // position 1 and that track is enabled, onOpenDetails(1) receives the list position,
            // not the index. The toast shows once the loop reaches the last element and that
            // element does not match.
            for (i in Constants.listOfTracks.indices) {
                if ("${Constants.listOfTracks[i].index}" == s) {
                    if (Constants.listOfTracks[i].isEnabled) {
                        mainActivity?.onOpenDetails(i)
                        return true
                    }
                } else if (i == Constants.listOfTracks.size - 1) {
                    // context!! throws if the fragment is detached when a link is tapped.
                    Toast.makeText(context!!, "Nie ma takiego numeru", Toast.LENGTH_SHORT).show()
                    return true
                }
            }
            // Reached for an empty list or when the last element matches but is disabled; every
            // path returns true, so the WebView never navigates itself.
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Runs for any finished load, including error pages, so a failed load also stops
            // onShown from reloading.
            isMap = true
            var markers = ""
            // Tracks with a null or 0.0 latitude or longitude get no marker.
            Constants.listOfTracks.forEachIndexed { i, track ->
                if (track.longitude != null && track.latitude != null && track.longitude!! != 0.0 && track.latitude!! != 0.0) {
                    // The name goes into a single-quoted JS string literal
                    val title = track.name.toString().replace("\\", "\\\\").replace("'", "\\'")
                    // Coordinates are written longitude first, as GeoJSON requires; each feature
                    // ends with a comma, which a JS array literal tolerates.
                    val marker = "{\n" +
                            "  'type': 'Feature',\n" +
                            "  'title': \"test0\",\n" +
                            "  'properties': {\n" +
                            "  'id': '" + track.index + "',\n" +
                            "  'title': '" + title + "'\n" +
                            "  },\n" +
                            "  'geometry': {\n" +
                            "  'type': 'Point',\n" +
                            "  'coordinates': [" + track.longitude + ", " + track.latitude + "]\n" +
                            "  }\n" +
                            "  },\n"
                    markers += marker
                }
                // The script is built and run only on the last element, so an empty track list
                // injects nothing.
                if (i == Constants.listOfTracks.size - 1) {
                    // Relies on global map and mapboxgl objects defined by map.html; each marker
                    // shows its track index, and its popup links to that index, which comes back
                    // through shouldOverrideUrlLoading.
                    val javaScript = "var geojson = {\n" +
                            "'type': 'FeatureCollection',\n" +
                            "'features': [\n" +
                            " " + markers + " \n" +
                            "]\n" +
                            "};" +
                            "geojson.features.forEach(function (marker) {\n" +
                            "var el = document.createElement('div');\n" +
                            "  el.className = 'marker';\n" +
                            "  el.style.backgroundImage = 'url(points/mapmarker.png)';\n" +
                            "  el.innerHTML = '</br>' + marker.properties.id + '';\n" +
                            "  new mapboxgl.Marker(el)\n" +
                            "  .setLngLat(marker.geometry.coordinates)\n" +
                            "  .setPopup(new mapboxgl.Popup({ offset: 25 }) // add popups\n" +
                            "      .setHTML('<a href=\"'+marker.properties.id+'\"><h4>' + marker.properties.title + '</h4>'))\n" +
                            "  .addTo(map);\n" +
                            "});\n"
                    // No result callback; the script's return value and any JS error are not
                    // reported back.
                    mWebView.evaluateJavascript(javaScript, null)
                }
            }
        }

        override fun onReceivedHttpError(view: WebView?,
                                         request: WebResourceRequest?,
                                         errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                // Only logs the status code; the page is not reloaded or hidden.
                Log.e("LOG_TAG:::::::::::", "HTTP error code : ${errorResponse.statusCode}")

        }

        override fun onReceivedError(view: WebView?,
                                     errorCode: Int,
                                     description: String,
                                     failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // Every load error shows a toast with the raw code and description.
            Toast.makeText(context, "error code : " + errorCode + "\n" + " description : " + description, Toast.LENGTH_SHORT)
                .show()
            if (errorCode == -2)
                // -2 is WebViewClient.ERROR_HOST_LOOKUP, the only code also written to the log.
                Log.e("LOG_TAG:::::::::::", "error code : " + errorCode + "\n" + " description : " + description)
        }
    }

    override fun onShown(position: Int) {
        if (!isMap) {
            // The asset base URL lets relative paths like points/mapmarker.png load from assets
            // and gives marker links the prefix that shouldOverrideUrlLoading strips.
            mWebView.loadDataWithBaseURL("file:///android_asset/", readHtml(context!!), "text/html", "utf-8", null)
            mWebView.setInitialScale(1)
            // The WebView is revealed after a fixed 12000 ms whether or not loading has finished;
            // the progress bar lookup is skipped if the view is gone, but mWebView is still made
            // visible.
            Handler().postDelayed({
                view?.findViewById<FrameLayout>(R.id.map_web_progressBar)?.visibility = View.GONE
                mWebView.visibility = View.VISIBLE
            }, 12000)
        }
    }

}
