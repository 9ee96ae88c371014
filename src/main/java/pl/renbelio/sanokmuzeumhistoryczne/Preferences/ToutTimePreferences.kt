/*
 * Stores a tour time as epoch milliseconds in SharedPreferences and reads it back as a UTC
 * DateTime; the read and write functions are extensions meant to be called on the instance
 * returned by defaultPrefs.
 */
package pl.renbelio.sanokmuzeumhistoryczne.Preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object ToutTimePreferences {
    private val TOUR_TIME: String = "TOUR_TIME"
    private val TAG = javaClass.simpleName

    fun SharedPreferences.readTourTime(): DateTime {
        // A missing value reads as 0, which becomes the Unix epoch in UTC.
        val millis = this.getLong(TOUR_TIME, 0)
        val time = DateTime(millis, DateTimeZone.UTC)
        Log.e(TAG,"Readed time:  " + time)
        return  time
    }

    fun SharedPreferences.writeTourTime(time: Long) {
        // apply() writes to disk in the background, while a read right after already sees the new
        // value in memory.
        this.edit().putLong(TOUR_TIME, time).apply()
        Log.e(TAG,"Saved time:  " + time)
    }

    fun defaultPrefs(context: Context): SharedPreferences
            = PreferenceManager.getDefaultSharedPreferences(context)
}
