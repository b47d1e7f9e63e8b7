/*
 * Displays a saved image and offers to share it. onCreate turns the "imagePath" file extra, or
 * else the "imagePath1" uri string, into imageUri and shows it, closing with a toast when nothing
 * could be displayed. The share button sends imageUri through a chooser, with optional text.
 */
package com.jallera.snappicsquarephoto.imagesavelib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jallera.snappicsquarephoto.collagelib.Utility;
import com.kj.photo.editing.lab.R;

import java.io.File;

/** Shows a saved image (extra "imagePath", a file, or "imagePath1", a uri) and shares it. */
public class SaveImageActivity extends AppCompatActivity {
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_image_activity);
        String path = getIntent().getStringExtra("imagePath");
        String uriString = getIntent().getStringExtra("imagePath1");
        // A file path takes precedence over the uri string when both are present.
        if (path != null) {
            imageUri = Uri.fromFile(new File(path));
        } else if (uriString != null) {
            imageUri = Uri.parse(uriString);
        }

        ImageView imageView = findViewById(R.id.save_image_view);
        if (imageUri != null && "file".equals(imageUri.getScheme())) {
            // File images are decoded to the smallest of 1500, the screen's longest side and a
            // size the heap allows, for example 1280 on a 720x1280 screen when the heap is large
            // enough.
            imageView.setImageBitmap(ImageUtils.loadScaledBitmap(imageUri.getPath(),
                    Utility.maxSizeForDimension(this, 1, 1500)));
        } else if (imageUri != null) {
            imageView.setImageURI(imageUri);
        }
        // This check covers a missing uri, an unreadable file, and a uri that produced no usable
        // drawable.
        if (imageView.getDrawable() == null || imageView.getDrawable().getIntrinsicWidth() <= 0) {
            Toast.makeText(this, R.string.save_image_lib_loading_error_message, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        findViewById(R.id.save_image_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Text is added only when the launching intent supplied "twitter_message".
                String message = getIntent().getStringExtra("twitter_message");
                if (message != null) {
                    share.putExtra(Intent.EXTRA_TEXT, message);
                }
                startActivity(Intent.createChooser(share, getString(R.string.photo_activity_share_title)));
            }
        });
    }
}
