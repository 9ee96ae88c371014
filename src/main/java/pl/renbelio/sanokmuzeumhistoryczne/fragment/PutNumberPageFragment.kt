/*
 * A numeric keypad screen: ten digit buttons append to one text field, a clear button removes its
 * last character, and a play button parses the entered number and searches Constants.listOfTracks
 * for a track whose index matches it. A matching enabled track is opened through mainActivity by
 * its list position. The field's text is the only state, shared by add, clear and the play
 * handler. Every button gets contrast styling from ContrastTheme using the inherited preferences.
 * The play tap does nothing unless Constants.ISQRUNLOCK is 0.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseFragment
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.utils.ContrastTheme

class PutNumberPageFragment : BaseFragment() {
    override val layout = R.layout.fragment_number

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The ten digit buttons are wired identically: each gets contrast styling, and a tap
        // passes its own digit to add.
        requireView().findViewById<Button>(R.id.nr1).apply {
            setContrastButton(this)
            setOnClickListener {
                add(1)
            }
        }
        requireView().findViewById<Button>(R.id.nr2).apply {
            setContrastButton(this)
            setOnClickListener {
                add(2)
            }
        }
        requireView().findViewById<Button>(R.id.nr3).apply {
            setContrastButton(this)
            setOnClickListener {
                add(3)
            }
        }
        requireView().findViewById<Button>(R.id.nr4).apply {
            setContrastButton(this)
            setOnClickListener {
                add(4)
            }
        }
        requireView().findViewById<Button>(R.id.nr5).apply {
            setContrastButton(this)
            setOnClickListener {
                add(5)
            }
        }
        requireView().findViewById<Button>(R.id.nr6).apply {
            setContrastButton(this)
            setOnClickListener {
                add(6)
            }
        }
        requireView().findViewById<Button>(R.id.nr7).apply {
            setContrastButton(this)
            setOnClickListener {
                add(7)
            }
        }
        requireView().findViewById<Button>(R.id.nr8).apply {
            setContrastButton(this)
            setOnClickListener {
                add(8)
            }
        }
        requireView().findViewById<Button>(R.id.nr9).apply {
            setContrastButton(this)
            setOnClickListener {
                add(9)
            }
        }
        requireView().findViewById<Button>(R.id.nr0).apply {
            setContrastButton(this)
            setOnClickListener {
                add(0)
            }
        }


        requireView().findViewById<ImageButton>(R.id.fragment_number_button_clear).apply {
            ContrastTheme.enableContrast(this, null, context!!, preferences)
            setOnClickListener {
                requireView().findViewById<TextView>(R.id.fragment_number_edit_text).apply {
                    // The field's text is replaced by clear's result, so "123" becomes "12" and an
                    // empty field stays empty.
                    text = clear(requireView().findViewById<TextView>(R.id.fragment_number_edit_text).text.toString())
                }
            }
        }




        requireView().findViewById<ImageButton>(R.id.fragment_number_button_play).apply {
            ContrastTheme.enableContrast(this, null, context!!, preferences)

            setOnClickListener {
                // When ISQRUNLOCK is nonzero the tap is ignored entirely, with no toast.
                if (Constants.ISQRUNLOCK == 0) {
                    // Both branches search the same way; with HAVE_QUEST true, a matched track
                    // must also have isLock equal to 0 to open.
                    if (Constants.HAVE_QUEST) {
                        if (requireView().findViewById<TextView>(R.id.fragment_number_edit_text).text.isEmpty()) {
                            Toast.makeText(it.context, "Wpisz numer nagrania", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            // Text built by add holds at most three digits, so leading zeros drop
                            // out: "007" parses to 7.
                            val intNr = Integer.parseInt(
                                requireView().findViewById<TextView>(R.id.fragment_number_edit_text).text.toString()
                            )

                            // A matching but disabled track keeps the search going
                            for (i in 0 until Constants.listOfTracks.size) {
                                // The search stops at the first matching enabled track. A track
                                // whose index differs from intNr only matters when it is the last
                                // one. With an empty list the loop body never runs and no toast
                                // appears.
                                if (Constants.listOfTracks[i].index == intNr) {
                                    if (Constants.listOfTracks[i].isEnabled) {
                                        // A locked track still reaches the break below, so the
                                        // search ends with no details opened and no toast.
                                        if (Constants.listOfTracks[i].isLock == 0) {

                                            mainActivity?.onOpenDetails(i)
                                        }
                                        break
                                    }
                                } else if (i == Constants.listOfTracks.size - 1) {
                                    // Reached when the last track's index differs from intNr; for
                                    // five tracks and intNr 42 with no match, this fires at i = 4.
                                    Toast.makeText(
                                        it.context,
                                        "Nie ma takiego numeru",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    break
                                }
                            }

                        }
                    } else {

                        if (requireView().findViewById<TextView>(R.id.fragment_number_edit_text).text.isEmpty()) {
                            Toast.makeText(it.context, "Wpisz numer nagrania", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            val intNr = Integer.parseInt(
                                requireView().findViewById<TextView>(R.id.fragment_number_edit_text).text.toString()
                            )

                            for (i in 0 until Constants.listOfTracks.size) {
                                if (Constants.listOfTracks[i].index == intNr) {
                                    if (Constants.listOfTracks[i].isEnabled) {
                                        // Details are opened by list position i, not by the
                                        // track's index value.
                                        mainActivity?.onOpenDetails(i)
                                        break
                                    }
                                } else if (i == Constants.listOfTracks.size - 1) {
                                    Toast.makeText(
                                        it.context,
                                        "Nie ma takiego numeru",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    break
                                }
                            }

                        }

                    }

                }
            }

        }

    }

    /**
     * Returns the string without its last character. The empty check keeps substring from being
     * called with an end of -1, which would throw.
     */
    private fun clear(string: String): String {
        if (string.isEmpty()) {
            return ""
        }

        return string.substring(0, string.length - 1)
    }

    // Track numbers have at most three digits
    private fun add(int: Int) {
        // For example, "12" plus 5 gives "125", and later digit taps leave "125" unchanged.
        requireView().findViewById<TextView>(R.id.fragment_number_edit_text).apply {
            if (text.length < 3)
                text = "${text}$int"
        }
    }

    /**
     * Showing the page changes nothing, so a number typed earlier stays in the field.
     */
    override fun onShown(position: Int) {
    }


    /**
     * The context!! call throws if the fragment has no context; it is only called from
     * onViewCreated.
     */
    private fun setContrastButton(button: Button) {
        ContrastTheme.enableContrast(button, null, context!!, preferences)
    }

}
