/*
 * Tells whether the activity's connectivity service reports an active network that is currently
 * connected.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

class AvailableNetwork {
    @Suppress("DEPRECATION")
    fun verifyAvailableNetwork(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // With no active network the && stops early and false is returned.
        return networkInfo != null && networkInfo.isConnected
    }
}
