// Stand-in for the image loader's builder (com.bumptech.glide.GlideBuilder): only the decode format that GlideConfiguration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * The image loader's settings, as far as its modules set them.
 */
public class GlideBuilder {
    /** The bitmap decode format. */
    public DecodeFormat g;
}
