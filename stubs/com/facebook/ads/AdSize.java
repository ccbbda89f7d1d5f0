// Stand-in for the Audience Network ad SDK, which no registry here serves: the banner sizes.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50, RECTANGLE_HEIGHT_250
}
