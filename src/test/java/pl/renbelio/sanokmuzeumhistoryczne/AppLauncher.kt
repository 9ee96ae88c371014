/*
 * Points both CMS URLs in Constants at the cms.url system property and builds the launcher
 * activity through Robolectric. It then lets about three seconds pass and dumps the visible text
 * of the activity and of any showing dialog.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app the way Android does, with Robolectric as the host, against the CMS given by -Dcms.url
 * (the stand-in in stubs/cms), and prints what the screen shows. Not part of the tests: see the README.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val cms = System.getProperty("cms.url", "http://127.0.0.1:8765/")
        // Set before the activity is built, so anything it reads from Constants during setup
        // already sees these values.
        Constants.RETROFIT_POST_URL = cms
        Constants.STORAGE_URL = cms + "storage/audioguide/"

        val context: Context = RuntimeEnvironment.getApplication()
        // The package's launcher activity, resolved from the manifest; the !! makes the run fail
        // if none is declared.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // Thirty rounds of a real 100 ms sleep plus 100 ms of looper time, about 3 s of each, let
        // background replies arrive and be handled on the main thread.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        println("== ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            printTexts(it.window!!.decorView)
        }
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
