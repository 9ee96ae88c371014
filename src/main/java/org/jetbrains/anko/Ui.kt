/*
 * Provides an ImageView drawable property and a style helper that runs one function over a view
 * and all its descendants, returning the view for chaining.
 */
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

var ImageView.image: Drawable?
    get() = drawable
    set(value) = setImageDrawable(value)

fun <T : View> T.style(style: (View) -> Unit): T {
    applyStyle(this, style)
    return this
}

private fun applyStyle(v: View, style: (View) -> Unit) {
    style(v)
    // Each parent is styled before its children, depth first, and any view that is not a ViewGroup
    // ends the recursion.
    if (v is ViewGroup) {
        for (i in 0 until v.childCount) {
            val child = v.getChildAt(i)
            if (child != null)
                applyStyle(child, style)
        }
    }
}
