// Stand-in for Facebook Audience Network's NativeAd: only its media cache flags are used.
package com.facebook.ads;

public class NativeAd {
    public enum MediaCacheFlag {
        ALL
    }
}
