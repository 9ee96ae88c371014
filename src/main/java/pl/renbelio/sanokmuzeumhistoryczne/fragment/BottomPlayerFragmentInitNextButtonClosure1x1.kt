package pl.renbelio.sanokmuzeumhistoryczne.fragment

internal class BottomPlayerFragmentInitNextButtonClosure1x1(private val listener: BottomPlayerFragmentInitNextButtonClosure) : Runnable {
    override fun run() {
        listener.fragment.mainActivity!!
                .onOpenDetails(listener.fragment.mediaService?.currentTrack!!.position!! + 1)
    }
}
