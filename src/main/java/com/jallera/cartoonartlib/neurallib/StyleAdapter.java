/*
 * Binds an array of styles to list rows and tracks one selected position. A tap on a row moves the
 * selection, redraws the old and new rows so only the new one gets the highlight colour, and then
 * reports the position to the listener. The array is read by position on each bind, so its order
 * is the list's order.
 */
package com.jallera.cartoonartlib.neurallib;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kj.photo.editing.lab.R;

// The style list: thumbnail and title of each style, featured ones marked, the selected one highlighted
public class StyleAdapter extends RecyclerView.Adapter<StyleAdapter.ViewHolder> {

    public interface OnStyleClickListener {
        void onStyleClick(int position);
    }

    private final NeuralActivity.StyleItem[] styles;
    private final OnStyleClickListener listener;
    /**
     * Index of the highlighted row; it starts at the value given to the constructor and changes
     * only on a tap.
     */
    private int selected;
    private final int highlightColour;

    public StyleAdapter(NeuralActivity.StyleItem[] styles, OnStyleClickListener listener, int selected, int highlightColour) {
        this.styles = styles;
        this.listener = listener;
        this.selected = selected;
        this.highlightColour = highlightColour;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final View featured;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.style_item_image);
            title = itemView.findViewById(R.id.style_item_title);
            featured = itemView.findViewById(R.id.style_item_featured);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.style_adapter_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at creation, since a
                // reused holder shows different rows; during a layout change it can be NO_POSITION
                // and the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int previous = selected;
                selected = position;
                // Both rows are rebound so the previous one loses its background and the new one
                // gains it; e.g. moving from 2 to 5 refreshes rows 2 and 5 only.
                notifyItemChanged(previous);
                notifyItemChanged(position);
                listener.onStyleClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NeuralActivity.StyleItem style = styles[position];
        holder.thumbnail.setImageResource(style.getDrawableId());
        holder.title.setText(style.getTitle());
        holder.featured.setVisibility(style.isFeatured() ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(position == selected ? highlightColour : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return styles.length;
    }
}
