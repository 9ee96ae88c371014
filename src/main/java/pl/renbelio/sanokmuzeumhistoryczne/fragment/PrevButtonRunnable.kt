package pl.renbelio.sanokmuzeumhistoryczne.fragment

internal class PrevButtonRunnable(private val listener: BottomPlayerFragmentInitPrevButtonClosure)  : Runnable {
    override fun run() {
        listener.fragment.mainActivity!!.onOpenDetails(listener.fragment.mediaService!!.getCurrentTrack()!!.position!!  - 1)
    }
}
