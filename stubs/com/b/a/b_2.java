// Stand-in for a rate-this-app prompt library, under the shrunk names its caller uses: a(Context)
// counts launches (first-launch time kept), a(b_3) sets the thresholds, a(a_2) the callback, and
// b(Activity) asks once both thresholds are met. "Rate" ends the asking for good, "Not now" starts
// the count again, cancelling asks again on the next launch.
package com.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

public class b_2 {
    static final String KEY_LAUNCHES = "rate_prompt_launches";
    static final String KEY_FIRST_LAUNCH = "rate_prompt_first_launch";
    static final String KEY_DONE = "rate_prompt_done";

    private static b_3 thresholds = new b_3(10, 10);
    private static a_2 callback;

    // Thresholds: days since the first launch and number of launches
    public static class b_3 {
        final int days;
        final int launches;

        public b_3(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }
    }

    // a() rate, b() not now, c() cancel
    public interface a_2 {
        void a();

        void b();

        void c();
    }

    public static void a(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_FIRST_LAUNCH)) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
        editor.commit();
    }

    public static void a(b_3 config) {
        thresholds = config;
    }

    public static void a(a_2 listener) {
        callback = listener;
    }

    public static void b(Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        boolean due = !prefs.getBoolean(KEY_DONE, false)
                && prefs.getInt(KEY_LAUNCHES, 0) >= thresholds.launches
                && System.currentTimeMillis() - firstLaunch >= thresholds.days * 24L * 60 * 60 * 1000;
        if (!due) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate it now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONE, true).commit();
                        if (callback != null) {
                            callback.a();
                        }
                    }
                })
                .setNeutralButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(KEY_LAUNCHES, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
                        if (callback != null) {
                            callback.b();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.c();
                        }
                    }
                })
                .show();
    }
}
