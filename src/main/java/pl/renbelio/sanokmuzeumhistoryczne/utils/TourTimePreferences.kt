/*
 * Stores and reads one unlock timestamp, in milliseconds, in the app's default SharedPreferences
 * under the key qrUnlock.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object TourTimePreferences {
    fun SharedPreferences.getTimeUnlocked(): DateTime {
        // With nothing saved, 0 is read, giving the Unix epoch in UTC.
        val unlockTime = getLong("qrUnlock", 0)
        return DateTime(unlockTime, DateTimeZone.UTC)
    }

    fun SharedPreferences.setUnlockTime(time: Long) =
        edit().putLong("qrUnlock", time).apply()

    fun defaultPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}
