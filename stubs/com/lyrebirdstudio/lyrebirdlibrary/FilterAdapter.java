// Stand-in for Lyrebird Studio's FilterAdapter (lyrebirdlibrary, not on Maven Central): a RecyclerView
// row of filter names; a tap selects one and reports its value and position.
package com.lyrebirdstudio.lyrebirdlibrary;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    public interface FilterSelectedListener {
        void onFilterSelected(int value);
    }

    public interface PositionListener {
        void onPositionChanged(int position);
    }

    private final FilterResources.FilterItem[] items;
    private final FilterSelectedListener listener;
    private final int colorRes, selectedColorRes, itemWidthDp;
    private PositionListener positionListener;
    private int selected;

    /** Items itemWidthDp wide on colorRes, the selected one on selectedColorRes; firstSelected marks item 0 at start. */
    public FilterAdapter(FilterResources.FilterItem[] items, FilterSelectedListener listener, int colorRes,
                         int selectedColorRes, int itemWidthDp, boolean firstSelected) {
        this.items = items;
        this.listener = listener;
        this.colorRes = colorRes;
        this.selectedColorRes = selectedColorRes;
        this.itemWidthDp = itemWidthDp;
        this.selected = firstSelected ? 0 : -1;
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(
                (int) (itemWidthDp * parent.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xffffffff);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        view.setText(items[position].name);
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(),
                position == selected ? selectedColorRes : colorRes));
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(TextView view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    int old = selected;
                    selected = position;
                    if (old >= 0) {
                        notifyItemChanged(old);
                    }
                    notifyItemChanged(position);
                    if (positionListener != null) {
                        positionListener.onPositionChanged(position);
                    }
                    listener.onFilterSelected(items[position].value);
                }
            });
        }
    }
}
