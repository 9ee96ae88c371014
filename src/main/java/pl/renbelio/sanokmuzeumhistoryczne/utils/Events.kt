/*
 * Hands work to outside apps through ACTION_VIEW intents started with ContextCompat.startActivity:
 * a plain URL, the store page of a package, and navigation in the Google Maps app. When no
 * activity can take the intent, openUrl just returns while the other two show a long toast.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.ContextCompat

object Events {
    fun openUrl(context: Context, urlString: String) {
        try {
            val uri = Uri.parse(urlString)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            ContextCompat.startActivity(context, intent, null)
        } catch (e: ActivityNotFoundException) {
            return
        }
    }

    fun rateApp(context: Context, packageName: String) {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        try {
            ContextCompat.startActivity(context, goToMarket, null)
        } catch (e: ActivityNotFoundException) {
            val text = "Impossible to find an application for the market"
            val duration = Toast.LENGTH_LONG

            val toast = Toast.makeText(context, text, duration)
            toast.show()
        }
    }

    fun createNavigation(context: Context, coordinate: String) {
        // The coordinate is appended without encoding, e.g. "49.55,22.20" gives
        // "google.navigation:q=49.55,22.20".
        val gmmIntentUri = Uri.parse("google.navigation:q=" + coordinate)
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Pinning the package means a device without Google Maps gets the toast even if another
        // navigation app exists.
        mapIntent.`package` = "com.google.android.apps.maps"
        try {
            ContextCompat.startActivity(context, mapIntent, null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Impossible to find an application for the navigation", Toast.LENGTH_LONG).show()
        }
    }
}
