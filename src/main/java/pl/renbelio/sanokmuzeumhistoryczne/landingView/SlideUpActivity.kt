/*
 * Builds the landing screen that downloads the museum's guide paths, or falls back to the copy
 * saved on the device, and offers them as language tiles in a three-column grid. A modal download
 * dialog opens first. When data arrives, sortArray splits out audio-description paths,
 * distinctPathArray trims the list, and initLangAdapter fills the grid and closes the dialog.
 * Tapping a tile or the audio-description button goes through onSelectPath, which switches the app
 * locale before it opens a confirmation dialog or the subsection screen. Dialogs, the adapter and
 * the audio-description list live in the companion object, so they outlive any single instance of
 * the activity.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseActivity
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.Language.GridDecoration
import pl.renbelio.sanokmuzeumhistoryczne.Language.LanguageSquareAdapter
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Path
import pl.renbelio.sanokmuzeumhistoryczne.utils.AvailableNetwork
import pl.renbelio.sanokmuzeumhistoryczne.utils.ContrastTheme
import pl.renbelio.sanokmuzeumhistoryczne.utils.Events
import pl.renbelio.sanokmuzeumhistoryczne.utils.OnSelectPath
import pl.renbelio.sanokmuzeumhistoryczne.utils.RetrofitClient
import pl.renbelio.sanokmuzeumhistoryczne.utils.ViewUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class SlideUpActivity : BaseActivity()
{
    /**
     * Companion fields are shared by every instance of the activity, so a recreated activity sees
     * the previous instance's dialogs and list until they are replaced or dismissed.
     */
    companion object {
        //Adapter
        private var adapter: LanguageSquareAdapter? = null

        //Alert
        private var downloadDataDialog: AlertDialog? = null
        /**
         * Internal, so other code in this module can reach and dismiss the path-selection dialog.
         */
        internal var selectLanguageDialog: AlertDialog? = null
        /**
         * Used as the log tag for download errors.
         */
        private val TAG: String = SlideUpActivity::class.java.simpleName

        //Audio description
        internal var audioDescriptionArray: ArrayList<Path> = ArrayList()

        //Retrofit instance
        private val client: RetrofitClient by lazy(RetrofitClientInitializer)
    }

    //On activity creation
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The layout must be set before any findViewById call below, including the calls made from
        // inside showDownloadDataDialog.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slide_up)

        try {
            // Starts loading before the listeners are attached; with cached data and no network,
            // the grid can be filled within this call.
            showDownloadDataDialog()

            //Listener: button about app clicked
            findViewById<Button>(R.id.slide_up_panel_button_about_app)
                .setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    openAboutAppScreen()
                }
            })

            //Listener: button settings clicked
            findViewById<ImageButton>(R.id.slide_up_panel_button_settings)
                .setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    openSettingsScreen()
                }
            })

            //Listener: open web page
            findViewById<ImageView>(R.id.slide_up_panel_renbelio_logo)
                .setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    Events.openUrl(this@SlideUpActivity, "https://www.museumguide.example")
                }
            })

            //Listener: open audio description audioguide
            findViewById<Button>(R.id.slide_up_panel_button_audio_description)
                .setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // Always opens the first audio-description path. sortArray fills this list and
                    // is also what makes the button visible.
                    onSelectPath(audioDescriptionArray, 0)
                }
            })
        }
        catch (error: Error) {
        }
        catch (exception: Exception) {
        }
    }

    //Downloading data when the network is available, otherwise using the data stored on the device
    private fun showDownloadDataDialog()
    {
        //Create dialog to download data
        val builderDownloadData: AlertDialog.Builder = AlertDialog.Builder(this)
        // Not cancelable, so the user cannot dismiss it; only initLangAdapter, getData's cached
        // branch or onDestroy close it.
        builderDownloadData.setCancelable(false)

        //Set up dialog view
        val downloadData: View = layoutInflater.inflate(R.layout.dialog_download_data, null)
        builderDownloadData.setView(downloadData)

        //Create and show dialog
        downloadDataDialog = builderDownloadData.create()
        // Shown before the contrast and panel changes below; those changes edit the inflated view
        // directly, so they still apply to the visible dialog.
        downloadDataDialog!!.show()

        //Dialog contrast
        val contrastStatus: Boolean = preferences.contrast!!

        // preferences.contrast must be non-null here, or the `!!` above throws.
        if(contrastStatus) {
            val background: LinearLayout = downloadData.findViewById(R.id.dialog_download_wrap)
            background.setBackgroundColor(applicationContext.resources.getColor(R.color.contrastBackgroundColorPrimaryDark))
        }

        //Dialog change screens after verify
        downloadData.findViewById<LinearLayout>(R.id.loader_wrap).visibility = View.VISIBLE
        // Default state: loader visible and retry/connection panel hidden, until a branch below
        // decides otherwise.
        downloadData.findViewById<LinearLayout>(R.id.connection_wrap).visibility = View.GONE

        // Three outcomes: online means download; offline with a saved list means use the cache;
        // offline with nothing saved means show the connection panel.
        if (AvailableNetwork().verifyAvailableNetwork(this))
        {
            try {
                // The request is queued asynchronously, so this catch only covers exceptions
                // thrown while the call is being set up, not failed responses.
                getData()
            }
            catch (exception: IOException) {
                downloadData.findViewById<LinearLayout>(R.id.loader_wrap).visibility = View.GONE
                downloadData.findViewById<LinearLayout>(R.id.connection_wrap).visibility = View.VISIBLE
            }
        }
        else if (preferences.has(Constants.RETROFIT_LIST)) {
            // Cached paths go through the same split and grid setup as downloaded ones.
            // initLangAdapter dismisses the dialog at its end.
            initLangAdapter(sortArray(preferences.getRetrofit(Constants.RETROFIT_LIST)))
        }
        else {
            downloadData.findViewById<LinearLayout>(R.id.loader_wrap).visibility = View.GONE
            downloadData.findViewById<LinearLayout>(R.id.connection_wrap).visibility = View.VISIBLE
        }
    }

    //Getting data from the API
    private fun getData()
    {
        // The network is checked again because this method is also re-entered from the retry timer
        // and from the catch blocks below.
        if (AvailableNetwork().verifyAvailableNetwork(this))
        {
            try {
                val jsonObject: JsonObject = JsonObject()
                // The request body is a JSON object with a single "id" property holding the app
                // identifier.
                jsonObject.addProperty("id", Constants.RETROFIT_APP_ID)

                // Retrofit invokes these callbacks later. Everything after enqueue runs once the
                // response or failure arrives.
                client.getDataFromApi(jsonObject).enqueue(object: Callback<ArrayList<Path>> {
                    //Data are downloaded
                    override fun onResponse(call: Call<ArrayList<Path>>, response: Response<ArrayList<Path>>) {
                        //Function to sort the path
                        val receivedPaths: ArrayList<Path> = response.body() ?: return onFailure(call, HttpException(response))
                        // A missing body is treated as a failure and goes through the same retry
                        // path. Lists with zero or one entry are left unsorted.
                        if(receivedPaths.size > 1)
                            receivedPaths.sortWith(PathIdDescendingComparator())

                        // sortArray changes point positions and placeholder names on the same Path
                        // objects, so the list saved next already carries those changes.
                        val pathArray: ArrayList<Path> = sortArray(receivedPaths)

                        //Save downloaded audioguide data on device
                        preferences.putRetrofit(Constants.RETROFIT_LIST, receivedPaths)

                        //Show the data in the adapter
                        initLangAdapter(pathArray)
                    }

                    //Data aren't downloaded
                    override fun onFailure(call: Call<ArrayList<Path>>, throwable: Throwable) {
                        //Log the error and retry after a second
                        Log.e(TAG, throwable.toString())

                        // Retries every 1000 ms while the activity is not finishing; the loader
                        // stays visible between attempts.
                        Handler().postDelayed({ if (!isFinishing) getData() }, 1000)
                    }
                })
            }
            catch (exception: IOException){
                Log.e(TAG, exception.message!!)
                // Each catch logs and calls getData again straight away, with no delay.
                getData()
            }
            catch (error: Error){
                Log.e(TAG, error.message!!)
                getData()
            }
            catch (exception: Exception){
                Log.e(TAG, exception.message!!)
                getData()
            }
        }
        else if (preferences.has(Constants.RETROFIT_LIST)) {
            // The dialog is dismissed before the cached list is shown.
            downloadDataDialog!!.dismiss()
            initLangAdapter(sortArray(preferences.getRetrofit(Constants.RETROFIT_LIST)))
        }
        else {
            // The panels are reached through the dialog itself because the inflated view from
            // showDownloadDataDialog is not kept.
            downloadDataDialog!!.findViewById<LinearLayout>(R.id.loader_wrap).visibility = View.GONE
            downloadDataDialog!!.findViewById<LinearLayout>(R.id.connection_wrap).visibility = View.VISIBLE
        }
    }

    //Sorting loaded data
    private fun sortArray(pathArray: ArrayList<Path>): ArrayList<Path>
    {
        // Splits the list into paths to show and audio-description paths and normalises their
        // points. Example: flags ["pl","ad","en"] give a shown list of the "pl" and "en" paths,
        // and audioDescriptionArray holds the "ad" path.
        try {
            val pathToDisplay: ArrayList<Path> = ArrayList()
            // Cleared first so a repeated load does not stack duplicate audio-description entries.
            audioDescriptionArray.clear()

            //Searching all path, split language path from audio description path
            for (path in pathArray) {
                //Setting the path for audio description
                if (path.flag.equals("ad")) {
                    // The button takes the name of the last "ad" path in the list when there are
                    // several.
                    findViewById<Button>(R.id.slide_up_panel_button_audio_description).text = path.name
                    findViewById<Button>(R.id.slide_up_panel_button_audio_description).visibility = View.VISIBLE
                }

                if (path.flag.equals("ad"))
                    audioDescriptionArray.add(path)
                else
                    pathToDisplay.add(path)

                // Every path, audio description included, gets 0-based point positions in list
                // order; a null pointArray throws and lands in the catch below.
                for (i in 0 until path.pointArray!!.size)
                    path.pointArray!![i].position = i
            }

            //All of other language path
            for (path in pathToDisplay) {
                for (i in 0 until path.pointArray!!.size) {
                    path.pointArray!![i].position = i

                    //Placeholder name for empty track names
                    if (path.pointArray!![i].name == null || path.pointArray!![i].name == "" || path.pointArray!![i].name == " ")
                        // Only shown paths get this fixed placeholder for null, empty or
                        // single-space point names; audio-description points keep theirs.
                        path.pointArray!![i].name = "dodaj nazwe przez CMS"
                }
            }

            return pathToDisplay
        }
        catch (error: Error) {
            // On any failure the input comes back unsplit, and audioDescriptionArray may hold only
            // the entries added before the throw.
            return pathArray
        }
        catch (exception: Exception) {
            return pathArray
        }
    }

    //Initialization LangAdapter
    private fun initLangAdapter(pathArray: ArrayList<Path>)
    {
        //Distinct path array
        val pathToDisplay: ArrayList<Path> = distinctPathArray(pathArray)

        // With an empty list the grid is left untouched, but the download dialog is still
        // dismissed below.
        if(pathToDisplay.size > 0) {
            // The first path after sorting decides the initial app language.
            Constants.currentLang = pathToDisplay[0].flag!!
            changeLanguage(Constants.currentLang)

            //Create listener to get clicked path number
            val listener: LanguageSquareAdapter.Listener = object: LanguageSquareAdapter.Listener {
                override fun onLangSelected(position: Int) {
                    // The position indexes the same filtered and sorted list the adapter shows, so
                    // tiles and paths line up.
                    onSelectPath(pathToDisplay, position)
                }
            }

            val contrast: Boolean = preferences.contrast!!
            val textSize: Int = preferences.textSize

            //Init LangAdapter
            adapter = LanguageSquareAdapter(listener, pathToDisplay, baseContext, contrast, textSize)

            // Three tiles per row.
            val manager: GridLayoutManager = GridLayoutManager(baseContext, 3)
            findViewById<RecyclerView>(R.id.slide_up_panel_recycler_view).layoutManager = manager
            findViewById<RecyclerView>(R.id.slide_up_panel_recycler_view).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.slide_up_panel_recycler_view).adapter = adapter
            // Adds an 8 dp gap decoration on each call.
            findViewById<RecyclerView>(R.id.slide_up_panel_recycler_view).addItemDecoration(GridDecoration(ViewUtil.dp2px(8.0f)))
        }

        if(downloadDataDialog != null)
            downloadDataDialog!!.dismiss()
    }

    //Distinct path array
    private fun distinctPathArray(pathArray: ArrayList<Path>): ArrayList<Path>
    {
        try {
            val pathToDisplay: ArrayList<Path> = ArrayList()

            //Distinct path by language flag when a subsection exists
            for (i in pathArray.indices) {
                // If any path has subsection 1, the whole list is reduced to one path per flag,
                // keeping the first path seen for each flag. Example: [pl(sub 1), pl(sub 1),
                // en(sub 0)] gives [pl, en].
                if (pathArray[i].subsection == 1) {
                    pathToDisplay.addAll(pathArray.distinctBy { it.flag })
                    break
                }
                else if(i == pathArray.size - 1) {
                    // Reached only at the last index with no subsection found, so the full list is
                    // kept; an empty input skips the loop and yields an empty list.
                    pathToDisplay.addAll(pathArray)
                }
            }

            //Sorting the path
            if(pathToDisplay.size > 1) {
                // The final order comes from PathPositionComparator, not from the download order.
                pathToDisplay.sortWith(PathPositionComparator())
            }

            return pathToDisplay
        }
        catch (error: Error) {
            return pathArray
        }
        catch (exception: Exception) {
            return pathArray
        }
    }

    //Showing which path has been selected
    private fun onSelectPath(pathToDisplay: ArrayList<Path>, position: Int)
    {
        // The position must be within the list; an empty list throws here.
        val selectedPath: Path = pathToDisplay[position]

        Constants.currentLang = selectedPath.flag!!

        changeLanguage(Constants.currentLang)

        // Subsection 0 opens the path after a confirmation dialog; any other value opens the
        // subsection screen instead.
        if(selectedPath.subsection == 0 ) {
            // A true result from OnSelectPath.onSelect leads to the confirmation dialog; false
            // shows a fixed short toast.
            if(OnSelectPath.onSelect(selectedPath, this, preferences))
                showSelectLanguageDialog(selectedPath.id!!, selectedPath.lastModified!!, selectedPath.name!!)
            else
                Toast.makeText(applicationContext, "ZAARCHIWIZUJ KONTENT W CMS", Toast.LENGTH_SHORT).show()
        }
        else
            startSubSectionActivity()
    }

    //Showing dialog with knowing which path has been selected
    private fun showSelectLanguageDialog(id: Int, version: String, name: String)
    {
        //Create dialog to select path
        val builderSelectDialog: AlertDialog.Builder = AlertDialog.Builder(this)

        //Set up dialog view
        val selectLang: View = layoutInflater.inflate(R.layout.dialog_select_path, null)
        builderSelectDialog.setView(selectLang)

        // A single holder shared by the YES and NO listeners, so both work on the same flag; it
        // starts as false.
        val update: AtomicReference<Boolean?> = AtomicReference(false)

        //Contrast
        ContrastTheme.enableContrast(null, selectLang.findViewById<LinearLayout>(R.id.dialog_select_wrap), this, preferences)

        selectLang.findViewById<TextView>(R.id.select_dialog_title_3).text = getString(R.string.select_alert) + " " + name + "?"

        // Content stored under the path id is looked up by its string key. When it is missing, a
        // warning line is shown in the error colour, otherwise the line is hidden.
        if(!preferences.has(id.toString())) {
            selectLang.findViewById<TextView>(R.id.select_dialog_title_2).text = getString(R.string.no_content)
            selectLang.findViewById<TextView>(R.id.select_dialog_title_2).setTextColor(resources.getColor(R.color.colorIncorrect))
        }
        else
            selectLang.findViewById<TextView>(R.id.select_dialog_title_2).visibility = View.GONE

        //YES button
        val yesButton: Button = selectLang.findViewById<Button>(R.id.select_dialog_positive_button)
        ContrastTheme.enableContrast(yesButton, null, yesButton.context, preferences)
        // The path's lastModified value is passed as the version, together with its id, to the YES
        // listener.
        yesButton.setOnClickListener(SelectLanguageYesButtonListener(yesButton, this, update, version, id, selectLang))
        yesButton.text = getString(R.string.yes_button)

        //NO button
        val noButton: Button = selectLang.findViewById<Button>(R.id.select_dialog_negative_button)
        ContrastTheme.enableContrast(noButton, null, noButton.context, preferences)
        noButton.setOnClickListener(SelectLanguageNoButtonListener(noButton, this, update))
        noButton.text = getString(R.string.no_button)

        //Show selectLanguageDialog
        selectLanguageDialog = builderSelectDialog.create()
        // Kept in the companion so onDestroy and the button listeners can dismiss it.
        selectLanguageDialog!!.show()
    }

    //Language changing
    private fun changeLanguage(languageCode: String)
    {
        // The path flag is used directly as the language code.
        val locale: Locale = Locale(languageCode)

        val res: Resources = baseContext.resources
        val displayMetrics: DisplayMetrics = res.displayMetrics
        val configuration: Configuration = res.configuration
        configuration.locale = locale
        // This updates the shared base-context resources in place, so later getString calls return
        // text for the new locale.
        res.updateConfiguration(configuration, displayMetrics)

        //Change text on the screen
        setLangUI()
    }

    //Change texts
    private fun setLangUI()
    {
        // Re-reads the strings after the locale change because views already on screen do not
        // refresh on their own.
        findViewById<TextView>(R.id.slide_up_name).text = getString(R.string.app_name)

        findViewById<TextView>(R.id.slide_up_title).text = getString(R.string.app_type)

        findViewById<Button>(R.id.slide_up_panel_button_about_app).text = getString(R.string.about_the_application)
    }

    /**
     * Dismisses any open dialog before the activity's window goes away, which prevents a
     * leaked-window error.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (selectLanguageDialog != null)
            selectLanguageDialog!!.dismiss()
        if (downloadDataDialog != null)
            downloadDataDialog!!.dismiss()
    }

    //Open about application screen
    private fun openAboutAppScreen(){
        startActivity(Intent(this, AboutAppActivity::class.java))
        // Finishing removes this screen from the back stack, so returning from the next screen
        // does not come back here.
        finish()
    }

    //Open settings screen
    private fun openSettingsScreen(){
        startActivity(Intent(this, AccessibilitySettingsActivity::class.java))
        finish()
    }

    //Start section activity
    private fun startSubSectionActivity()
    {
        startActivity(Intent(applicationContext, SubSectionActivity::class.java))
        finish()
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        finish()
    }

}
