/*
 * Downloads a content package as a zip, extracts it and then opens the main screen, once external
 * storage permission is granted. If permission is denied, it opens the slide-up screen instead. A
 * one-second timer on the main thread starts a download whenever the shared success flag is false,
 * and it redraws the progress text from fields that the writer fills in. Network and extraction
 * failures reset that flag, so the next tick starts the download again. When writing and
 * extraction succeed, the zip is deleted, the content version is saved and the activity finishes.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.Manifest
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import okhttp3.ResponseBody

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseActivity
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.MainActivity
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.utils.AvailableNetwork
import pl.renbelio.sanokmuzeumhistoryczne.utils.ContrastTheme
import pl.renbelio.sanokmuzeumhistoryczne.utils.Functions
import pl.renbelio.sanokmuzeumhistoryczne.utils.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DownloadActivity : BaseActivity() {

    /**
     * Set by writeResponseBodyToDisk on each chunk it reads and read by the timer tick, which
     * shows them as percent and size text.
     */
    private var percent: Int = 0
    /**
     * Gates the timer: while false, each tick calls startDownload. Failure paths set it back to
     * false, which triggers a retry on the next tick.
     */
    internal var successDownloaded = false
    private var toDownload: String = ""
    private var downloaded: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)

        ContrastTheme.enableContrast(
            null,
            findViewById<LinearLayout>(R.id.download_activity_wrap),
            this,
            preferences
        )


        // The download starts only from the granted callback, so no file is written before the
        // storage permission is settled.
        Dexter.withContext(applicationContext)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    Log.e("Permission", "Granted")
                    initDownload()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Log.e("Permission", "Denied")
                    startSlideUpActivity()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    Log.e("Permission", "RationaleShouldBeShown")
                    // Continues straight to the system request without showing an explanation
                    // first.
                    token?.continuePermissionRequest()
                }
            }).check()

    }

    private fun initDownload() {
        try {
            // The first tick fires at once, so the download starts without a one-second delay. The
            // error handler is empty, so an exception thrown inside a tick ends the timer and
            // nothing is reported.
            disposable.add(
                Observable
                    .interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        // The error view is hidden here, so a retry after an offline tick brings
                        // back the progress view.
                        if (!successDownloaded) {
                            startDownload()
                            gone(findViewById(R.id.download_activity_error_wrap))
                            visible(findViewById(R.id.download_activity_download_wrap))
                        }

                        if (isAvailableNetwork()) {
                            // Any tick that finds a network sets the flag to true, so later ticks
                            // only refresh the text until a failure clears it.
                            successDownloaded = isAvailableNetwork()
                            findViewById<TextView>(R.id.download_activity_percent).text = "$percent%"
                            findViewById<TextView>(R.id.download_activity_downloaded).text =
                                "$downloaded / $toDownload"
                        } else {
                            onError()
                        }
                    }, {

                    })
            )
        } catch (e: IOException) {
            // These catches cover only building and subscribing to the timer. Errors inside later
            // ticks go to the subscriber's error handler instead.
            onError()
        } catch (e: Error) {
            onError()
        } catch (e: Exception) {
            onError()
        }

    }

    private fun startDownload() {
        val storageApi = Retrofit.Builder()
            .baseUrl(Constants.STORAGE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(RetrofitClient::class.java)

        // Adds the "Android" segment to the file name only when the IS_LANG_SI preference is set.
        val params = if (preferences.getBoolean(Constants.IS_LANG_SI)) "Android" else ""

        // The URL is STORAGE_URL, then the optional segment, then the content id and ".zip". For
        // example, with the flag set and id 12, the file name is "Android12.zip".
        storageApi.downloadFileWithDynamicUrlSync(
            "${Constants.STORAGE_URL}${params}${preferences.getInt(Constants.CONTENT_ID)}.zip"
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>?
            ) {
                try {
                    if (response != null && response.isSuccessful) {
                        // Writing and extraction run in an AsyncTask so they stay off the callback
                        // thread that Retrofit uses to deliver the response.
                        object : AsyncTask<Void, Void, Void>() {
                            override fun doInBackground(vararg params: Void?): Void? {
                                if (
                                    writeResponseBodyToDisk(
                                        response.body(),
                                        preferences.getInt(Constants.CONTENT_ID)
                                            .toString()
                                    )
                                ) {
                                    // Takes the last path segment of the request URL and strips
                                    // "Android" from it. For example, "Android12.zip" becomes
                                    // "12.zip", which is the name writeResponseBodyToDisk gave the
                                    // local archive, so that archive is deleted after extraction.
                                    val requestUrl =
                                        response.raw().request().url().toString()
                                    val url = requestUrl.substring(
                                        requestUrl.lastIndexOf('/') + 1,
                                        requestUrl.length
                                    )

                                    File(applicationContext.getExternalFilesDir(null).toString() + File.separator + url.removePrefix("Android")).delete()

                                    // Saves the current CONTENT_V under the content id as a string
                                    // key, which records which version of that content is on the
                                    // device.
                                    preferences.putString(
                                        preferences.getInt(Constants.CONTENT_ID)
                                            .toString(),
                                        preferences.getString(Constants.CONTENT_V)
                                    )

                                    startActivity(Intent(applicationContext, MainActivity::class.java))
                                    // Disposing the timer stops further ticks, so no new download
                                    // starts after the activity hands over to MainActivity.
                                    disposable.dispose()
                                    finish()
                                } else {
                                    // A failed write or extraction clears the flag, so the next
                                    // timer tick downloads again.
                                    successDownloaded = false
                                }
                                return null
                            }
                        }.execute()

                    } else {
                        successDownloaded = false
                    }
                } catch (e: IOException) {
                    Log.e("onResponse", "There is an error")
                    e.printStackTrace()
                    successDownloaded = false
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("onFailure", t.toString())
                successDownloaded = false
            }
        })
    }

    /**
     * Streams the body into "<link>.zip" in the app's external files directory, then extracts it
     * next to itself. Returns false if the copy or the extraction fails.
     */
    internal fun writeResponseBodyToDisk(body: ResponseBody?, link: String): Boolean {
        try {
            val zipFile = File(
                getExternalFilesDir(null).toString() + File.separator + link + ".zip"
            )

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                // The body is copied in 4096-byte chunks, and progress is updated after each
                // chunk.
                val fileReader = ByteArray(4096)

                val fileSize = body?.contentLength()
                var fileSizeDownloaded: Long = 0

                inputStream = body?.byteStream()
                outputStream = FileOutputStream(zipFile)

                while (true) {
                    val read = inputStream!!.read(fileReader)

                    if (read == -1) {
                        break
                    }

                    outputStream.write(fileReader, 0, read)

                    fileSizeDownloaded += read.toLong()

                    // The percent is bytes so far times 100, divided by the total. For example,
                    // 2048 of 4096 bytes gives 50.0, which is shown as 50.
                    val uploadProgress =
                        fileSizeDownloaded.toInt() * 100.0f / fileSize!!.toInt()

                    findViewById<ProgressBar>(R.id.download_activity_progress_bar).progress =
                        uploadProgress.toInt()
                    percent = uploadProgress.toInt()
                    toDownload = Functions.convertByte(fileSize)
                    downloaded = Functions.convertByte(fileSizeDownloaded)
                }

                if (!unzip(File(zipFile.path))) return false

                outputStream.flush()

                return true
            } catch (e: IOException) {
                return false
            } finally {
                // Both streams are closed whether the copy succeeded or not. Each close is skipped
                // if that stream was never opened.
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            Log.e("onError", "writeResponseBodyToDisk")
            return false
        }

    }

    /**
     * Extracts every entry that passes ZipFileEntryFilter into rootFolder and returns true. Any
     * throwable is logged, clears successDownloaded and returns false.
     */
    private fun unzip(
        compressedFile: File,
        unzipLocationRoot: File? = null
    ): Boolean {
        try {
            // With no root given, files go into a folder named after the archive beside it. For
            // example, ".../12.zip" extracts into ".../12".
            val rootFolder = unzipLocationRoot
                ?: File(compressedFile.parentFile.absolutePath + File.separator + compressedFile.nameWithoutExtension)

            if (!rootFolder.exists()) {
                rootFolder.mkdirs()
            }

            ZipFile(compressedFile).use { zip ->
                zip
                    .entries()
                    .asSequence()
                    .map {
                        // The entry's name, including any subfolder path, is appended to the root.
                        val outputFile = File(rootFolder.absolutePath + File.separator + it.name)
                        ZipIO(it, outputFile)
                    }
                    .map {
                        // Parent folders are created before filtering, so nested entries have a
                        // directory to be written into.
                        it.output.parentFile?.run {
                            if (!exists()) mkdirs()
                        }
                        it
                    }
                    .filter(ZipFileEntryFilter)
                    .forEach { zipEntry ->
                        zip.getInputStream(zipEntry.entry).use { input ->
                            zipEntry.output.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
            }
            // Reached only after every filtered entry has been copied and the ZipFile has been
            // closed by use.
            return true
        } catch (e: IOException) {
            Log.e("onError", "zip")
            successDownloaded = false
        } catch (e: Error) {
            Log.e("onError", "zip")
            successDownloaded = false
        } catch (e: Exception) {
            Log.e("onError", "zip")
            successDownloaded = false
        }
        return false
    }

    /**
     * Pairs a zip entry with the file it will be written to, so the later map, filter and copy
     * steps can use both.
     */
    data class ZipIO(val entry: ZipEntry, val output: File)

    /**
     * Used when the permission is denied. Finishing removes this screen from the back stack.
     */
    private fun startSlideUpActivity() {
        startActivity(Intent(this, SlideUpActivity::class.java))
        finish()
    }

    private fun isAvailableNetwork(): Boolean {
        return AvailableNetwork().verifyAvailableNetwork(this)
    }

    /**
     * Shows the error view instead of the progress view. The next online tick reverses this.
     */
    private fun onError() {
        visible(findViewById(R.id.download_activity_error_wrap))
        gone(findViewById(R.id.download_activity_download_wrap))
    }

    private fun gone(view: View) {
        view.visibility = View.GONE
    }

    private fun visible(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * Stops the timer so ticks do not touch the views of a destroyed activity.
     */
    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    /**
     * Back presses are ignored, so the user cannot leave this screen while the download is
     * running.
     */
    override fun onBackPressed() {}

    override fun onLowMemory() {
        super.onLowMemory()
    }
}
