package pl.renbelio.sanokmuzeumhistoryczne.landingView

object DownloadActivityUnzipClosure1x3 : (DownloadActivity.ZipIO) -> Boolean {
    override fun invoke(it: DownloadActivity.ZipIO): Boolean =
        !it.entry.isDirectory
}
