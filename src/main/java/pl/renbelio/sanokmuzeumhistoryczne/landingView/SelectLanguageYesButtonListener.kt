/*
 * Handles the positive button of the path selection dialog and keeps its state in the
 * AtomicReference update flag. With the flag set, it opens DownloadActivity. Otherwise it compares
 * the version it was given with the string stored in preferences under the path id. An equal
 * version opens MainActivity, a different one rewrites the dialog into an update prompt and sets
 * the flag, and a missing entry opens DownloadActivity.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference
import pl.renbelio.sanokmuzeumhistoryczne.MainActivity
import pl.renbelio.sanokmuzeumhistoryczne.R

internal class SelectLanguageYesButtonListener(
    private val button: Button,
    private val activity: SlideUpActivity,
    private val update: AtomicReference<Boolean?>,
    private val version: String,
    private val id: Int,
    private val dialogView: View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (update.get() == true) {
            val i = Intent(button.context, DownloadActivity::class.java)
            activity.startActivity(i)
            activity.finish()
            // The button becomes unclickable so that further taps during closing start nothing
            // more.
            button.isClickable = false
        } else {

            // For example, a stored "3" with version "3" goes straight to MainActivity, while a
            // stored "2" with version "3" falls to the next branch.
            if (activity.preferences.has(id.toString()) && version == activity.preferences.getString(
                    id.toString()
                )
            ) {
                // Disabled before navigating so that a second tap cannot start another activity.
                button.isClickable = false
                activity.startActivity(Intent(button.context, MainActivity::class.java))
                activity.finish()
            } else if (activity.preferences.has(id.toString()) && version != activity.preferences.getString(
                    id.toString()
                )
            ) {
                // Stored content is outdated: turn the dialog into an update prompt
                update.set(true)
                // The dialog stays open. The next tap on this button finds the flag true and opens
                // DownloadActivity.
                dialogView.findViewById<TextView>(R.id.select_dialog_title_3).text =
                    activity.getString(R.string.content_update)
                dialogView.findViewById<LinearLayout>(R.id.select_dialog_linear_layout).orientation =
                    LinearLayout.VERTICAL
                button.text = activity.getString(R.string.download_button)
                dialogView.findViewById<Button>(R.id.select_dialog_negative_button).text =
                    activity.getString(R.string.used_old_content)
            } else if (!activity.preferences.has(id.toString())) {
                // A missing entry for the id skips the prompt and goes directly to
                // DownloadActivity.
                button.isClickable = false
                activity.startActivity(Intent(button.context, DownloadActivity::class.java))
                activity.finish()
            }
        }
    }
}
