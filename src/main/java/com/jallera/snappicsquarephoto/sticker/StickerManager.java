/*
 * Opens and closes a sticker-picking panel fragment and places picked stickers as StickerViews in
 * an overlay container. A pick loads the sticker file, centres it in the container, and records
 * its data and bitmap in a retained state fragment. After a rotation, restoreStickers rebuilds the
 * views from that state in the order they were added. The host activity and the container are
 * handed in by the caller and stored on each show or restore, because neither fragment keeps them
 * across recreation.
 */
package com.jallera.snappicsquarephoto.sticker;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.kj.photo.editing.lab.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The sticker panel (a fragment: a grid of the downloaded stickers) and the stickers it adds to the
 * overlay container. The stickers are kept in a retained fragment, so they outlive a rotation.
 */
public class StickerManager {
    /** Where PhotoActivity downloads the stickers. */
    static final String SUB_DIR = "/stickers/";
    /**
     * Fragment tags used to find the panel and the retained state again, including after the
     * activity is recreated.
     */
    static final String PANEL_TAG = "sticker_panel", STATE_TAG = "sticker_state";
    /**
     * Largest edge in pixels for a placed sticker and for a grid thumbnail.
     */
    static final int STICKER_SIZE = 512, THUMB_SIZE = 128;

    /**
     * Set by showStickerPanel and restoreStickers; hideStickerPanel reports false while it is
     * still null.
     */
    FragmentActivity host;

    public void showStickerPanel(FragmentActivity host, FrameLayout container, int panelId) {
        this.host = host;
        // A panel that already exists, for example one the FragmentManager re-added after a
        // rotation, is reused instead of a second one being added.
        StickerPanel panel = (StickerPanel) host.getSupportFragmentManager().findFragmentByTag(PANEL_TAG);
        if (panel == null) {
            panel = new StickerPanel();
            // commitNow makes the tag findable straight away, so an immediate hide or repeated
            // show sees the panel.
            host.getSupportFragmentManager().beginTransaction().add(panelId, panel, PANEL_TAG).commitNow();
        }
        // The container is set on every call because a recreated panel starts without one.
        panel.container = container;
    }

    /** Closes the sticker panel; false when it was not open. */
    public boolean hideStickerPanel() {
        if (host == null) {
            return false;
        }
        Fragment panel = host.getSupportFragmentManager().findFragmentByTag(PANEL_TAG);
        if (panel == null) {
            return false;
        }
        // commitNow removes the panel synchronously, so a later lookup by tag already returns
        // null.
        host.getSupportFragmentManager().beginTransaction().remove(panel).commitNow();
        return true;
    }

    /** After a rotation: puts the kept stickers into the new container and points an open panel at it. */
    public void restoreStickers(FragmentActivity host, FrameLayout container) {
        this.host = host;
        FragmentManager manager = host.getSupportFragmentManager();
        StickerPanel panel = (StickerPanel) manager.findFragmentByTag(PANEL_TAG);
        // A panel recreated after rotation has a null container until it is pointed at the new one
        // here.
        if (panel != null) {
            panel.container = container;
        }
        StickerState state = (StickerState) manager.findFragmentByTag(STATE_TAG);
        if (state != null) {
            // datas and bitmaps are parallel lists, filled together in addSticker, so index i
            // pairs one data with its bitmap.
            for (int i = 0; i < state.datas.size(); i++) {
                // Views are re-added in their original order, so later stickers stay on top. The
                // shared StickerData objects keep each sticker's position and matrix.
                container.addView(new StickerView(host, state.bitmaps.get(i), state.datas.get(i)),
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /** Adds the sticker file to the middle of the container; an unreadable file adds nothing. */
    static void addSticker(FragmentActivity host, FrameLayout container, File file) {
        // A null bitmap means the file could not be decoded, and no view or state entry is added.
        Bitmap bitmap = ImageUtils.loadScaledBitmap(file.getPath(), STICKER_SIZE);
        if (bitmap == null) {
            return;
        }
        StickerData data = new StickerData();
        // Centres the bitmap. A 1080-wide container with a 512-wide bitmap gives xPos (1080 - 512)
        // / 2 = 284.
        data.xPos = (container.getWidth() - bitmap.getWidth()) / 2f;
        data.yPos = (container.getHeight() - bitmap.getHeight()) / 2f;
        container.addView(new StickerView(host, bitmap, data), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The state fragment is created lazily on the first sticker; commitNow lets the next call
        // find it by tag.
        FragmentManager manager = host.getSupportFragmentManager();
        StickerState state = (StickerState) manager.findFragmentByTag(STATE_TAG);
        if (state == null) {
            state = new StickerState();
            manager.beginTransaction().add(state, STATE_TAG).commitNow();
        }
        state.datas.add(data);
        state.bitmaps.add(bitmap);
    }

    /** The stickers added so far (data and bitmap), retained across a rotation. */
    public static class StickerState extends Fragment {
        final ArrayList<StickerData> datas = new ArrayList<StickerData>();
        final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

        public StickerState() {
            // A retained instance survives configuration changes, so the lists and bitmaps outlive
            // the activity being recreated.
            setRetainInstance(true);
        }
    }

    /** A grid of the sticker files in the folder, by name; a pick adds it and closes the panel. */
    public static class StickerPanel extends Fragment {
        /**
         * Must be set by the manager before a pick; a recreated panel keeps null here until
         * restoreStickers runs.
         */
        FrameLayout container;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            GridView grid = (GridView) inflater.inflate(R.layout.sticker_panel, parent, false);
            // JSON files share the folder with the images, so they are left out of the grid.
            final File[] files = StickerDownloader.getStickerDir(getContext(), SUB_DIR).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.getName().endsWith(".json");
                }
            });
            // All files come from one folder, so sorting by path orders them by name.
            Arrays.sort(files);
            // Thumbnails are decoded on first display and cached per position for this panel view.
            final Bitmap[] thumbs = new Bitmap[files.length];
            grid.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return files.length;
                }

                @Override
                public Object getItem(int position) {
                    return files[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ImageView view = convertView != null ? (ImageView) convertView
                            : (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_panel_item, parent, false);
                    if (thumbs[position] == null) {
                        thumbs[position] = ImageUtils.loadScaledBitmap(files[position].getPath(), THUMB_SIZE);
                    }
                    view.setImageBitmap(thumbs[position]);
                    return view;
                }
            });
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The sticker is added before the panel removes itself, while getActivity()
                    // still returns the host.
                    addSticker(getActivity(), container, files[position]);
                    getFragmentManager().beginTransaction().remove(StickerPanel.this).commitNow();
                }
            });
            return grid;
        }
    }
}
