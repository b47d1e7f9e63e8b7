package com.jallera.snappicsquarephoto.models;

// One app of the more-apps list (read by Gson)
public class MyAd {
    private String name;
    private String packageName;

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
