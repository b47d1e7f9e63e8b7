/*
 * Binds the frame items to icon views in a RecyclerView and tracks one selected position. A tap on
 * a row goes through selectItem, which refreshes the old and new rows and then reports the index
 * and a force flag to the listener. Downloaded frames get their icon decoded from the frame
 * folder; built-in ones use a drawable resource.
 */
package com.jallera.snappicsquarephoto.pipcameralib;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallera.snappicsquarephoto.pipserver.PipServerView;
import com.kj.photo.editing.lab.R;

import java.io.File;
import java.util.ArrayList;

/** The frame list: one icon per PipItem, the selected one highlighted. */
public class PipAdapter extends RecyclerView.Adapter<PipAdapter.ViewHolder> {

    public interface PipAdapterListener {
        void onPipSelected(int index, boolean force);
    }

    private final ArrayList<PipItem> items;
    private PipAdapterListener listener;
    /**
     * -1 means nothing is selected yet, so no old row needs refreshing.
     */
    private int selectedIndex = -1;

    public PipAdapter(ArrayList<PipItem> items) {
        this.items = items;
    }

    public void setPipAdapterListener(PipAdapterListener listener) {
        this.listener = listener;
    }

    /** Highlights the item and tells the listener. */
    public void selectItem(int index, boolean force) {
        // Both the old and new rows are rebound so that only the new one shows as selected.
        // Selecting the current index again refreshes it and still notifies the listener.
        int old = selectedIndex;
        selectedIndex = index;
        if (old >= 0) {
            notifyItemChanged(old);
        }
        notifyItemChanged(index);
        if (listener != null) {
            // force is passed through untouched; taps always send false.
            listener.onPipSelected(index, force);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pip_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PipItem item = items.get(position);
        ImageView icon = (ImageView) holder.itemView;
        if (item.isLocal) {
            File folder = PipServerView.getPipDirectory(icon.getContext(), item.folderPath);
            // The icon is decoded from the file on every bind. If icon.png is missing, decodeFile
            // gives null and the view shows no image.
            icon.setImageBitmap(BitmapFactory.decodeFile(new File(folder, PipItem.ICON_FILE).getPath()));
        } else {
            icon.setImageResource(item.imageResId);
        }
        // The selected state is what the item's drawables can use to show the highlight.
        icon.setSelected(position == selectedIndex);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the adapter is being updated; such taps are dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                selectItem(getAdapterPosition(), false);
            }
        }
    }
}
