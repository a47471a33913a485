/*
 * Searches a view tree for a label, so tests can reach views by the text they show.
 */
package workout.fitness.health

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The first view below this one that shows the text.
 */
fun find(view: View, text: String): View? {
    if (view is TextView && view.text.toString() == text) return view
    // The search is depth-first in child order, so when text repeats, the earliest view in that
    // order wins; the match must be exact.
    if (view is ViewGroup) (0 until view.childCount).forEach { i -> find(view.getChildAt(i), text)?.let { return it } }
    return null
}
