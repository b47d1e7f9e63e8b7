// Stand-in for Facebook Audience Network's Ad: the type of an ad handed to listeners.
package com.facebook.ads;

public interface Ad {
}
