/*
 * Builds the favorites settings screen on the injected FavoriteManager: a switch for the enabled
 * flag, a spinner for the section's place, and one row per favorite. Each edit writes through the
 * manager and then calls changed(). List edits go through store, which saves, notifies and redraws
 * every row from the saved list. Because of that redraw, each row's index always matches the list
 * that was last stored.
 */
package com.calravel.pma.feature.favorites.view

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.calravel.R
import com.calravel.pma.feature.favorites.entity.FavoriteItem
import com.calravel.pma.feature.favorites.entity.FavoriteManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Favorites settings: the favorites, each removed or moved up; whether the live page shows them and
 * where among its sections. Every change tells the live page to rebuild.
 */
@AndroidEntryPoint(Fragment::class)
class FavoriteSettingFragment : Hilt_FavoriteSettingFragment(R.layout.fragment_favorite_settings) {

    /**
     * Hilt injects this field as part of attaching the fragment, before onViewCreated reads it.
     */
    @Inject
    lateinit var favorites: FavoriteManager

    private lateinit var list: LinearLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.page_favorites)
        list = view.findViewById(R.id.favorites_list)
        view.findViewById<CompoundButton>(R.id.favorites_enabled).apply {
            isChecked = favorites.isEnabled
            setOnCheckedChangeListener { _, on -> favorites.isEnabled = on; changed() }
        }
        view.findViewById<Spinner>(R.id.favorites_position).apply {
            // the first entry keeps the station's order; the others are the section's place, from the top
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item,
                listOf(getString(R.string.favorites_position_station)) + (1..POSITIONS).map { it.toString() })
            // The entry index is the stored position plus one: -1 selects entry 0 (the station's
            // order), and a stored 2 selects entry 3, labelled "3".
            setSelection(favorites.layoutPosition + 1, false)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    // The spinner also reports its first selection after setup; this check keeps
                    // that report from counting as a change.
                    if (position - 1 == favorites.layoutPosition) return
                    favorites.layoutPosition = position - 1
                    changed()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        showList()
    }

    private fun showList() {
        list.removeAllViews()
        val items = favorites.favorites
        // Each row's listeners capture this items list and the index i; after every click the list
        // is stored and the rows are rebuilt, so no listener acts on a stale list.
        items.forEachIndexed { i, item ->
            val row = layoutInflater.inflate(R.layout.item_favorite_setting, list, false)
            row.findViewById<TextView>(R.id.favorite_title).text = item.title ?: item.program.title
            row.findViewById<View>(R.id.favorite_up).apply {
                isEnabled = i > 0
                // Move up: the item at i is taken out and put back at i - 1, e.g. [A, B, C] with i
                // = 2 gives [A, C, B]; the first row's button is disabled, since i - 1 would be
                // -1.
                setOnClickListener { store(items.toMutableList().apply { add(i - 1, removeAt(i)) }) }
            }
            // Remove keeps every item whose index is not i.
            row.findViewById<View>(R.id.favorite_remove).setOnClickListener { store(items.filterIndexed { j, _ -> j != i }) }
            list.addView(row)
        }
    }

    /**
     * The order matters: save first, then notify, then redraw from what was saved.
     */
    private fun store(items: List<FavoriteItem>) {
        favorites.store(items)
        changed()
        showList()
    }

    private fun changed() = FavoriteManager.hacks.markDataModifiedSoViewCanUpdate()

    private companion object {
        const val POSITIONS = 10
    }
}
