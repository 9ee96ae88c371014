/*
 * Handles the negative button of the path selection dialog. Once the shared update flag is true,
 * it opens MainActivity and closes the activity; otherwise it only dismisses the dialog.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.content.Intent
import android.view.View
import android.widget.Button
import java.util.concurrent.atomic.AtomicReference
import pl.renbelio.sanokmuzeumhistoryczne.MainActivity

internal class SelectLanguageNoButtonListener(
        private val button: Button,
        private val activity: SlideUpActivity,
        private val update: AtomicReference<Boolean?>
): View.OnClickListener{

    override fun onClick(v: View?) {
        // A null flag counts the same as false.
        if (update.get() == true){
            val i = Intent(button.context, MainActivity::class.java)
            activity.startActivity(i)
            activity.finish()
        }else{
            SlideUpActivity.selectLanguageDialog!!.dismiss()
        }

    }
}
