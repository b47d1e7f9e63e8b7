package com.jallera.snappicsquarephoto.models;

import java.util.ArrayList;

// The app list the content server answers: {"ads": [{"name": ..., "packageName": ...}, ...]}
public class AdListResponse {
    private ArrayList<MyAd> ads;

    public ArrayList<MyAd> getAds() {
        return ads;
    }
}
