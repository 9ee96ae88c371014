/*
 * Holds app-wide mutable state and fixed keys in one singleton: the loaded track list, the
 * language, feature flags, server URLs, the map start position and zoom, notification channel
 * names, quest point limits and the latest GPS fix. Other classes read and write these fields
 * directly. For example, LocationAutoPlayCallback sets currentLat and currentLon, and
 * MapCenterSwitchListener sets isCenter. Values therefore live only as long as the process.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Locale

import pl.renbelio.sanokmuzeumhistoryczne.models.Track

object Constants {

    /**
     * Scanned in order on every location update. While the list is empty, no track can auto-open.
     */
    var listOfTracks: List<Track> = ArrayList()

    var contentFolder = ""

    var currentLang = "pl"
    var HAVE_QUEST = false
    var HAVE_MAP = false
    var ISBEACON = 0

    var INFO: String? = null


    var isCenter = true

    const val CONTENT_ID = "ApplicationContentFolderNameAudioguideData"
    const val CONTENT_V = "ApplicationContentVersionNameAudioguideData"
    const val RETROFIT_LIST = "ApplicationArrayListOfAudioguideData"

    var RETROFIT_POST_URL = "https://203.0.113.10:8000/"

    var STORAGE_URL = "https://203.0.113.10/storage/audioguide/"

    const val RETROFIT_POST_NAME = "guidevendor"

    //start coordynatów
    var latStartPos = 0.0
    var lngStartPos = 0.0

    //zmienna by wprowadzić wartość zoom do Mapy
    var ZOOM: Float? = 17f


    const val CHANNEL_NAME = "Audioprzewodnik"
    const val CHANNEL_ID = "Audio Guide Application"

    var RETROFIT_APP_ID: String ="YOUR_APP_ID"
    const val QUEST_MAX_POINT = 5

    const val DEBUG = false
    const val QUEST_MIN_POINT = 3

    const val RENBELIO_URL = "https://www.vendor-site.example"
    const val RENBELIO_URI_REGULATIONS = "https://www.vendor-site.example/rodo"

    var URI: String? = "https://vendor-site.example"

    const val web_map_url = "https://vendor-site.example/developer/map/index_test.html"

    @SuppressLint("ConstantLocale")
    val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault())

    /**
     * Overwritten on every location result and stays 0.0 until the first fix arrives.
     */
    var currentLat = 0.0
    var currentLon = 0.0

    const val IS_LANG_SI ="a.wl=)O3ouj77w>&&Mc)fqcZ"

    var ISQRUNLOCK = 1

    var QRCODE = ""

    var QRLOCKTIME = 24


}
