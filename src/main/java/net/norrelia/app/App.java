/*
 * Keeps a static handle to the application object and starts Firebase and WorkManager by hand when
 * the process starts.
 */
package net.norrelia.app;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;

/**
 * Starts what the libraries' content providers would start, since this app declares none:
 * Firebase (options from the string resources) and WorkManager.
 */
public class App extends Application {

    /**
     * Stays null until onCreate runs, so callers that fall back on getInstance, such as
     * RestApiServices given a null context, need the application to be created first.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
        // WorkManager.initialize throws if WorkManager is already set up, so the check makes this
        // step harmless when it has been done before.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
    }
}
