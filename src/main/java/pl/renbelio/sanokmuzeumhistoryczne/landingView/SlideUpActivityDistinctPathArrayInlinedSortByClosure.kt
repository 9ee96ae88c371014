package pl.renbelio.sanokmuzeumhistoryczne.landingView

import pl.renbelio.sanokmuzeumhistoryczne.models.Path

class SlideUpActivityDistinctPathArrayInlinedSortByClosure<T> : Comparator<T>{

    override fun compare(o1: T, o2: T): Int =
            compareValues((o1 as Path).position, (o2 as Path).position)
}
