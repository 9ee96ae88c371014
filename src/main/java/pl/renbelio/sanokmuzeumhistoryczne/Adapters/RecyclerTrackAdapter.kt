/*
 * Shows a list of Track entries in a RecyclerView, one row per item with a number badge, a title,
 * a background and a play indicator. The caller fills the public items list and sets the contrast
 * flag. onBindViewHolder then styles each row from the item's playing, enabled and lock state, the
 * contrast flag and a text size setting. Tapping a row sends the holder's id, which bind copies
 * from the item's position field, to the TrackListener.
 */
package pl.renbelio.sanokmuzeumhistoryczne.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Track

class RecyclerTrackAdapter(trackListener: TrackListener, isContrast: Boolean, textSize: Int, private val ctx: Context): RecyclerView.Adapter<RecyclerTrackAdapter.ViewHolder>() {

    /**
     * Read on every bind, so changes appear only after the caller notifies the adapter.
     */
    var items = arrayListOf<Track>()
    private var trackListener : TrackListener
    /**
     * Picks between the contrast and normal drawables and colours. Like items, it affects only
     * rows bound after it changes.
     */
    var contrast: Boolean
    /**
     * Size setting: 0 gives 11sp titles, 2 gives 20sp, and any other value gives 14sp.
     */
    private var text: Int

