package com.lanmerix.pop.rock;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** The image loader's part: find the module the manifest names, apply it to a builder. */
    @Test
    public void manifestModuleSetsArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        GlideBuilder builder = new GlideBuilder();
        int modules = 0;
        for (String key : metaData.keySet()) {
            if ("GlideModule".equals(metaData.get(key))) {
                ((com.bumptech.glide.d.a) Class.forName(key).getDeclaredConstructor().newInstance()).a(builder);
                modules++;
            }
        }
        assertEquals(1, modules);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
