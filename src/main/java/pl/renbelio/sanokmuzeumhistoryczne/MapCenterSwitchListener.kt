/*
 * A singleton listener that copies the switch's checked state into Constants.isCenter on every
 * toggle.
 */
package pl.renbelio.sanokmuzeumhistoryczne

import android.widget.CompoundButton

internal object MapCenterSwitchListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        Constants.isCenter = isChecked
    }
}
