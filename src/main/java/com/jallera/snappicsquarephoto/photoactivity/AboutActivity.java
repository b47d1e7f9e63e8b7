/*
 * Fills the about screen with the application label and the installed version name of this
 * package.
 */
package com.jallera.snappicsquarephoto.photoactivity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.kj.photo.editing.lab.R;

/** The app's name and version. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        PackageManager pm = getPackageManager();
        ((TextView) findViewById(R.id.about_app_name)).setText(getApplicationInfo().loadLabel(pm));
        // The version lookup declares NameNotFoundException; if it is thrown, the version view
        // keeps whatever text the layout gives it.
        try {
            String version = pm.getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.imagesave_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
