/*
 * Each row is a platform single-choice item showing a station's name, checked when its id equals
 * selectedId.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import com.calravel.rbm.data.Station

/**
 * The child stations of a station picker, by name, the one with [selectedId] checked.
 */
class NestedStationPickerAdapter(
    private val context: Context,
    private val selectedId: Int,
    private val stations: MutableList<Station>
) : BaseAdapter() {

    override fun getCount(): Int = stations.size

    override fun getItem(position: Int): Station = stations[position]

    /**
     * The station's id doubles as the row id.
     */
    override fun getItemId(position: Int): Long = stations[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused, and the cast holds because the root of this platform layout is
        // a CheckedTextView.
        val view = (convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_single_choice, parent, false)) as CheckedTextView
        val station = getItem(position)
        view.text = station.name
        // The check is set on every bind, so a recycled row never keeps another station's state.
        view.isChecked = station.id == selectedId
        return view
    }
}
