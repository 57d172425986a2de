/*
 * Parses the image-loading modules declared in the app manifest, expects exactly one, applies its
 * options to a fresh GlideBuilder, and then reads the builder's private decodeFormat field by
 * reflection to check that it is PREFER_ARGB_8888.
 */
package com.lanmerix.pop.rock;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** The image loader finds the module the manifest names and applies it to its builder. */
    @Test
    public void manifestModuleSetsArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ManifestParser reads the module entries from the application's manifest metadata.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // setAccessible is needed because decodeFormat is a private field of the builder.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
