/*
 * Scans the DCIM and Pictures folders for images and shows them as a three-column grid of
 * thumbnails, where the user taps to pick one photo or to select several. onCreateView rebuilds
 * the path list with listImages and binds ThumbHolders to it. Each tap goes through onPhotoTap,
 * which answers at once in pick mode or otherwise toggles the selected list, and the OK button
 * answers with that selection. answer passes the paths and getResultMode to the listener from
 * setGalleryListener. The flags, mode and selection survive recreation through the saved state;
 * the listener does not and has to be set again.
 */
package com.jallera.snappicsquarephoto.gallery;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.kj.photo.editing.lab.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The in-app gallery: the photos under DCIM and Pictures, newest first, to pick one or select several. */
public class GalleryFragment extends Fragment {
    /** Modes, the layout the picked photos get: grid is the default; pick and multi-pick flags override it. */
    public static final int DEFAULT_MODE = 0;
    public static final int MODE_SCRAPBOOK = 1;
    public static final int MODE_SHAPE = 2;
    private static final int COLUMNS = 3;

    public interface GalleryListener {
        void onGalleryOkImageArray(String[] paths, int mode);
    }

    private GalleryListener galleryListener;
    private boolean pickFlag;
    private boolean multiPickFlag;
    private boolean adShown;
    private int mode = DEFAULT_MODE;
    /**
     * Rebuilt in every onCreateView; the adapter reads its positions from this list.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Holds paths in tap order, and as an ArrayList it can go into the Bundle as it is.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    /**
     * Held so that setPickFlag can change the button's visibility once the view exists; it is null
     * before onCreateView.
     */
    private View okButton;

    public void setGalleryListener(GalleryListener listener) {
        galleryListener = listener;
    }

    public void setPickFlag(boolean flag) {
        pickFlag = flag;
        // Before the view exists okButton is null, and onCreateView applies the flag instead.
        if (okButton != null) okButton.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    public void setMultiPickFlag(boolean flag) {
        multiPickFlag = flag;
    }

    public void setAdShown(boolean shown) {
        adShown = shown;
    }

    /** An interstitial was already shown on the way in, so none is shown on the way out. */
    public boolean isAdShown() {
        return adShown;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The layout the answer asks for: one photo in a shape, overlapping photos, or the set mode. */
    private int getResultMode() {
        // pickFlag takes priority over multiPickFlag, so with both set the answer asks for
        // MODE_SHAPE.
        return pickFlag ? MODE_SHAPE : multiPickFlag ? MODE_SCRAPBOOK : mode;
    }

    /** Closes the gallery, so the screen under it is back. */
    public void handleBack() {
        // getFragmentManager is null once the fragment is detached, and then nothing is removed.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pickFlag = savedInstanceState.getBoolean("pickFlag");
            multiPickFlag = savedInstanceState.getBoolean("multiPickFlag");
            adShown = savedInstanceState.getBoolean("adShown");
            mode = savedInstanceState.getInt("mode");
            // Restored in onCreate, before onCreateView binds the thumbnails, so check marks
            // reappear after the fragment is recreated.
            selected.addAll(savedInstanceState.getStringArrayList("selected"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pickFlag", pickFlag);
        outState.putBoolean("multiPickFlag", multiPickFlag);
        outState.putBoolean("adShown", adShown);
        outState.putInt("mode", mode);
        outState.putStringArrayList("selected", selected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gallery_fragment, container, false);
        paths.clear();
        paths.addAll(listImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)));
        // Each thumbnail is decoded to a third of the screen width, for example 360 px on a 1080
        // px screen.
        final int thumbSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        RecyclerView.Adapter<ThumbHolder> adapter = new RecyclerView.Adapter<ThumbHolder>() {
            @Override
            public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ThumbHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gallery_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ThumbHolder holder, int position) {
                holder.bind(paths.get(position), thumbSize);
            }

            @Override
            public int getItemCount() {
                return paths.size();
            }
        };
        RecyclerView grid = root.findViewById(R.id.gallery_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), COLUMNS));
        grid.setAdapter(adapter);
        okButton = root.findViewById(R.id.gallery_ok);
        // In pick mode a single tap is the answer, so the OK button is hidden.
        okButton.setVisibility(pickFlag ? View.GONE : View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the tap has no effect.
                if (!selected.isEmpty()) answer(selected.toArray(new String[0]));
            }
        });
        return root;
    }

    /** A tap: in pick mode the photo is the answer; otherwise it toggles the photo's selection. */
    private void onPhotoTap(String path) {
        if (pickFlag) {
            answer(new String[]{path});
        } else if (!selected.remove(path)) {
            selected.add(path);
        }
    }

    private void answer(String[] picked) {
        if (galleryListener != null) galleryListener.onGalleryOkImageArray(picked, getResultMode());
    }

    /** The .jpg/.jpeg/.png files under the folders (recursively), newest first. */
    public static List<String> listImages(File... folders) {
        final List<File> found = new ArrayList<>();
        for (File folder : folders) collect(folder, found);
        // Sorts by last-modified time in descending order; files with equal times keep the order
        // in which they were found, because the sort is stable.
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> result = new ArrayList<>();
        for (File file : found) result.add(file.getAbsolutePath());
        return result;
    }

    private static void collect(File folder, List<File> found) {
        File[] files = folder.listFiles();
        // listFiles returns null for a missing or unreadable folder, and such a folder is skipped.
        if (files == null) return;
        for (File file : files) {
            // Lower-cased so that upper-case extensions such as .JPG also match.
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collect(file, found);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                found.add(file);
            }
        }
    }

    /**
     * An inner class, so it can read selected and call onPhotoTap on the fragment.
     */
    class ThumbHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final View check;
        /**
         * Set by bind, so a recycled holder carries the path of its new position.
         */
        String path;

        ThumbHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.gallery_item_image);
            check = itemView.findViewById(R.id.gallery_item_check);
            itemView.setOnClickListener(this);
        }

        void bind(String path, int size) {
            this.path = path;
            check.setVisibility(selected.contains(path) ? View.VISIBLE : View.INVISIBLE);
            image.setImageBitmap(ImageUtils.loadScaledBitmap(path, size));
        }

        @Override
        public void onClick(View v) {
            onPhotoTap(path);
            // Only this holder's check mark is refreshed after the tap; the adapter is not
            // notified.
            check.setVisibility(selected.contains(path) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
