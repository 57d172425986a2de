// Stand-in for the image loader's decode format (com.bumptech.glide.load.DecodeFormat).
package com.bumptech.glide.load;

/**
 * The bitmap format the image loader decodes to.
 */
public enum DecodeFormat {
    PREFER_ARGB_8888
}
