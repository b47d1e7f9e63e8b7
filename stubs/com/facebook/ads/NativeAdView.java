// Stand-in for Facebook Audience Network's NativeAdView: only its template types are used.
package com.facebook.ads;

public class NativeAdView {
    public enum Type {
        HEIGHT_300(300);

        final int height;

        Type(int height) {
            this.height = height;
        }
    }
}
