/*
 * Opens details for the track one position after the media service's current track.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

internal class NextButtonRunnable(private val listener: NextButtonListener) : Runnable {
    override fun run() {
        listener.fragment.mainActivity!!
                .onOpenDetails(listener.fragment.mediaService?.currentTrack!!.position!! + 1)
    }
}
