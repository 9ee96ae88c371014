/*
 * Maps a short code string to a flag drawable resource id for showing a flag icon.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import pl.renbelio.sanokmuzeumhistoryczne.R

object GetDrawable {
    fun getIconFlag(flag: String?): Int {
        // Matching is exact and case-sensitive: null or any unlisted code, such as "PL", gets
        // ic_flag_null, so a drawable id is always returned.
        return when (flag) {
            "pl" -> R.drawable.ic_flag_pl
            "en" -> R.drawable.ic_flag_en
            "sk" -> R.drawable.ic_flag_sk
            "ua" -> R.drawable.ic_flag_ua
            "cz" -> R.drawable.ic_flag_cz
            "lt" -> R.drawable.ic_flag_lt
            "de" -> R.drawable.ic_flag_de
            "fr" -> R.drawable.ic_flag_fr
            "it" -> R.drawable.ic_flag_it
            "ad" -> R.drawable.ic_flag_ad
            "he" -> R.drawable.ic_flag_he
            "si" -> R.drawable.ic_flag_si
            "ru" -> R.drawable.ic_flag_ru
            "hi" -> R.drawable.ic_flag_hi
            else -> R.drawable.ic_flag_null
        }
    }
}
