/*
 * Holds one point of a path, parsed by Gson from the keys named in its annotations, plus a few
 * unannotated state properties. containsRegionInPlaysOnlyAfter checks the comma-separated id list
 * in playsOnlyAfter.
 */
package pl.renbelio.sanokmuzeumhistoryczne.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Track {

    @SerializedName("id_Point")
    @Expose
    var idPoint: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null


    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null

    @SerializedName("index")
    @Expose
    var index: Int? = null

    @SerializedName("beacon_id")
    @Expose
    var beaconId: Int? = null

    @SerializedName("plays_only_after")
    @Expose
    var playsOnceAfter: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("radius")
    @Expose
    var radius: Int? = null

    @SerializedName("plays_once")
    @Expose
    var playsOnce: Int? = null

    @SerializedName("banner")
    @Expose
    var banner: String? = null

    /**
     * playsOnlyAfter is filled from the key next, while playsOnceAfter above reads
     * plays_only_after. Only this property is checked by containsRegionInPlaysOnlyAfter.
     */
    @SerializedName("next")
    @Expose
    var playsOnlyAfter: String? = null

    @SerializedName("question")
    @Expose
    var question: String? = null

    @SerializedName("answerA")
    @Expose
    var answerA: String? = null

    @SerializedName("answerB")
    @Expose
    var answerB: String? = null

    @SerializedName("answerC")
    @Expose
    var answerC: String? = null

    @SerializedName("have_puzzle")
    @Expose
    var havePuzzle: Int? = null

    @SerializedName("have_beacon")
    @Expose
    var haveBeacon: Int? = null

    @SerializedName("unlock_Point")
    @Expose
    var unlockPoint:String? = null

    @SerializedName("is_lock")
    @Expose
    var isLock: Int? = null

    @SerializedName("correct_answer")
    @Expose
    var correctAnswer: Int? = null

    @SerializedName("audio_instruction")
    @Expose
    var audioInstruction: String? = null


    @SerializedName("lp")
    @Expose
    var lp: Double? = null

    /**
     * These carry no SerializedName or Expose annotation. isEnabled starts true, while isPlays and
     * isPlaying start false.
     */
    var position: Int? = null

    var isPlays = false
    var isEnabled = true
    var isPlaying = false

    /**
     * Returns false if playsOnlyAfter or id is null. Otherwise it splits on commas and parses each
     * piece, so "3,7" with id 7 gives true. A piece that is not a plain integer, such as " 7",
     * makes toInt throw NumberFormatException.
     */
    fun containsRegionInPlaysOnlyAfter(id: Int?): Boolean {
        if (playsOnlyAfter != null && id != null) {
            val set = playsOnlyAfter!!.split(",").map { it.toInt() }
            return set.contains(id)
        }
        return false
    }

}
