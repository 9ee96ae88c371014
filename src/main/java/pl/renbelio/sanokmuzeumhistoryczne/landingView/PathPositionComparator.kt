/*
 * Orders paths by ascending position, so a sort puts the lowest position first.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import pl.renbelio.sanokmuzeumhistoryczne.models.Path

class PathPositionComparator : Comparator<Path>{

    override fun compare(o1: Path, o2: Path): Int =
            compareValues(o1.position, o2.position)
}
