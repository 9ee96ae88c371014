/*
 * Copies the chosen tour's settings into shared mutable fields of Constants, keeping the previous
 * or a default value wherever the path leaves a field null. It also decides whether the QR lock
 * applies from a stored unlock time. It returns true, and saves the id, version and language flag
 * to preferences, only when the path has a lastModified value.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.content.Context

import org.joda.time.DateTime

import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.Preferences.Preferences
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Path

object OnSelectPath {
    fun onSelect(selectPath: Path, context: Context, preferences: Preferences) :Boolean{

        // A null url keeps the URI from the previously selected path.
        Constants.URI = selectPath.url ?: Constants.URI


        Constants.INFO = selectPath.info ?: context.resources.getString(R.string.app_name)

        selectPath.zoom?.let { Constants.ZOOM = it.toFloat() }
        val maybeStartLat = selectPath.startLat
        val maybeStartLon = selectPath.startLon
        if(maybeStartLat!=null && maybeStartLon!=null){
            Constants.latStartPos = maybeStartLat
            Constants.lngStartPos = maybeStartLon
        }
        // Any non-zero value counts as true, e.g. 2 gives true; null gives false.
        Constants.HAVE_MAP = selectPath.isMapScreen?.let { it != 0 } ?: false
        Constants.HAVE_QUEST = selectPath.haveQuest?.let { it != 0 } ?: false
        val maybeQrLock = selectPath.isQrLock
        // The lock applies only when isQrLock is exactly 1; in every other case ISQRUNLOCK is set
        // to 0.
        if(maybeQrLock != null && maybeQrLock == 1){ //tour is locked
            // A locked path must carry unlockTime, or this throws.
            val tourTime = selectPath.unlockTime!!
            if(!isTourUnlocked(tourTime,context)){
                Constants.ISQRUNLOCK = maybeQrLock
                // A missing qrCode falls back to a fixed code.
                Constants.QRCODE = selectPath.qrCode ?: "renbelio"
                Constants.QRLOCKTIME = tourTime
            }
            else{
                Constants.ISQRUNLOCK = 0
            }
        }
        else{
            Constants.ISQRUNLOCK = 0
        }
        Constants.ISBEACON = selectPath.haveBeacon ?: 0
        var isLoaded = false
        // When lastModified is present, id and flag must also be non-null, or the !! calls throw.
        if(selectPath.lastModified!=null){
            preferences.putInt(
                Constants.CONTENT_ID,
                selectPath.id!!
            )
            preferences.putString(
                Constants.CONTENT_V,
                selectPath.lastModified!!
            )
            preferences.putBoolean(
                Constants.IS_LANG_SI,
                selectPath.flag!! == "si"
            )
            isLoaded = true
        }
        return isLoaded
    }

    /**
     * Unlocked while the stored unlock time is within the last tourTime hours, e.g. with tourTime
     * 24, an unlock 3 h ago gives true and one 30 h ago gives false.
     */
    private fun isTourUnlocked(tourTime: Int?, context: Context): Boolean {
        return if (tourTime == null) {
            false
        } else {
            val preferences = TourTimePreferences.defaultPrefs(context)
            val timeUnlocked = with(TourTimePreferences) { preferences.getTimeUnlocked() }
            timeUnlocked.isAfter(DateTime.now().minusHours(tourTime))
        }
    }
}
