/*
 * Shows an info page built from stored Path records. It keeps the records that match the current
 * language and whose name starts with "0", then puts the first one's subsection name in the title
 * and its info HTML in a web view. Both the back button and system back open SubSectionActivity
 * and finish this screen.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.content.Intent
import android.os.Bundle
import android.util.Log
import kotlinx.android.synthetic.main.activity_info.*

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseActivity
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Path

class InfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        activity_info_button_back.setOnClickListener { startSlideUpActivity() }

        val arrayList = arrayListOf<Path>()

        arrayList.addAll(preferences.getRetrofit(Constants.RETROFIT_LIST)
            .filter { it.flag == Constants.currentLang })

        val list = arrayList
            .filter { it.name!!.startsWith("0") }

        val info = list.map { it.subsectionName }
        // first() throws if no record matched, so at least one matching record must exist.
        activity_info_title.text = info.first().toString()
        // The exact font-color tag is removed from the HTML before rendering.
        initWebView(activity_info_web_view, baseContext, list.first().info!!.replace("<font color=\"#333333\">", ""))

        Log.e("::", list.first().info!!)

    }

    private fun startSlideUpActivity() {
        startActivity(Intent(this, SubSectionActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        startSlideUpActivity()
    }
}