    init {
        this.trackListener = trackListener
        this.contrast = isContrast
        this.text = textSize
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context.applicationContext).inflate(R.layout.item_track, parent, false), viewType)

    /**
     * The item's lp and position must be non-null, since both are read with !! and a null throws
     * during bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.trackId.text = item.index.toString().replace(".0", "")
        // An index of 99999 is shown as the number 0.
        if (item.index == 99999) {
            holder.trackId.text = "0"
        }
        // Supplementary tracks get a second line with the supplementary label under the name. An
        // empty name gives an empty title in both branches.
        if (isSupplementary(item.lp!!)) {
            holder.trackDescription.text = (if (item.name.toString().isNotEmpty()) {
                item.name.toString() + " \n" + ctx.getString(R.string.supplementary_track)
            } else {
                ""
            })
        } else{
            holder.trackDescription.text = (if (item.name.toString().isNotEmpty()) {
                item.name.toString()
            } else {
                ""
            })
        }

        when (text) {
            0 -> holder.trackDescription.textSize = 11F
            2 -> holder.trackDescription.textSize = 20F
            else -> holder.trackDescription.textSize = 14F
        }

        // With quests on, an isLock of 1 gives the locked background and makes the container not
        // clickable. A null isLock counts as 0, so the row stays unlocked. With quests off,
        // clickability is left as it was.
        if (Constants.HAVE_QUEST) {
            if (item.isLock?:0 != 1) {
                holder.container.background = holder.context.resources.getDrawable(if (contrast) R.drawable.tracklist_bg_normal_contrast else R.drawable.tracklist_bg_normal)
                holder.container.isClickable = true
            } else {
                holder.container.background = holder.context.resources.getDrawable(if (contrast) R.drawable.tracklist_bg_lock_contrast else R.drawable.tracklist_bg_lock)
                holder.container.isClickable = false
            }
        }
        else {
            holder.container.background = holder.context.resources.getDrawable(if (contrast) R.drawable.tracklist_bg_normal_contrast else R.drawable.tracklist_bg_normal)
        }

        // The selected circle appears only when the track is both playing and enabled. Every other
        // case gets the disabled circle.
        holder.trackId.setBackground(holder.context.resources.getDrawable(
            if (item.isPlaying) {
                if (item.isEnabled) {
                    if (contrast) {
                        R.drawable.circle_bg_selected_contrast
                    }else{
                        R.drawable.circle_bg_selected
                    }
                }else{
                    if(contrast){
                        R.drawable.circle_bg_disabled_contrast
                    }else{
                        R.drawable.circle_bg_disabled
                    }
                }
            }else{
                if(contrast){
                    R.drawable.circle_bg_disabled_contrast
                }else{
                    R.drawable.circle_bg_disabled
                }
            }
        ))
        // Enabled rows use black or white when playing, and gold or black when not, chosen by
        // contrast. Disabled rows use black in contrast mode and light grey otherwise, whether
        // playing or not.
        holder.trackId.setTextColor(if (item.isEnabled) {
            if (item.isPlaying) {
                if (contrast) {
                    Color.BLACK
                } else {
                    Color.WHITE
                }
            } else {
                if (contrast) {
                    Color.parseColor("#D3A312")
                } else {
                    Color.BLACK
                }
            }
        } else {
            if (item.isPlaying) {
                if (item.isEnabled) {
                    if (contrast) {
                        Color.BLACK
                    } else {
                        Color.WHITE
                    }
                } else {
                    if (contrast) {
                        Color.BLACK
                    } else {
                        Color.parseColor("#FFBEBEBE")
                    }
                }
            } else {
                if (contrast) {
                    Color.BLACK
                } else {
                    Color.parseColor("#FFBEBEBE")
                }
            }
        }
        )
        holder.trackDescription.setTextColor(Color.parseColor("#2B2B2B"))

        // Enabled and disabled rows end with the same title colour: gold in contrast mode and dark
        // grey otherwise. Supplementary tracks use translucent gold or translucent white instead.
        holder.trackDescription.setTextColor(if (item.isEnabled) {
            if(contrast) {
                if(isSupplementary(item.lp!!)) Color.parseColor("#94D3A312") else Color.parseColor("#D3A312")
            }else {
                if(isSupplementary(item.lp!!)) Color.parseColor("#72FFFFFF") else Color.parseColor("#2B2B2B")
            }
        } else {
            if (!item.isEnabled) {
                if(contrast) {
                    if(isSupplementary(item.lp!!)) Color.parseColor("#94D3A312") else Color.parseColor("#D3A312")
                }else {
                    if(isSupplementary(item.lp!!)) Color.parseColor("#72FFFFFF") else Color.parseColor("#2B2B2B")
                }
            } else {
                Color.parseColor("#2B2B2B")
            }
        })

        // Resource 0 leaves the indicator empty, so only a playing, enabled track shows it.
        holder.imageView.setImageResource(if (item.isPlaying &&
            item.isEnabled) {
            if (contrast) R.drawable.mc_play_indicator_contrast else R.drawable.mc_play_indicator
        } else {
            0
        })

        // The click listener reports this value, not the adapter position.
        holder.id = item.position!!
    }

    // True when the first digit after the decimal point is not zero
    private fun isSupplementary(lp: Double): Boolean{
        // Drops characters until the string starts at the decimal point, then drops the point. For
        // example, 3.1 becomes ".1" then "1", giving true, while 3.0 and 3.05 end as "0" and "05",
        // giving false.
        var decimals = lp.toString()
        for (i in 1..decimals.length){
            if(!decimals.startsWith(".")){
                decimals = decimals.drop(1)
            }
        }
        decimals = decimals.drop(1)
        return !decimals.startsWith("0")
    }
    override fun getItemCount(): Int = items.size
    /**
     * Returning the position gives every row its own view type, so RecyclerView reuses a holder
     * only for the position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View, position: Int): RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the item's position field once bound, and -1 before any bind.
         */
        var id: Int = -1
        var container: View = itemView.findViewById(R.id.track_container)
        var trackId: TextView = itemView.findViewById(R.id.item_track_id)
        var trackDescription: TextView = itemView.findViewById(R.id.item_track_title)
        var imageView: ImageView = itemView.findViewById(R.id.item_track_image_play)
        var divider: View = itemView.findViewById(R.id.item_track_divider)

        init {
            // The listener is on the whole row view and reads id at tap time, so it reports the
            // item bound most recently.
            itemView.setOnClickListener {
                trackListener.onTrackSelected(id)
            }
        }

        /**
         * The application context, used for drawables during bind and for getString.
         */
        val context: Context
            get() = itemView.context.applicationContext

        fun getString(string: Int, vararg args: Any?): String {
            return context.getString(string, *args)
        }

    }

    interface TrackListener{
        fun onTrackSelected(position: Int)
    }

}
