/*
 * Supplies a pager with its pages and tab titles, with four pages when Constants.HAVE_MAP is true
 * and three otherwise. getCount, getItem and getPageTitle all branch on that same flag, so each
 * position's fragment and title stay matched. With the map the order is list, map, number entry,
 * info; without it the map page is dropped and the later pages move down one position.
 */
package pl.renbelio.sanokmuzeumhistoryczne.Adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.io.IOException

import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.fragment.InfoPageFragment
import pl.renbelio.sanokmuzeumhistoryczne.fragment.ListPageFragment
import pl.renbelio.sanokmuzeumhistoryczne.fragment.MapPageFragment
import pl.renbelio.sanokmuzeumhistoryczne.fragment.PutNumberPageFragment

class ViewPagerAdapter(
    private val context: Context,
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager) {

        companion object {
            /**
             * A getter rather than a stored value, so the flag is read again on each access.
             */
            private val NUMBER_OF_FRAGMENTS : Int get() = if (Constants.HAVE_MAP) 4 else 3
        }

        override fun getCount(): Int = NUMBER_OF_FRAGMENTS

        /**
         * A position outside the mapped range returns a fresh list page. Any Exception or Error
         * thrown while a fragment is built also yields a list page, so the pager always receives a
         * fragment.
         */
        override fun getItem(position: Int): Fragment = try {
                if (Constants.HAVE_MAP){
                    when (position) {
                        0 -> ListPageFragment()
                        1 -> MapPageFragment()
                        2 -> PutNumberPageFragment()
                        3 -> InfoPageFragment()
                        else -> ListPageFragment()
                    }
                }else{
                    when (position) {
                        0 -> ListPageFragment()
                        1 -> PutNumberPageFragment()
                        2 -> InfoPageFragment()
                        else -> ListPageFragment()
                    }
                }
            } catch (x: IOException){
                ListPageFragment()
            } catch (x: Error){
                ListPageFragment()
            } catch (x: Exception){
                ListPageFragment()
            }

        /**
         * Titles are read from string resources through the held context. For example, when
         * HAVE_MAP is false, position 1 gives the nav_key_button text. An unknown position, or any
         * throwable caught below, gives null.
         */
        override fun getPageTitle(position: Int): CharSequence? = try {
                if (Constants.HAVE_MAP){
                    when (position) {
                        0 -> context.getString(R.string.nav_list_button)
                        1 -> context.getString(R.string.nav_map_button)
                        2 -> context.getString(R.string.nav_key_button)
                        3 -> context.getString(R.string.nav_info_button)
                        else -> null
                    }
                }else{
                    when (position) {
                        0 -> context.getString(R.string.nav_list_button)
                        1 -> context.getString(R.string.nav_key_button)
                        2 -> context.getString(R.string.nav_info_button)
                        else -> null
                    }
                }
            } catch (x: IOException){
                null
            } catch (x: Error){
                null
            } catch (x: Exception){
                null
            }

    }
