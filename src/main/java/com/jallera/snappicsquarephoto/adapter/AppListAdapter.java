/*
 * Feeds a list of app entries to rows that show each name; tapping a row passes that entry's
 * package name and the adapter's context, cast to an Activity, to the helper that opens the store
 * page, so the context given must be an Activity.
 */
package com.jallera.snappicsquarephoto.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.jallera.snappicsquarephoto.models.MyAd;
import com.kj.photo.editing.lab.R;

import java.util.ArrayList;

// One row per app, showing its name; a tap opens the app's store page
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<MyAd> apps;

    public AppListAdapter(Context context, ArrayList<MyAd> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The listener is set on every bind because rows are reused and must act on the entry now
        // shown, captured here as app.
        final MyAd app = apps.get(position);
        holder.name.setText(app.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.openAppPage(app.getPackageName(), (Activity) context);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the list's current size, so changes to the list show after a notify call.
        return apps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.app_list_item_name);
        }
    }
}
