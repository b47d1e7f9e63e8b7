/*
 * Lists the image paths found in the app's save folder in a grid of thumbnails, and opens the save
 * screen for the tapped image. The path list is read once in onCreate, and both the adapter and
 * the click handler index into it by position.
 */
package com.jallera.snappicsquarephoto.sbgallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jallera.snappicsquarephoto.gallery.GalleryFragment;
import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;
import com.kj.photo.editing.lab.R;

import java.util.List;

/** The images saved in the app's folder, newest first; a tap opens the save screen. */
public class Gallery_Main extends AppCompatActivity {
    /**
     * Read once in onCreate. Images saved while this screen stays open only appear after the
     * activity is created again.
     */
    List<String> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_main);

        images = GalleryFragment.listImages(ImageUtils.getSaveFolder(this));

        // Thumbnails are decoded with this pixel size as their bound.
        final int thumbSize = getResources().getDimensionPixelSize(R.dimen.gallery_main_thumb_size);
        GridView grid = findViewById(R.id.gallery_main_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the item id, since the list does not change while the
                // grid shows it.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView thumb = (ImageView) convertView;
                // A recycled cell is reused; a new one is inflated only when the grid has none to
                // give.
                if (thumb == null) {
                    thumb = (ImageView) getLayoutInflater().inflate(R.layout.gallery_main_item, parent, false);
                }
                // Each bind decodes the file again on the UI thread, with no cache. An undecodable
                // file leaves the cell blank.
                thumb.setImageBitmap(ImageUtils.loadScaledBitmap(images.get(position), thumbSize));
                return thumb;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Gallery_Main.this, SaveImageActivity.class);
                // SaveImageActivity receives the chosen file's path under the "imagePath" extra.
                intent.putExtra("imagePath", images.get(position));
                startActivity(intent);
            }
        });
    }
}
