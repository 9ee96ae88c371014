/*
 * Orders paths by descending id: o2 is passed before o1 to compareValues.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import pl.renbelio.sanokmuzeumhistoryczne.models.Path

class PathIdDescendingComparator : Comparator<Path>{

     override fun compare(o1: Path, o2: Path): Int
            = compareValues(o2.id, o1.id)
}
