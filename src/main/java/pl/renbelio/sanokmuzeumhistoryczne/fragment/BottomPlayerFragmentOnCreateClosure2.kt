package pl.renbelio.sanokmuzeumhistoryczne.fragment

import io.reactivex.functions.Consumer

internal object BottomPlayerFragmentOnCreateClosure2 : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        // ignore deliberately
    }
}
