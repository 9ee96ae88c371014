package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.os.Handler
import android.view.View

internal class PrevButtonListener(val fragment: BottomPlayerFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        try {
            // The first track, at position 0, has no previous one, so nothing happens there.
            if (fragment.mediaService!!.currentTrack!!.position!! >= 1) {
                // close the details first, the previous track is opened after a short delay
                fragment.mainActivity!!.onCloseDetails(true)
                val handler = Handler()
                handler.postDelayed(PrevButtonRunnable(this), 500)
            }
        } catch(e: Error) {
        } catch(e: Exception) {
        }
    }

}
