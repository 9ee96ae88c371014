/*
 * Lists the content paths for the current language and lets the user open one through a
 * confirmation dialog. initAdapter filters the stored Retrofit list by language, sorts it by
 * position and passes it to SubSectionVerticalAdapter. The adapter's selection callback either
 * opens InfoActivity or, when OnSelectPath.onSelect returns true, calls showSelectLanguageDialog.
 * The dialog picks MainActivity or DownloadActivity from whether preferences hold a version for
 * the path id and whether that version matches the path's lastModified, using a local update flag
 * captured by both button listeners. The dialog is kept in the companion object so that onDestroy
 * can dismiss it.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_sub_section.*
import kotlinx.android.synthetic.main.dialog_select_path.view.*
import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseActivity
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.Language.SubSectionVerticalAdapter
import pl.renbelio.sanokmuzeumhistoryczne.MainActivity
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Path
import pl.renbelio.sanokmuzeumhistoryczne.utils.ContrastTheme
import pl.renbelio.sanokmuzeumhistoryczne.utils.OnSelectPath

class SubSectionActivity : BaseActivity() {

    companion object{
        /**
         * Lives in the companion, so it outlives each activity instance and is replaced on every
         * initAdapter call.
         */
        private lateinit var adapter: SubSectionVerticalAdapter
        /**
         * Null until the first dialog is built; read by the negative button and by onDestroy.
         */
        var dialogSelect: AlertDialog? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_section)
        // The back button and onBackPressed both go to SlideUpActivity and finish this screen.
        sub_section_activity_button_back.setOnClickListener {
            startSlideUpActivity()
        }
        initAdapter()
    }

    private fun initAdapter() {
        val subsections = ArrayList<Path>()
        subsections.addAll(
            preferences.getRetrofit(Constants.RETROFIT_LIST).filter {
                it.flag == Constants.currentLang
            }
        )
        // Sorting is skipped for zero or one item, where the order cannot change.
        if (subsections.size > 1) {
            subsections.sortBy { it.position }
        }
        adapter = SubSectionVerticalAdapter(object : SubSectionVerticalAdapter.SectionListener {
            override fun onSelected(position: Int) {
                // position indexes the sorted list, the same list and order handed to the adapter.
                val path = subsections[position]
                // Paths whose name starts with "0" open InfoActivity instead of the dialog; a null
                // name throws here.
                if (path.name!!.startsWith("0")) {
                    startActivity(Intent(applicationContext, InfoActivity::class.java))
                    finish()
                } else{
                    // When onSelect returns false, only a short toast appears and nothing
                    // navigates.
                    OnSelectPath.onSelect(path, this@SubSectionActivity, preferences).let {
                        if (it){
                            // lastModified is the version later compared with the string stored
                            // under the id; the !! calls throw if id, lastModified or
                            // subsectionName is null.
                            showSelectLanguageDialog(path.id!!, path.lastModified!!, path.subsectionName!!)
                        } else{
                            Toast.makeText(applicationContext, "ZAARCHIWIZUJ KONTENT W CMS", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }, subsections, baseContext, preferences.contrast!!, preferences.textSize)

        // A fixed size lets RecyclerView skip re-measuring itself when item contents change.
        sub_section_activity_rv.setHasFixedSize(true)
        sub_section_activity_rv.layoutManager = LinearLayoutManager(applicationContext)
        sub_section_activity_rv.adapter = adapter
    }

    private fun showSelectLanguageDialog(id: Int, version: String, title: String) {
        val builder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_select_path, null)
        builder.setView(dialogView)
        // Set only by the positive button once the stored version turns out to be outdated, after
        // which both buttons take their update branch on the next tap.
        var update = false
        ContrastTheme.enableContrast(null, dialogView.dialog_select_wrap, this, preferences)
        dialogView.select_dialog_title_3.text = getString(R.string.select_alert) + " " + title + "?"
        // With no stored entry for the id, the second title shows the no_content text in the error
        // colour; otherwise that line is hidden.
        if (!preferences.has(id.toString())) {
            dialogView.select_dialog_title_2.text = getString(R.string.no_content)
            dialogView.select_dialog_title_2.setTextColor(resources.getColor(R.color.colorIncorrect))
        } else {
            dialogView.select_dialog_title_2.visibility = View.GONE
        }
        ContrastTheme.enableContrast(dialogView.select_dialog_negative_button, null, dialogView.select_dialog_negative_button.context, preferences)
        dialogView.select_dialog_negative_button.setOnClickListener {
            // After the update prompt, the negative button keeps the old content by going to
            // MainActivity; before it, the button only closes the dialog.
            if (update) {
                val i = Intent(dialogView.select_dialog_negative_button.context, MainActivity::class.java)
                startActivity(i)
                finish()
            } else {
                dialogSelect!!.dismiss()
            }
        }
        dialogView.select_dialog_negative_button.text = getString(R.string.no_button)
        ContrastTheme.enableContrast(dialogView.select_dialog_positive_button, null, dialogView.select_dialog_positive_button.context, preferences)
        dialogView.select_dialog_positive_button.setOnClickListener {
            if (update) {
                val i = Intent(dialogView.select_dialog_positive_button.context, DownloadActivity::class.java)
                startActivity(i)
                finish()
                dialogView.select_dialog_positive_button.isClickable = false
            } else {

                // For example, stored "5" with lastModified "5" opens MainActivity, stored "4"
                // turns the dialog into the update prompt, and no entry opens DownloadActivity.
                if (preferences.has(id.toString()) && version == preferences.getString(id.toString())) {
                    dialogView.select_dialog_positive_button.isClickable = false
                    startActivity(Intent(dialogView.select_dialog_positive_button.context, MainActivity::class.java))
                    finish()
                } else if (preferences.has(id.toString()) && version != preferences.getString(id.toString())) {
                        // Stored content is outdated: turn the dialog into an update prompt
                        update = true
                        // The dialog stays open with new texts and a vertical button layout, so
                        // the user chooses between downloading and keeping the old content.
                        dialogView.select_dialog_title_3.text = getString(R.string.content_update)
                        dialogView.select_dialog_linear_layout.orientation = LinearLayout.VERTICAL
                        dialogView.select_dialog_positive_button.text = getString(R.string.download_button)
                        dialogView.select_dialog_negative_button.text = getString(R.string.used_old_content)
                }else if (!preferences.has(id.toString())) {
                    dialogView.select_dialog_positive_button.isClickable = false
                    startActivity(Intent(dialogView.select_dialog_positive_button.context, DownloadActivity::class.java))
                    finish()
                }
            }
        }
        dialogView.select_dialog_positive_button.text = getString(R.string.yes_button)

            // Stored in the companion so the negative button and onDestroy can reach it; a
            // reference to any earlier dialog is overwritten.
            dialogSelect = builder.create()
            dialogSelect!!.show()
    }

    private fun startSlideUpActivity() {
        startActivity(Intent(this, SlideUpActivity::class.java))
        finish()
    }

    /**
     * Back leads to SlideUpActivity instead of the default back stack behaviour.
     */
    override fun onBackPressed() {
        startSlideUpActivity()
    }
    override fun onDestroy() {
        super.onDestroy()

        // Dismissing here keeps the dialog window from staying attached to the destroyed activity.
        dialogSelect?.let { it.dismiss() }
    }
}
