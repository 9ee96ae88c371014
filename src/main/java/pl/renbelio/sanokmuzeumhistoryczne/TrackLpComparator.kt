/*
 * Orders tracks by ascending lp through compareValues; tracks with equal lp compare as 0.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import pl.renbelio.sanokmuzeumhistoryczne.models.Track

class TrackLpComparator : Comparator<Track> {
    override fun compare(o1: Track, o2: Track): Int {
        return compareValues(
            o1.lp,
            o2.lp
        )
    }
}
