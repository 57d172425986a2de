package com.lanmerix.pop.rock;

import android.app.Application;

/**
 * The application class that the manifest names; it gives ConnectivityChecker its context.
 */
public class PlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.setContext(this);
    }
}
