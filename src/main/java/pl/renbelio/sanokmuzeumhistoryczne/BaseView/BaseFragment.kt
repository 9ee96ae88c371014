/*
 * Provides an abstract fragment base: subclasses name a layout to inflate and implement onShown.
 * It exposes the hosting MainActivity with its view pager and media service, the shared track
 * list, keyboard hiding, a themed WebView loader and quiz-answer storage. Preferences is created
 * in onCreate from the activity's application context, so helpers that read it need onCreate to
 * have run first. Answers are stored under keys built from Constants.contentFolder, a prefix and
 * the item position, so each content folder keeps its own set. Two disposable containers are
 * cleared when the fragment is destroyed.
 */
package pl.renbelio.sanokmuzeumhistoryczne.BaseView

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.MainActivity
import pl.renbelio.sanokmuzeumhistoryczne.Preferences.Preferences
import pl.renbelio.sanokmuzeumhistoryczne.models.Track
import pl.renbelio.sanokmuzeumhistoryczne.utils.MediaService

abstract class BaseFragment : Fragment() {
    /**
     * Set in onCreate, where getActivity()!! throws if the fragment is not attached.
     */
    protected lateinit var preferences: Preferences
    protected val disposable: CompositeDisposable = CompositeDisposable()
    /**
     * A second container kept apart from disposable; onDestroy disposes both together.
     */
    protected val disposableMap: CompositeDisposable = CompositeDisposable()

