/*
 * Shows one switch bound to the "addWatermark" flag in the default shared preferences: it opens
 * with the stored value and every flip writes the new one straight back.
 */
package com.jallera.cartoonartlib.neurallib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;

import com.kj.photo.editing.lab.R;

// The art filter's settings: the "addWatermark" switch that NeuralActivity reads when it opens
public class PreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neural_preference_activity);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        CompoundButton watermarkSwitch = findViewById(R.id.switch_add_watermark);
        // A flag never written reads as true, so the watermark is on until the user turns it off.
        watermarkSwitch.setChecked(preferences.getBoolean("addWatermark", true));
        watermarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // apply() updates the in-memory value at once and writes to disk in the
                // background.
                preferences.edit().putBoolean("addWatermark", checked).apply();
            }
        });
    }
}
