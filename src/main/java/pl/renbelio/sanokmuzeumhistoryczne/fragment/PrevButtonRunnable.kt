/*
 * Opens the details of the track one position before the current track, once PrevButtonListener's
 * delay ends.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

internal class PrevButtonRunnable(private val listener: PrevButtonListener)  : Runnable {
    override fun run() {
        listener.fragment.mainActivity!!.onOpenDetails(listener.fragment.mediaService!!.currentTrack!!.position!!  - 1)
    }
}
