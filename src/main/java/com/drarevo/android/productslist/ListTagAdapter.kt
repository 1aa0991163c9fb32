/*
 * Shows tag strings as buttons in a RecyclerView list and reports the tapped tag through the
 * onItemClick callback. ListAdapter diffs each submitted list with DIFF_CALLBACK.
 * onCreateViewHolder inflates the tag row, and onBindViewHolder sets the button's label and click
 * handler.
 */
package com.drarevo.android.productslist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.drarevo.android.R

class ListTagAdapter(
    private val onItemClick: (String) -> Unit
) : ListAdapter<String, ListTagAdapter.ViewHolder>(DIFF_CALLBACK) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = view.findViewById(R.id.buttonTag)
    }

    companion object {
        /**
         * Strings are compared by value for both identity and content, so an edited tag counts as
         * a removal plus an insertion.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem
            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_tag, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tag = getItem(position)
        holder.button.text = tag
        // The listener is set on each bind so a recycled button reports the tag it currently
        // shows.
        holder.button.setOnClickListener { onItemClick(tag) }
    }
}
