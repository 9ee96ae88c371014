/*
 * Builds a context whose resources use a chosen language and wraps it in the app theme. wrap also
 * sets the JVM default locale and picks the locale setter that suits the device's API level. An
 * empty language still returns a themed wrapper.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.view.ContextThemeWrapper
import java.util.Locale
import pl.renbelio.sanokmuzeumhistoryczne.R

class ApplicationLanguageHelper(base: Context) : ContextThemeWrapper(base, R.style.AppTheme) {
    companion object {

        fun wrap(context: Context, language: String): ContextThemeWrapper {
            var innerContext = context
            val config = innerContext.resources.configuration

            // An empty language skips every change, so the wrapper keeps the incoming context's
            // own configuration.
            if (language != "") {
                val locale = Locale(language)
                Locale.setDefault(locale)

                // Android 7.0 (API 24) and later use setLocale; older versions assign the
                // deprecated locale field instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(config, locale)
                } else {
                    setSystemLocaleLegacy(config, locale)
                }

                // From API 17 the layout direction follows the locale (right-to-left for Arabic,
                // for example), and a new context carries the configuration. Older versions update
                // the existing resources in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.setLayoutDirection(locale)
                    innerContext = innerContext.createConfigurationContext(config)
                } else {
                    innerContext.resources.updateConfiguration(config, innerContext.resources.displayMetrics)
                }
            }
            return ApplicationLanguageHelper(innerContext)
        }


        @Suppress("DEPRECATION")
        fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
            config.locale = locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun setSystemLocale(config: Configuration, locale: Locale) {
            config.setLocale(locale)
        }

    }
}
