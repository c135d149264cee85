/*
 * Wraps one inflated tutorial page and passes each tap on it to the adapter's listener.
 */
package com.calravel.pma.feature.tutorial.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.calravel.databinding.ItemTutorialPageBinding

/** One page of the tutorial: its picture; a tap on it goes to the listener. */
internal class TutorialPageHolder private constructor(
    val binding: ItemTutorialPageBinding,
    listener: TutorialPageAdapter.OnItemClickListener
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * The page is inflated without being attached, because the RecyclerView adds the item view
     * itself.
     */
    constructor(parent: ViewGroup, listener: TutorialPageAdapter.OnItemClickListener) :
        this(ItemTutorialPageBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener)

    init {
        itemView.setOnClickListener {
            // The position is read when the tap happens, not when the page is bound. It is
            // RecyclerView.NO_POSITION (-1) while the holder is unbound, and the cast fails unless
            // a TutorialPageAdapter bound it.
            listener.onItemClick(bindingAdapter as TutorialPageAdapter, bindingAdapterPosition, it)
        }
    }
}
