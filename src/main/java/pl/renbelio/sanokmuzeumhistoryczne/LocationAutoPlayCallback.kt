/*
 * On each location update, stores the fix in the activity and in Constants, then walks the track
 * list in order to find the first track whose radius contains the user. The loop stops at that
 * first in-range track whether or not it acts on it. It closes the details view and opens the
 * track 200 ms later, unless that track is already playing or its playsOnlyAfter rule rejects the
 * current track. Any thrown Error or Exception is swallowed, so a bad track silently ends the
 * scan.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.os.Handler
import android.util.Log

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

import pl.renbelio.sanokmuzeumhistoryczne.utils.Functions

class LocationAutoPlayCallback internal constructor(private val activity: MainActivity) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        try {
            activity.lastLocation = locationResult.lastLocation
            Constants.currentLat = activity.lastLocation.latitude
            Constants.currentLon = activity.lastLocation.longitude
            Log.e("lastLocation", activity.lastLocation.toString())

            for (track in Constants.listOfTracks) {
                // A track missing latitude or longitude is skipped by the continue inside the
                // argument list.
                val distance =
                    Functions.measureDistance(
                        track.latitude ?: continue,
                        track.longitude ?: continue,
                        Constants.currentLat,
                        Constants.currentLon
                    )
                Log.e("dist: ${distance}m", "name: ${track.name}  -  radius: ${track.radius}")

                // The distance is truncated, then compared strictly. With radius 20, 19.9 m
                // becomes 19 and counts as inside, while 20.4 m becomes 20 and does not. A null
                // radius skips the track.
                if (track.radius == null || distance.toInt() >= track.radius!!) {
                    continue
                }
                    // When nothing is playing, a track with index 1 opens at once, ahead of the
                    // same-track and playsOnlyAfter checks.
                    if (activity.currentPlayMarker == null && track.index != null && track.index == 1){
                        activity.onCloseDetails(true)
                        // Opening is posted to run 200 ms after the close rather than in the same
                        // call.
                        Handler().postDelayed({
                            activity.onOpenDetails(track.position!!)
                        }, 200)
                        break
                    }
               //gdy wejdzie w to samo miejsce że ktorego wychodzi - rowniez spawdznie poprzedniego ttrcka
                if (activity.currentPlayMarker == track) {
                    break
                }
                //sprwadzanie co jest po utworze
                if (track.playsOnlyAfter != null) {
                    // Passes null when nothing is playing. The result decides whether this track
                    // may start; otherwise the scan ends.
                    if (track.containsRegionInPlaysOnlyAfter(activity.currentPlayMarker?.lp?.toInt())) {
                        activity.onCloseDetails(true)
                        Handler().postDelayed({
                            activity.onOpenDetails(track.position!!)
                        }, 200)
                        break
                    }
                    else {
                        break
                    }
                }
                else {
                    activity.onCloseDetails(true)

                    Handler().postDelayed({
                        activity.onOpenDetails(track.position!!)
                    }, 200)

                    break
                }
            }
        } catch (e: Error) {

        } catch (e: Exception) {

        }
    }
}
