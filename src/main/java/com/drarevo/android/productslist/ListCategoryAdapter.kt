/*
 * Shows category strings as buttons in a RecyclerView list, each tinted by its first letter.
 * ListAdapter diffs each submitted list using DIFF_CALLBACK. onCreateViewHolder inflates a row
 * holding the button, and onBindViewHolder sets the button's label, click handler and color
 * through getColorForLetter. A click passes the category string to the onItemClick callback given
 * at construction.
 */
package com.drarevo.android.productslist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.drarevo.android.R

class ListCategoryAdapter(
    private val onItemClick: (String) -> Unit
) : ListAdapter<String, ListCategoryAdapter.ViewHolder>(DIFF_CALLBACK) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = view.findViewById(R.id.buttonCategory)
    }

    companion object {
        /**
         * Identity and content both use plain string equality, so a renamed category diffs as one
         * removal plus one insertion rather than as a change to an existing row.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem
            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = getItem(position)
        holder.button.text = category
        // The listener is replaced on every bind, so a recycled button always reports the category
        // it currently shows.
        holder.button.setOnClickListener { onItemClick(category) }

        // Set background color based on first character
        val firstChar = category.firstOrNull() ?: 'X' // Default to X (teal) if empty
        val backgroundColorResId = getColorForLetter(firstChar)
        holder.button.setBackgroundColor(ContextCompat.getColor(holder.button.context, backgroundColorResId))
    }

    /**
     * Maps a letter to a color resource ID. Letters cycle through seven colors in order, so A, H,
     * O and V all get red, and anything outside A-Z after uppercasing gets gray.
     */
    private fun getColorForLetter(letter: Char): Int {
        val rainbowOrder = arrayOf(
            R.color.categoryRed,     // A
            R.color.categoryOrange,  // B
            R.color.categoryTeal,    // C
            R.color.categoryGreen,   // D
            R.color.categoryBlue,    // E
            R.color.categoryIndigo,  // F
            R.color.categoryViolet,  // G
            R.color.categoryRed,     // H
            R.color.categoryOrange,  // I
            R.color.categoryTeal,    // J
            R.color.categoryGreen,   // K
            R.color.categoryBlue,    // L
            R.color.categoryIndigo,  // M
            R.color.categoryViolet,  // N
            R.color.categoryRed,     // O
            R.color.categoryOrange,  // P
            R.color.categoryTeal,    // Q
            R.color.categoryGreen,   // R
            R.color.categoryBlue,    // S
            R.color.categoryIndigo,  // T
            R.color.categoryViolet,  // U
            R.color.categoryRed,     // V
            R.color.categoryOrange,  // W
            R.color.categoryTeal,    // X
            R.color.categoryGreen,   // Y
            R.color.categoryBlue     // Z
        )

        // Case is folded first, so 'h' becomes 'H' at index 7 and gets red. An empty category
        // arrives here as 'X' at index 23 and gets teal, and a digit such as '3' falls through to
        // gray.
        return when (letter.uppercaseChar()) {
            in 'A'..'Z' -> rainbowOrder[letter.uppercaseChar() - 'A'] // A=0 → [0], Z=25 → [25]
            else -> R.color.categoryGray
        }
    }

}
