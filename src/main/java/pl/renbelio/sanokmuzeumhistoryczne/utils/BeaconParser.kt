/*
 * Reacts to a ranged beacon by finding the track whose beaconId equals the beacon's major value
 * and then switching MainActivity's details view to that track. parseBeacon drives the flow, check
 * and checkSequence decide whether the track may play, and play marks it as played in the shared
 * listOfTracks. currentBeaconID remembers the last beacon that opened a track, so a track with
 * playsOnceAfter can demand that it comes after one of the listed beacons.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon
import pl.renbelio.sanokmuzeumhistoryczne.Constants.HAVE_QUEST
import pl.renbelio.sanokmuzeumhistoryczne.MainActivity
import pl.renbelio.sanokmuzeumhistoryczne.Constants.listOfTracks
import pl.renbelio.sanokmuzeumhistoryczne.models.Track

object BeaconParser {

    /**
     * Set only inside the delayed callback, so it holds the beaconId, as a string, of the last
     * track opened; it stays null until then.
     */
    private var currentBeaconID: String? = null

    fun parseBeacon(beacon: Beacon, mainActivity: MainActivity, context: Context) {

        try {
            // Each named Proximity value leads to the same branch, so the accuracy test below is
            // what actually limits range.
            when (RegionUtils.computeProximity(beacon)) {
                Proximity.FAR, Proximity.IMMEDIATE, Proximity.NEAR, Proximity.UNKNOWN -> {
                    val result: List<Track> = listOfTracks.filter { it.beaconId == beacon.major }

                    if (result.isEmpty().not()) {
                        // Only the first matching track is used, and only while the estimated
                        // distance is below 3.
                        if (RegionUtils.computeAccuracy(beacon) < 3) {

                            Log.e("beaconMajor: " + beacon.major, "beaconId: " + result[0].beaconId.toString() + ", " + beacon.proximityUUID);

                            if (check(result[0])) {
                                if (result[0].playsOnceAfter != null) {
                                    if(checkSequence(result[0]).not())
                                        return
                                }
                                // Skips re-opening a position that is already current; a null
                                // position makes !! throw, and the outer catch swallows it
                                // silently.
                                if (mainActivity.currentPlayBeacon != result[0].position!!) {
                                    mainActivity.currentPlayBeacon = result[0].position!!

                                    mainActivity.onCloseDetails(true)

                                    // Details are closed first and reopened 100 ms later with a
                                    // 150 ms vibration; play and currentBeaconID change only then,
                                    // so an event arriving within that delay sees the new
                                    // currentPlayBeacon but the old currentBeaconID.
                                    Handler().postDelayed({
                                        mainActivity.onOpenDetails(result[0].position!!)

                                        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                                        } else {
                                            vibrator.vibrate(150)
                                        }

                                        play(result[0])
                                        currentBeaconID = result[0].beaconId.toString()
                                    }, 100)
                                }
                            }
                        }
                    }
                }
                else -> {
                }
            }
        } catch (e: Throwable) { }
    }

    /**
     * Sets isPlays on each list entry that equals track, which is what makes a playsOnce track
     * fail check afterwards.
     */
    internal fun play(track: Track) {
        listOfTracks.forEach { listedTrack ->
            if (track == listedTrack)
                listedTrack.isPlays = true
        }
    }

    /**
     * Returns true when currentBeaconID is one of the comma-separated entries, e.g. "3,7" passes
     * only after beacon 3 or 7; entries are compared as raw strings, so "3, 7" never matches 7,
     * and a null currentBeaconID matches nothing.
     */
    private fun checkSequence(track: Track): Boolean {
        Log.e("playsOnceAfter", track.playsOnceAfter!!)
        track.playsOnceAfter!!.split(',').forEach { it ->
            if(it == currentBeaconID)
                return true
        }

        return false
    }

    /**
     * Both modes need haveBeacon 1 and block a playsOnce value of 1 once isPlays is true;
     * HAVE_QUEST additionally requires isLock 0.
     */
    private fun check(track: Track): Boolean {
        return if (HAVE_QUEST) {
            (track.isLock == 0 && track.haveBeacon == 1 && (track.playsOnce == null || track.playsOnce != 1 || track.isPlays.not()))
        } else {
            if (track.haveBeacon == 1)
                (track.playsOnce == null || track.playsOnce != 1 || track.isPlays.not())
            else
                false
        }
    }

}
