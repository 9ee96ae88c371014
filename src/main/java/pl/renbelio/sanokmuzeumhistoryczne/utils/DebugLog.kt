/*
 * Keeps a process-wide in-memory list of text lines in the order they were added.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

class DebugLog {
    companion object {
        var log: MutableList<String> = mutableListOf()

        fun add(text: String) {
            log.add(text)
        }
    }
}
