/*
 * Builds a base activity that picks a theme from stored contrast and text-size preferences and
 * wraps its context with the current language. It routes content, title, menu, configuration and
 * lifecycle calls through one lazily created AppCompatDelegate, so a FragmentActivity gets an
 * app-compat action bar. Subclasses share a CompositeDisposable that is disposed in onDestroy. A
 * helper loads HTML into a WebView and, after each page finishes, injects CSS built from the same
 * preferences. Preferences is assigned at the start of onCreate, so anything that reads it,
 * including the WebView callback, must run after that.
 */
package pl.renbelio.sanokmuzeumhistoryczne.BaseView

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.Preferences.Preferences
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.utils.ApplicationLanguageHelper

open class BaseActivity : FragmentActivity() {
    /**
     * Assigned as the first step of onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preferences: Preferences
        protected set
    private var appCompatDelegate: AppCompatDelegate? = null
    /**
     * Created on first access and then reused, so every override below talks to the same delegate
     * instance; no AppCompatCallback is passed.
     */
    private val delegate: AppCompatDelegate get() { if (appCompatDelegate == null) appCompatDelegate = AppCompatDelegate.create(this, null) ; return appCompatDelegate!!}
    /**
     * Holds subscriptions added by subclasses; after onDestroy disposes it, any disposable added
     * later is disposed at once.
     */
    val disposable: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        preferences = Preferences(applicationContext)
        // The !! on contrast throws if it is null, before any theme is set. A textSize of 0
        // selects the Small style, 2 the Big style and any other value the plain one; for example,
        // contrast true with textSize 2 gives AppThemeContrastBig.
        var themeId = if (preferences.contrast!!){
            when (preferences.textSize) {
                0 -> R.style.AppThemeContrastSmall
                2 -> R.style.AppThemeContrastBig
                else -> R.style.AppThemeContrast
            }
        }else{
            when (preferences.textSize) {
                0 -> R.style.AppThemeSmall
                2 -> R.style.AppThemeBig
                else -> R.style.AppTheme
            }
        }
        // The theme is set, and the delegate's view factory installed, before super.onCreate, so
        // views inflated afterwards use the chosen theme's attributes.
        setTheme(themeId)
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Runs before onCreate, so the language is whatever Constants.currentLang holds at attach
        // time; newBase!! throws on a null context.
        super.attachBaseContext(ApplicationLanguageHelper.wrap(newBase!!, Constants.currentLang))
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    /**
     * These overrides skip super and hand content to the delegate, which places it inside its own
     * decor, including the action bar.
     */
    override fun setContentView(layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        delegate.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.setContentView(view, params)
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.addContentView(view, params)
    }

    /**
     * Copies each title change onto the delegate's action bar as well.
     */
    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        delegate.setTitle(title)
    }

    /**
     * Null when the current theme provides no action bar.
     */
    val supportActionBar: ActionBar?
        get() = delegate.supportActionBar

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate.onConfigurationChanged(newConfig)
    }

    override fun getMenuInflater(): MenuInflater {
        return delegate.menuInflater
    }

    override fun invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    /**
     * The delegate learns of destruction after the platform does, and all collected subscriptions
     * are disposed last.
     */
    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
        disposable.dispose()
    }

    /**
     * Loads data into webView as UTF-8 HTML and keeps it on that page; the styling depends on
     * preferences, so call this only after onCreate.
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
        webView.getSettings().allowContentAccess = true
        webView.getSettings().setGeolocationEnabled(true)
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true)
        webView.getSettings().allowFileAccess = true
        webView.setFitsSystemWindows(true)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String?
            ): Boolean {
                // Returning true cancels navigation for clicked links, so the view stays on the
                // loaded HTML.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Builds one style element: table border and padding rules, then a universal rule
                // whose colours and font size follow contrast and textSize. For example, contrast
                // false with textSize 0 adds a 30px font size, while a textSize other than 0 or 2
                // sets no font size at all.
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
                            0 -> "color:#463424!important; font-size: 30px!important;"
                            2 -> "color:#463424!important; font-size: 60px!important;"
                            else -> "color:#463424!important; "
                        }
                    }
                    // Closes the single-quoted innerHTML string, so none of the CSS pieces may
                    // contain a single quote.
                    jsToInject += "'; document.head.appendChild(style);"
                    webView.evaluateJavascript(jsToInject, null)
                }catch (e: Throwable){
                    // Any failure, such as a null contrast flag, skips both the injection and
                    // super.onPageFinished.
                    return
                }
                super.onPageFinished(view, url)
            }
        }
    }
}
