/*
 * On click, closes the details view and runs NextButtonRunnable 500 ms later, unless the current
 * track is already the last one in Constants.listOfTracks.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.os.Handler
import android.view.View
import pl.renbelio.sanokmuzeumhistoryczne.Constants

internal class NextButtonListener(val fragment: BottomPlayerFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        try {
            // With five tracks, only positions 0 to 3 pass. A null here throws, and the catches
            // below swallow it.
            if(fragment.mediaService!!.currentTrack!!.position!! < Constants.listOfTracks.size - 1) {
                // close the details first, the delayed runnable continues once it is closed
                fragment.mainActivity!!.onCloseDetails(true)
                val handler = Handler()
                handler.postDelayed(NextButtonRunnable(this), 500)
            }
        } catch(e: Error) {
        } catch(e: Exception) {
        }
    }

}
