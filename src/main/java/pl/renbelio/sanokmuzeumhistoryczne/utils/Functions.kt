/*
 * Stateless helpers for the screens: readable byte sizes, distance between two coordinates, a
 * version label, and a pair of slide animations that show or hide a panel of views.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.view.View
import android.view.animation.TranslateAnimation
import pl.renbelio.sanokmuzeumhistoryczne.R

object Functions {

    /**
     * Picks the unit from powers of 1024 and formats two decimals in the default locale, e.g. 1536
     * gives kb 1.5 and "1.50 KB"; sizes from 1024^4 up fall to the TB branch, and negative values
     * print as bytes, e.g. "-5 Bytes".
     */
    fun convertByte(l: Long): String {
        var sizes = ""
        val kb = l / 1024.0
        val mb = kb / 1024
        val gb = mb / 1024
        val tb = gb / 1024
        when {
            l < 1024 -> {
                sizes = "$l Bytes"
            }
            l >= 1024 && l < 1048576 -> {
                sizes = String.format("%.2f", kb)
                sizes += " KB"
            }
            l >= 1048576 && l < 1073741824 -> {
                sizes = String.format("%.2f", mb)
                sizes += " MB"
            }
            l >= 1073741824 && l < 1099511627776 -> {
                sizes = String.format("%.2f", gb)
                sizes += " GB"
            }
            l >= 0 -> {
                sizes = String.format("%.2f", tb)
                sizes += " TB"
            }
        }
        return sizes
    }

    /**
     * Haversine distance on a sphere of radius 6378.137 km, returned in meters; two points 0.001
     * degree of latitude apart come out near 111 m.
     */
    fun measureDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6378.137 // Radius of earth in KM
        val dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180
        val dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) * Math.sin(
            dLon / 2
        ) * Math.sin(dLon / 2)
        // c is the central angle between the points in radians.
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        val d = R * c
        return d * 1000
    }

    /**
     * The fallback "0.0.0" has no label, unlike the success form of app_version, a space, then
     * versionName.
     */
    fun getVersionName(context: Context, packageName: String): String {
        try {
            val pInfo = context.packageManager.getPackageInfo(packageName, 0)
            return context.getString(R.string.app_version) + " " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return "0.0.0"
        }
    }

    fun slideUp(view: View, wrap: View, body: View, background: View) {
        wrap.visibility = View.VISIBLE
        body.visibility = View.VISIBLE
        background.visibility = View.VISIBLE
        // Starts one view height below its resting place and rises over 500 ms; fillAfter keeps
        // the final position.
        val animate = TranslateAnimation(0f, 0f, view.height.toFloat(), 0f)
        animate.duration = 500
        animate.fillAfter = true
        view.startAnimation(animate)
    }


    fun slideDown(view: View, wrap: View, body: View, background: View) {
        val animate = TranslateAnimation(0f, 0f, 0f, view.height.toFloat())
        animate.duration = 500
        animate.fillAfter = true
        view.startAnimation(animate)
        // Hides the views only after the 500 ms slide ends; the no-argument Handler uses the
        // calling thread's Looper, so this needs a thread that has one, such as the main thread.
        Handler().postDelayed({
            wrap.visibility = View.GONE
            body.visibility = View.GONE
            background.visibility = View.GONE
        }, 500)
    }
}
