/*
 * Gates entry behind acceptance of the regulations. After a 1.5 s delay it checks a stored flag
 * and either shows a blocking dialog or opens SlideUpActivity. Accepting stores the flag and
 * reruns the delayed check, which then moves on.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import kotlinx.android.synthetic.main.regulations_dialog.view.*

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseActivity
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.utils.Events

class RegulationsActivity : BaseActivity() {
    companion object {
        /**
         * Kept in the companion so the accept handler can dismiss it.
         */
        private var dialogRegulations: AlertDialog? = null
        // Also serves as the preference key marking the regulations as accepted.
        private val TAG: String = this::class.java.canonicalName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regulations)
        init()
    }

    private fun init() {
        Handler().postDelayed({
            // Skips the step if the screen was closed during the delay, for example by back.
            if (isFinishing) return@postDelayed
            // Only the key's presence is checked, not its stored value.
            if (!preferences.has(TAG))
                showPermissionsAlert()
            else
                openSlideUpActivity()
        }, 1500)
    }

    private fun showPermissionsAlert() {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.regulations_dialog, null)
        dialogBuilder.setView(dialogView)
        // Not cancelable, so the dialog closes only through the accept button.
        dialogBuilder.setCancelable(false)


        dialogView.regulations_dialog_accept_button.setOnClickListener {
            preferences.putBoolean(TAG, true)
            dialogRegulations!!.dismiss()

            // Rerunning init waits another 1500 ms, then finds the flag and opens SlideUpActivity.
            init()
        }

        dialogView.permissions_dialog_rodo.setOnClickListener {
            Events.openUrl(this, "https://www.guide-vendor.example/rodo")
        }

        dialogRegulations = dialogBuilder.create()
        dialogRegulations!!.show()

    }

    private fun openSlideUpActivity() {
        startActivity(Intent(this, SlideUpActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        finish()
    }

}
