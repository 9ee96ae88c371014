package pl.renbelio.sanokmuzeumhistoryczne

import pl.renbelio.sanokmuzeumhistoryczne.models.Track

class MainActivitySpecialInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o1 as Track).lp,
            (o2 as Track).lp
        )
    }
}
