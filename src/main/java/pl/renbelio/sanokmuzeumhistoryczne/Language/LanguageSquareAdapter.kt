/*
 * Shows language choices, one row per Path with its name and flag icon, and reports the tapped
 * row's index to a Listener. getItemViewType passes each row's position into onCreateViewHolder,
 * where the ViewHolder ties its click handler to that index once. onBindViewHolder then fills in
 * the text and image and applies the contrast and text-size settings given to the constructor.
 */
package pl.renbelio.sanokmuzeumhistoryczne.Language

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.jetbrains.anko.image

import pl.renbelio.sanokmuzeumhistoryczne.R
import pl.renbelio.sanokmuzeumhistoryczne.models.Path
import pl.renbelio.sanokmuzeumhistoryczne.utils.GetDrawable

/**
 * text selects the label size: 0 is small, 2 is large and any other value is medium.
 */
class LanguageSquareAdapter(private var listener: Listener, private val items: List<Path>, private val ctx: Context, private val contrast: Boolean, private val text: Int) : RecyclerView.Adapter<LanguageSquareAdapter.ViewHolder>() {

    interface Listener {
        fun onLangSelected(index: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context.applicationContext).inflate(R.layout.item_path, parent, false), viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val path = items[position]
        // Every '0' character is removed, so "Polski0" shows as "Polski"; a null name shows a
        // placeholder instead.
        holder.textView.text = path.name?.replace("0", "") ?: "Enter a name in the CMS"
        // flag must be non-null here, or !! throws a NullPointerException while binding.
        holder.imageView.image = ctx.resources.getDrawable(GetDrawable.getIconFlag(path.flag!!))

        if (contrast){
            holder.textView.setTextColor(ctx.resources.getColor(R.color.contrastColorPrimary))
            holder.wrap.setBackgroundColor(ctx.resources.getColor(R.color.contrastBackgroundColorPrimaryDark))
        }
        // Sizes are in sp, the unit TextView.textSize uses.
        when (text) {
            0 -> {
                holder.textView.textSize = 9F
            }
            2 -> {
                holder.textView.textSize = 16F
            }
            else -> {
                holder.textView.textSize = 12F
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each row gets its own view type, so a holder is never reused for another position and the
     * index captured in its click listener stays correct.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView) {

        val wrap: RelativeLayout = itemView.findViewById(R.id.item_path_wrap)
        val imageView: ImageView = itemView.findViewById(R.id.item_path_image_view)
        val textView: TextView = itemView.findViewById(R.id.item_path_text_view)

        init {
            wrap.setOnClickListener { listener.onLangSelected(position) }
        }
    }
}
