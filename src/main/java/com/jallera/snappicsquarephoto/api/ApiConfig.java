package com.jallera.snappicsquarephoto.api;

public class ApiConfig {
    // Root of every content URL (sticker json, app list, PIP frames); ends with "/"
    public static final String BASE_URL = System.getProperty("content.base.url", "http://203.0.113.7/content/");
}
