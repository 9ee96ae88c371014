/*
 * Accepts a zip entry only when it is not a directory.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

object ZipFileEntryFilter : (DownloadActivity.ZipIO) -> Boolean {
    override fun invoke(it: DownloadActivity.ZipIO): Boolean =
        !it.entry.isDirectory
}
