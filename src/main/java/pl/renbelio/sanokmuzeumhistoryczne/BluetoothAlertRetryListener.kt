/*
 * Dismisses the activity's Bluetooth dialog on click, then shows the Bluetooth alert again after a
 * 500 ms delay.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.os.Handler
import android.view.View

internal class BluetoothAlertRetryListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.dialogBluetooth!!.dismiss()
        Handler().postDelayed({
            activity.showBluetoothAlert()
        }, 500)
    }
}
