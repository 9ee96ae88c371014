/*
 * Shows the tracks in a scrolling list and passes a tapped position to the main activity's details
 * screen. When the view is created it builds the adapter from the contrast and text-size
 * preferences, attaches it, and then refreshes the list once. Each refresh clears the lock flag of
 * every track whose point id is in the stored unlock set, then gives the adapter a fresh copy of
 * the tracks.
 */
package pl.renbelio.sanokmuzeumhistoryczne.fragment

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.sanokmuzeumhistoryczne.Adapters.RecyclerTrackAdapter
import pl.renbelio.sanokmuzeumhistoryczne.BaseView.BaseFragment
import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R

class ListPageFragment : BaseFragment(), RecyclerTrackAdapter.TrackListener {
    override val layout = R.layout.fragment_list

    private lateinit var adapter: RecyclerTrackAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The `!!` throws if the contrast preference is null, so the list cannot be built until
        // that preference is set.
        adapter = RecyclerTrackAdapter(this, preferences.contrast!!, preferences.textSize, requireContext())
        view.findViewById<RecyclerView>(R.id.fragment_list_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ListPageFragment.adapter
        }
        // This must run after `adapter` is assigned, because `onShown` uses the lateinit field.
        onShown(0)
    }

    override fun onTrackSelected(position: Int) {
        mainActivity?.onOpenDetails(position)
    }

    // Refreshes the list: the playing marker and the points the quest has unlocked
    override fun onShown(position: Int) {
        val unlockPoints = preferences.getUnlockPoints("unlock_point" + Constants.contentFolder)
        for (track in tracks) {
            // This only ever sets the flag to 0. A track unlocked here stays unlocked in `tracks`
            // even if the stored set later shrinks.
            if (unlockPoints.contains(track.idPoint.toString())) track.isLock = 0
        }
        // The adapter gets a new `ArrayList`, so its list is a different object from `tracks`.
        adapter.items = ArrayList(tracks)
        adapter.notifyDataSetChanged()
    }
}
