/*
 * A click listener that dismisses the dialog passed to its constructor each time the bound view is
 * clicked.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.app.Dialog
import android.view.View

internal class CloseDialogDismissListener(private val dialog: Dialog, private val activity: MainActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
