package com.lanmerix.pop.rock;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * The application class that the manifest names; it gives ConnectivityChecker its context and
 * AudioCacheMap its folder, AudioCache in the app's own music folder, which needs no permission.
 */
public class PlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // First, so connectivity and the cache folder are ready before anything else asks for
        // them.
        ConnectivityChecker.setContext(this);
        AudioCacheMap.setCacheDir(new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "AudioCache"));
    }
}
