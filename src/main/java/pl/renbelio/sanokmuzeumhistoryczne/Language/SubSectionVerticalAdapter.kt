/*
 * Lists subsection names from Path items as tappable rows and passes the tapped row's index to a
 * SectionListener. The position is used as the view type, so each ViewHolder is built for one
 * position and wires its click listener to that index once in init. onBindViewHolder only sets the
 * title, the optional contrast styling and the text size.
 */
package pl.renbelio.sanokmuzeumhistoryczne.Language

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Path

class SubSectionVerticalAdapter(private var sectionListener: SectionListener, private val items: List<Path>, private val context: Context, private val contrast: Boolean, private val text: Int) : RecyclerView.Adapter<SubSectionVerticalAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = items[position]
        // subsectionName is shown as is, without the placeholder or '0' stripping the language
        // adapter applies.
        holder.title.text = model.subsectionName
        if (contrast){
            holder.title.setTextColor(context.resources.getColor(R.color.contrastColorPrimary))
            // The contrast drawable replaces the whole row background, alongside the title colour
            // set above.
            holder.wrap.setBackgroundDrawable(context.resources.getDrawable(R.drawable.button_contrast_primary_dark))
        }
        // 0 gives 12sp, 2 gives 22sp and any other value 14sp.
        when (text) {
            0 -> {
                holder.title.textSize = 12F
            }
            2 -> {
                holder.title.textSize = 22F
            }
            else -> {
                holder.title.textSize = 14F
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context.applicationContext)
                .inflate(R.layout.item_sub_section, parent, false)
        return ViewHolder(v, viewType)
    }

    /**
     * This value reaches onCreateViewHolder as viewType and becomes the holder's position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    interface SectionListener {
        fun onSelected(index: Int)
    }

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView) {

        var wrap: RelativeLayout = itemView.findViewById(R.id.item_sub_section_wrap)
        var title: TextView = itemView.findViewById(R.id.item_sub_section_title)

        /**
         * Resolves a string resource with optional format arguments through the application
         * context rather than the view's own context.
         */
        fun getString(resIdText: Int, vararg formatArgs: Any): String {
            return itemView.context.applicationContext.getString(resIdText, *formatArgs)
        }

        init {
            // The whole item view takes the click, not only the wrap layout.
            itemView.setOnClickListener { sectionListener.onSelected(position) }
        }
    }

}
