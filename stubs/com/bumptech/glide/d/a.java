// Stand-in for the image loader's module interface (obfuscated as com.bumptech.glide.d.a): a module applies its options to the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * A module that the image loader finds through the manifest's meta-data and applies to its builder.
 */
public interface a {
    void a(GlideBuilder builder);
}