    /**
     * Layout resource that onCreateView inflates without attaching it to container; the parent
     * adds the view itself.
     */
    abstract val layout: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = Preferences(getActivity()!!.applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layout, container, false)
    }

    /**
     * Reads Constants.listOfTracks on each access instead of caching it.
     */
    val tracks: List<Track> get() { return Constants.listOfTracks}
    val viewPager: ViewPager? get() { return mainActivity?.getViewPager()}
    val mediaService: MediaService? get() { return mainActivity?.mediaService}
    /**
     * Walks the ContextWrapper chain from the fragment's context until it finds a MainActivity. It
     * returns null when the fragment is detached (null context) or when no wrapper in the chain is
     * a MainActivity, and then viewPager and mediaService are null too.
     */
    val mainActivity: MainActivity? get() {
        var parentContext: Context? = getContext()
        while (parentContext is ContextWrapper) {
            if (parentContext is MainActivity) {
                return parentContext
            }
            parentContext = parentContext.getBaseContext()
        }
        return null
    }

    abstract fun onShown(position: Int)

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
        disposableMap.dispose()
    }

    /**
     * Does nothing when the fragment has no view or no activity.
     */
    fun Fragment.hideKeyboard() {
        view?.let { activity?.hideKeyboard(it) }
    }

    fun Activity.hideKeyboard() {
        // Falls back to a new, unattached View when nothing has focus, so a view is still passed
        // on.
        hideKeyboard(currentFocus ?: View(this))
    }

    fun Context.hideKeyboard(view: View) {
        val inputMethodManager =
            getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags of 0 ask for the keyboard to be hidden whether or not it was shown explicitly.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Same setup as the activity's helper, except that content access, file access and universal
     * file-URL access are turned off and the non-contrast text colour differs.
     */
    fun initWebView(webView: WebView, ctx: Context, data: String){
        webView.settings.defaultFontSize = 50
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.setScrollbarFadingEnabled(false)
        webView.setScrollContainer(false)
        webView.loadData(data, "text/html; charset=utf-8", "UTF-8")
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.blockNetworkImage = false
        webView.settings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.settings.safeBrowsingEnabled = true
        }
        webView.getSettings().setUseWideViewPort(true)
        webView.getSettings().setLoadWithOverviewMode(true)
        webView.getSettings().javaScriptCanOpenWindowsAutomatically = true
        webView.getSettings().mediaPlaybackRequiresUserGesture = false
        webView.getSettings().domStorageEnabled = true
        webView.getSettings().setSupportMultipleWindows(true)
        webView.getSettings().setLoadWithOverviewMode(true)
        webView.getSettings().allowContentAccess = false
        webView.getSettings().setGeolocationEnabled(true)
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false)
        webView.getSettings().allowFileAccess = false
        webView.setFitsSystemWindows(true)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String?
            ): Boolean {
                // Returning true cancels navigation for clicked links, keeping the loaded HTML in
                // place.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Uses the same CSS construction as the activity: textSize 0 adds a 30px font, 2
                // adds 60px, and other values set no font size.
                try {
                    // Appends a style element with theme-dependent CSS to the loaded page
                    var jsToInject: String = "var style = document.createElement('style'); style.innerHTML = '"
                    jsToInject += if (preferences.contrast!!){
                        "table, th, td { border: 1px solid #D3A312!important; } td { padding: 20px!important;}"
                    }else{
                        "table, th, td { border: 1px solid #463424!important;} td { padding: 15px!important;}"
                    }
                    jsToInject += " *{ "
                    jsToInject += if (preferences.contrast!!){
                        when (preferences.textSize) {
                            0 -> "background-color:#0C0C0C!important; color:#D3A312!important; font-size: 30px!important;"
                            2 -> "background-color:#0C0C0C!important; color:#D3A312!important; font-size: 60px!important;"
                            else -> "background-color:#0C0C0C!important; color:#D3A312!important;"
                        }
                    }else{
                        when (preferences.textSize) {
                            0 -> "color:#2B2B2B!important; font-size: 30px!important;"
                            2 -> "color:#2B2B2B!important; font-size: 60px!important;"
                            else -> "color:#2B2B2B!important; "
                        }
                    }
                    jsToInject += "'; document.head.appendChild(style);"
                    webView.evaluateJavascript(jsToInject, null)
                }catch (e: Throwable){
                    // Any failure here, including a null contrast flag or preferences not yet set,
                    // skips both the injection and super.onPageFinished.
                    return
                }
                super.onPageFinished(view, url)
            }
        }
    }

    /**
     * No separator is added between folder and prefix; for example, a contentFolder of "a/" with
     * position 3 gives the key a/correct_3.
     */
    fun Preferences.setCorrectAnswer(position: Int) {
        this.putBoolean(Constants.contentFolder + "correct_"+position.toString(), true)
    }

    fun Preferences.isCorrectAnswer(position: Int): Boolean {
        // Reads the same key that setCorrectAnswer writes, so a mark is only found for the same
        // folder and position.
        return this.getBoolean(Constants.contentFolder + "correct_"+position.toString())
    }

    /**
     * Deletes the mark, so isCorrectAnswer no longer finds it stored.
     */
    fun Preferences.removeCorrectAnswer(position: Int) {
        return this.remove(Constants.contentFolder + "correct_"+position.toString())
    }

    /**
     * Each position has two independent answer slots, answer1_ and answer2_, each stored as an
     * Int.
     */
    fun Preferences.setAnswer1(position: Int, answer: Int) {
        this.putInt(Constants.contentFolder + "answer1_"+position.toString(), answer)
    }

    fun Preferences.getAnswer1(position: Int): Int {
        // Returns -1 when no first answer has been stored for this position.
        return this.getInt(Constants.contentFolder + "answer1_"+position.toString(), -1)
    }

    fun Preferences.removeAnswer1(position: Int) {
        // Removes only the first slot; the second slot and the correct mark stay.
        return this.remove(Constants.contentFolder + "answer1_"+position.toString())
    }

    fun Preferences.setAnswer2(position: Int, answer: Int) {
        this.putInt(Constants.contentFolder + "answer2_"+position.toString(), answer)
    }

    fun Preferences.getAnswer2(position: Int): Int {
        // Returns -1 when no second answer has been stored for this position.
        return this.getInt(Constants.contentFolder + "answer2_"+position.toString(), -1)
    }

    fun Preferences.removeAnswer2(position: Int) {
        // Removes only the second slot for this position.
        return this.remove(Constants.contentFolder + "answer2_"+position.toString())
    }
}
