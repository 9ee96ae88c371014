/*
 * Keeps the bottom player bar in step with the media service and routes its buttons. onCreate
 * starts a 50 ms timer on the main thread. On each tick it copies the service's position and
 * length into the seek bar and time labels, and sets the play/pause icon to match. onViewCreated
 * then wires the transport buttons to the service and the tab buttons to the activity's view
 * pager. onPageSelected highlights the tab for the shown page, and onTrackSelected resets the bar
 * for a new track. The toggle's tag stores the drawable id last applied, which the timer and
 * onTrackSelected both read and write.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseFragment
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Track

class BottomPlayerFragment : BaseFragment() {

    override val layout: Int = R.layout.fragment_player

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Subscribe to timer and refresh views
        disposable.add(Observable.interval(0, 50, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Ticks start in onCreate, before onViewCreated, and may still arrive when the
                    // fragment has no view; skipping them keeps the requireView() calls below from
                    // throwing.
                    if (view == null) {
                        return@subscribe
                    }

                    // With no service nothing is refreshed. While the service is not playing, the
                    // seek bar and time labels keep their last values and only the icon changes.
                    mediaService?.let { service ->
                        if (service.isPlaying) {
                            requireView().findViewById<SeekBar>(R.id.fragment_player_seek_bar)?.let {
                                // Max is set before progress so the new position is not clamped to
                                // an older, smaller max. For example, after onTrackSelected the
                                // max is 0, so setting progress 30000 first would leave the bar at
                                // 0.
                                it.max = service.trackLength
                                it.progress = service.position
                            }
                            requireView().findViewById<TextView>(R.id.fragment_player_current_time).text = Constants.timeFormatter.format(service.position)
                            requireView().findViewById<TextView>(R.id.fragment_player_end_time).text = Constants.timeFormatter.format(service.trackLength)
                            // The tag holds the drawable id shown now, so setImageResource runs
                            // only when the state flips, not on every 50 ms tick.
                            if (requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).tag != R.drawable.mc_pause_selector) {
                                requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).tag = R.drawable.mc_pause_selector
                                requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).setImageResource(requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).tag as Int)
                            }
                        } else {
                            if (requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).tag != R.drawable.mc_play_selector) {
                                requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).tag = R.drawable.mc_play_selector
                                requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).setImageResource(requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).tag as Int)
                            }
                        }
                    }
                }, IgnoreErrorConsumer))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hide player if needed
        if (preferences.getBoolean(Constants.IS_LANG_SI)) {
            requireView().findViewById<TextView>(R.id.fragment_player_title).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.fragment_player_media_controller_wrap).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.fragment_player_media_buttons_wrap).visibility = View.GONE
        }

        // Init components
        initSeekBar()
        initRewindButton()
        initPlayPauseButton()
        initForwardButton()
        initTabButtons()
        initPrevButton()
        initNextButton()
    }

    private fun initRewindButton() {
        requireView().findViewById<ImageButton>(R.id.fragment_player_rewind_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The safe call makes rewind do nothing while there is no service.
                mediaService?.fastRewind()
            }
        })
    }

    private fun initPlayPauseButton() {
        requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mediaService!!.playPauseTrack()
            }
        })
    }

    private fun initForwardButton() {
        requireView().findViewById<ImageButton>(R.id.fragment_player_forward_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mediaService!!.fastForward()
            }
        })
    }

    private fun initPrevButton() {
        // The prev and next listeners get this fragment so they can reach its activity and service
        // later; NextButtonRunnable reads it back as listener.fragment.
        requireView().findViewById<ImageButton>(R.id.fragment_player_prev_button).setOnClickListener(PrevButtonListener(this))
    }

    private fun initNextButton() {
        requireView().findViewById<ImageButton>(R.id.fragment_player_next_button).setOnClickListener(NextButtonListener(this))
    }

    private fun initSeekBar() {
        requireView().findViewById<SeekBar>(R.id.fragment_player_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The seek is sent once, when the user lifts the finger, using the bar's final
                // progress. That progress is in the same units as service.position, because the
                // timer fills the bar from position and trackLength.
                mediaService?.seekTo(seekBar.progress)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }
        })
    }

    /**
     * Each tab closes the details view with onCloseDetails(false) and then sets a pager page. The
     * page numbers depend on HAVE_MAP: with a map, list=0, map=1, key=2 and info=3; without one,
     * key=1 and info=2, and the map button is gone.
     */
    private fun initTabButtons() {
        requireView().findViewById<Button>(R.id.fragment_player_button_list)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mainActivity!!.onCloseDetails(false)
                        viewPager!!.currentItem = 0
                        hideKeyboard()
                    }
                })

        if (Constants.HAVE_MAP) {
            requireView().findViewById<Button>(R.id.fragment_player_button_map).visibility = View.VISIBLE
            // The map button gets its default colour only here, because it is styled only when it
            // is shown.
            setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_map), false)
            requireView().findViewById<Button>(R.id.fragment_player_button_map)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            mainActivity!!.onCloseDetails(false)
                            viewPager!!.currentItem = 1
                        }
                    })
        } else {
            requireView().findViewById<Button>(R.id.fragment_player_button_map).visibility = View.GONE
        }

        requireView().findViewById<Button>(R.id.fragment_player_button_key)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mainActivity!!.onCloseDetails(false)
                        viewPager!!.currentItem = if (Constants.HAVE_MAP) 2 else 1
                        hideKeyboard()
                    }
                })

        requireView().findViewById<Button>(R.id.fragment_player_button_info)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mainActivity!!.onCloseDetails(false)
                        viewPager!!.currentItem = if (Constants.HAVE_MAP) 3 else 2
                        hideKeyboard()
                    }
                })

        // Set button colors
        setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_list), true)
        setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_key), false)
        setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_info), false)
    }

    override fun onShown(position: Int) {
    }

    /**
     * This uses the same page numbering as initTabButtons to highlight exactly one tab. For
     * example, without a map, position 2 highlights info. Positions outside the handled range
     * leave every colour as it is.
     */
    fun onPageSelected(position: Int) {
        if (Constants.HAVE_MAP) {
            when (position) {
                0 -> {
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_list), true)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_map), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_key), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_info), false)
                }
                1 -> {
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_list), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_map), true)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_key), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_info), false)
                }
                2 -> {
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_list), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_map), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_key), true)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_info), false)
                }
                3 -> {
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_list), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_map), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_key), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_info), true)
                }
                else -> {
                }
            }
        } else {
            when (position) {
                0 -> {
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_list), true)
                    // The map button is recoloured here too, even though it is hidden when there
                    // is no map.
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_map), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_key), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_info), false)
                }
                1 -> {
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_list), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_map), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_key), true)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_info), false)
                }
                2 -> {
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_list), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_map), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_key), false)
                    setNavigationColor(requireView().findViewById<Button>(R.id.fragment_player_button_info), true)
                }
                else -> {
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun setNavigationColor(btn: Button, set: Boolean) {
        // Colours are looked up on every call. The contrast preference swaps both the active and
        // default colours for their contrast variants.
        var navigationColorActive = resources.getColor(R.color.navigationColorActive)
        var navigationColorDefault = resources.getColor(R.color.navigationColorDefault)
        try {
            if (preferences.contrast!!) {
                navigationColorActive = resources.getColor(R.color.navigationColorActiveContrast)
                navigationColorDefault = resources.getColor(R.color.navigationColorDefaultContrast)
            }
            val drawable = btn.compoundDrawables
            // Index 1 of compoundDrawables is the top drawable. It is tinted with MULTIPLY, so the
            // icon keeps its shape and takes the colour.
            drawable[1].setColorFilter(if (set) navigationColorActive else navigationColorDefault, PorterDuff.Mode.MULTIPLY)
            // Only the top drawable is set back, so any left, right or bottom compound drawable is
            // dropped.
            btn.setCompoundDrawables(null, drawable[1], null, null)
            // Any Error or Exception thrown above is swallowed, and the button keeps its previous
            // look. Examples are a null contrast preference hitting !! or a button with no top
            // drawable.
            btn.setTextColor(if (set) navigationColorActive else navigationColorDefault)
        } catch (e: Error) {
        } catch (e: Exception) {
        }
    }

    fun onTrackSelected(track: Track) {
        // The title is "<index>. <name>"; for example, index 3 and name "Hall" give "3. Hall".
        requireView().findViewById<TextView>(R.id.fragment_player_title).text = "${track.index}. " + track.name

        // Index 99999 is displayed as track 0
        if (track.index == 99999) {
            requireView().findViewById<TextView>(R.id.fragment_player_title).text = "0. " + track.name
        }

        // Reset components
        requireView().findViewById<SeekBar>(R.id.fragment_player_seek_bar).apply {
            // A max of 0 empties the bar until the next tick while playing sets the real length.
            max = 0
            progress = 0
        }
        requireView().findViewById<TextView>(R.id.fragment_player_current_time).text = "0:00"
        requireView().findViewById<TextView>(R.id.fragment_player_end_time).text = "0:00"

        // Change play icon
        requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).tag = R.drawable.mc_play_selector
        requireView().findViewById<ImageButton>(R.id.fragment_player_play_pause_toggle).setImageResource(R.drawable.mc_play_selector)
    }
}
