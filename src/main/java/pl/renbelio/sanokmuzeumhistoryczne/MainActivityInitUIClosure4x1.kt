package pl.renbelio.sanokmuzeumhistoryczne

import android.widget.CompoundButton

internal object MainActivityInitUIClosure4x1 : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        Constants.isCenter = isChecked
    }
}
