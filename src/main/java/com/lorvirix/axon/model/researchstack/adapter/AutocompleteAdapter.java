/*
 * Shows completion entries as padded text rows in a RecyclerView and reports taps by adapter
 * position; entries are copied on construction and on updateList, which then redraws every row.
 */
package com.lorvirix.axon.model.researchstack.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The completion list of an autocomplete step: one text row per entry. A tapped row is handed to
 * the listener with its position. The adapter keeps its own copy of the entries.
 */
public class AutocompleteAdapter extends RecyclerView.Adapter<AutocompleteAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public Context context;
    public List<String> items;
    public int textColor;
    public OnItemClickListener listener;

    public AutocompleteAdapter(Context context, List<String> items, int textColor, OnItemClickListener listener) {
        this.context = context;
        // Copying keeps later changes to the caller's list from reaching the adapter until
        // updateList is called.
        this.items = new ArrayList<>(items);
        this.textColor = textColor;
        this.listener = listener;
    }

    public void updateList(List<String> items) {
        this.items = new ArrayList<>(items);
        // notifyDataSetChanged rebinds every row, since no finer change is known.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // Converts 12dp to pixels for the screen; for example, a density of 2.0 gives 24 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(textColor);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position));
        // The position is read at tap time, so it stays right after items shift; it is
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
