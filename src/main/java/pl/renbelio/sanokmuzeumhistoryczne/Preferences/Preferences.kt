/*
 * Wraps the app's default SharedPreferences in typed getters and setters, so callers read and
 * write values by key without handling editors. Scalar setters save with apply(). The list setters
 * turn a list into one Gson JSON string and save it with commit(). The matching getters parse that
 * string back, or give an empty list when the key is absent. Contrast and text size use fixed keys
 * with their own defaults.
 */
package pl.renbelio.sanokmuzeumhistoryczne.Preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import pl.renbelio.sanokmuzeumhistoryczne.models.Path

class Preferences(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val TOUR_TIME: String = "TOUR_TIME"
    private val TAG = javaClass.simpleName

    /**
     * A missing key reads as the empty string, and stored text is trimmed, so "  a " comes back as
     * "a".
     */
    fun getString(name: String): String = preferences.getString(name, "")!!.trim()
    /**
     * The default goes through the same conversion as putString, so getString(k, 5) on a missing
     * key gives "5".
     */
    fun <T> getString(name: String, def: T): String = preferences.getString(name, toString(def))!!.trim()
    fun getBoolean(name: String): Boolean = preferences.getBoolean(name, false)
    fun getBoolean(name: String, def: Boolean): Boolean = preferences.getBoolean(name, def)
    fun getInt(name: String): Int = preferences.getInt(name, 0)
    fun getInt(name: String, def: Int): Int = preferences.getInt(name, def)
    fun getLong(name: String): Long = preferences.getLong(name, 0)
    fun getLong(name: String, def: Long): Long = preferences.getLong(name, def)


    /**
     * Every value is stored as text: strings are trimmed and others use toString, so a null value
     * is saved as "null".
     */
    fun <T> putString(name: String, value: T) {
        preferences.edit().putString(name, toString(value)).apply()
    }

    fun putBoolean(name: String, value: Boolean) {
        preferences.edit().putBoolean(name, value).apply()
    }

    fun putInt(name: String, value: Int) {
        preferences.edit().putInt(name, value).apply()
    }

    fun putLong(name: String, value: Long) {
        preferences.edit().putLong(name, value).apply()
    }

    /**
     * The whole list is replaced by one JSON string, and commit() writes before returning, unlike
     * the apply() used by the scalar setters.
     */
    fun putMap(name: String, paths : List<Path> ) {
        val editor = preferences.edit()
        val gson = Gson()
        val json = gson.toJson(paths)
        editor.putString(name, json)
        editor.commit()
    }

    fun getMap(name: String): List<Path> {
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        // An absent key reads as "", so a list that was never saved yields a new empty list
        // instead of being parsed.
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            // The anonymous TypeToken subclass keeps the element type Path at runtime, which Gson
            // needs to build Path objects.
            val type = object : TypeToken<List<Path>>() {}.type
            gson.fromJson<List<Path>>(json, type)
        }
    }

    /**
     * Uses the same storage format as putMap, so getMap and getRetrofit can read each other's
     * keys.
     */
    fun putRetrofit(name: String, paths : List<Path> ) {
        val editor = preferences.edit()
        val gson = Gson()
        val json = gson.toJson(paths)
        editor.putString(name, json)
        editor.commit()
    }

    fun getRetrofit(name: String): ArrayList<Path> {
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            val type = object : TypeToken<List<Path>>() {}.type
            gson.fromJson<ArrayList<Path>>(json, type)
        }
    }

    fun putUnlockPoints(name: String, points : List<String> ) {
        val editor = preferences.edit()
        val gson = Gson()
        val json = gson.toJson(points)
        editor.putString(name, json)
        editor.commit()
    }

    fun getUnlockPoints(name: String): ArrayList<String> {
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<ArrayList<String>>(json, type)
        }
    }

    fun  has(name: String): Boolean = preferences.contains(name)
    /**
     * Checks for the key first, so an absent key opens no editor.
     */
    fun  remove(name: String) {
        if (has(name)) {
            preferences.edit().remove(name).apply()
        }
    }

    fun  clear() {
        preferences.edit().clear().apply()
    }

    /**
     * Keys sort by length, then alphabetically, so keys "b", "aa" and "a" come out as "a", "b",
     * "aa".
     */
    val allSorted: List<Pair<String, *>>
        get() = preferences.all.toSortedMap(compareBy<String>{it.length}.thenBy{it}).toList()

    /**
     * Shared by putString and the defaulted getString, so written values and defaults use one text
     * form.
     */
    private fun <T> toString(value: T?): String {
        return when(value) {
            is String -> value.trim()
            else -> value.toString()
        }
    }

    fun putContrast(value: Boolean) {
        preferences.edit().putBoolean("AppContrastString", value).apply()
    }

    val contrast: Boolean? get() = preferences.getBoolean("AppContrastString", false)

    /**
     * Reads 1, not 0, until putTextSize has stored a value.
     */
    val textSize: Int get() = preferences.getInt("AppTextSizeString", 1)

    fun putTextSize(value: Int ) {
        preferences.edit().putInt("AppTextSizeString", value).apply()
    }
}
