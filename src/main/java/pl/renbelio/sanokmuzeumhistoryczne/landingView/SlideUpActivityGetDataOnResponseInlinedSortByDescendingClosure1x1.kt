package pl.renbelio.sanokmuzeumhistoryczne.landingView

import pl.renbelio.sanokmuzeumhistoryczne.models.Path

class SlideUpActivityGetDataOnResponseInlinedSortByDescendingClosure1x1<T> : Comparator<T>{

     override fun compare(o1: T, o2: T): Int
            = compareValues((o2 as Path).id, (o1 as Path).id)
}
