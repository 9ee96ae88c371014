/*
 * Holds one path as read from JSON by Gson. Each nullable property takes the value of the key
 * named in its SerializedName annotation and stays null when that key is missing. The path's
 * points come as a nested list of Track objects.
 */
package pl.renbelio.sanokmuzeumhistoryczne.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Path {

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("pointArray")
    @Expose
    var pointArray: List<Track>? = null

    /**
     * Filled from the JSON key link, not url, so renaming the property does not change the key it
     * reads.
     */
    @SerializedName("link")
    @Expose
    var url: String? = null

    @SerializedName("qr_code")
    @Expose
    var qrCode: String? = null

    @SerializedName("info")
    @Expose
    var info: String? = null

    @SerializedName("unlock_time")
    @Expose
    var unlockTime: Int? = null

    @SerializedName("zoom")
    @Expose
    var zoom: Int? = null

    @SerializedName("startLat")
    @Expose
    var startLat: Double? = null

    @SerializedName("startLon")
    @Expose
    var startLon: Double? = null

    @SerializedName("flag")
    @Expose
    var flag: String? = null

    /**
     * This flag, like isQrLock, haveBeacon and haveQuest, is kept as a raw Int, and nothing here
     * turns it into a boolean.
     */
    @SerializedName("is_map_screen")
    @Expose
    var isMapScreen: Int? = null

    @SerializedName("is_qr_lock")
    @Expose
    var isQrLock: Int? = null

    @SerializedName("last_modified")
    @Expose
    var lastModified: String? = null

    @SerializedName("have_beacon")
    @Expose
    var haveBeacon: Int? = null

    @SerializedName("have_quest")
    @Expose
    var haveQuest: Int? = null

    @SerializedName("position")
    @Expose
    var position: Int? = null

    @SerializedName("subsection")
    @Expose
    var subsection: Int? = null

    @SerializedName("subsection_name")
    @Expose
    var subsectionName: String? = null
}
