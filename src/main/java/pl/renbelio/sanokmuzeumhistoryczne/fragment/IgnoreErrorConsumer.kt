/*
 * RxJava error consumer that takes any Throwable and does nothing with it.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        // ignore deliberately
    }
}
