/*
 * Shows the help sections in one RecyclerView list. The constructor flattens the sections into the
 * rows list once; the adapter reads only that list afterwards. getItemViewType picks the type from
 * each row's class, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * either an item's texts and click, or a header's text.
 */
package com.calravel.pma.feature.helpandsupport.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.commons.func.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the help sections: each section's title, then its items (title and, when there is one,
 * subtitle). A tap on an item goes to the listener.
 */
public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.Holder> {

    /**
     * View types handed to onCreateViewHolder: 0 inflates the section header layout, 1 the item
     * layout.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ITEM = 1;

    /** Rows in display order: a section's title (String), then its items (HelpSection.Item). */
    private final List<Object> rows = new ArrayList<>();
    private final Consumer<HelpSection.Item> listener;

    public HelpAdapter(List<HelpSection> sections, Consumer<HelpSection.Item> listener) {
        this.listener = listener;
        for (HelpSection section : sections) {
            // Example: two sections with two items and one item give five rows: title, item, item,
            // title, item.
            rows.add(section.title);
            for (int i = 0; i < section.size(); i++) rows.add(section.getItem(i));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row that is not an item is a section title.
        return rows.get(position) instanceof HelpSection.Item ? TYPE_ITEM : TYPE_SECTION;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A header row's text goes on the root view of item_help_section, which onBindViewHolder
        // casts to TextView; title and subtitle are looked up in both layouts but read only for
        // item rows.
        final int layout = viewType == TYPE_ITEM ? R.layout.item_help : R.layout.item_help_section;
        return new Holder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final Object row = rows.get(position);
        if (row instanceof HelpSection.Item) {
            final HelpSection.Item item = (HelpSection.Item) row;
            holder.title.setText(item.title);
            holder.subtitle.setText(item.subtitle);
            // A null subtitle hides its view, so the item shows no empty line.
            holder.subtitle.setVisibility(item.subtitle == null ? View.GONE : View.VISIBLE);
            // The click listener is set again on every bind, so a recycled holder reports the item
            // it now shows.
            holder.itemView.setOnClickListener(v -> listener.accept(item));
        } else {
            ((TextView) holder.itemView).setText((String) row);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }
}
