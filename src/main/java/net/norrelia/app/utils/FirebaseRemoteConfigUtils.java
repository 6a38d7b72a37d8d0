/*
 * Sets up the shared Firebase Remote Config client with local defaults and starts an asynchronous
 * fetch, whose values are activated only if it succeeds. The constructor and getInstance both run
 * the same init, so each call re-applies the settings and defaults and starts another fetch. The
 * static field holds the client that all of them share. The context passed in must be an Activity,
 * because the fetch listener is bound to it.
 */
package net.norrelia.app.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import net.norrelia.app.R;

public class FirebaseRemoteConfigUtils {

    /**
     * Reassigned on every init. A caller that reads values right after getInstance sees the
     * defaults or the last activated values, because the fetch finishes later.
     */
    public static FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static String TAG = FirebaseRemoteConfigUtils.class.getSimpleName();

    public FirebaseRemoteConfigUtils(Context context) {
        initFirebaseRemoteConfig(context);
    }

    public static FirebaseRemoteConfig getInstance(Context context) {
        initFirebaseRemoteConfig(context);
        return mFirebaseRemoteConfig;
    }

    private static void fetchRemoteConfigParams(Context context) {
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener((Activity) context, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activateFetched();
                            Log.d(TAG, "Fetch FB remote config isSuccessful");

                        } else {
                            // Nothing is activated on failure, so the values already in effect
                            // stay in effect.
                            Log.d(TAG, "Fetch FB remote config Failed");
                        }
                    }
                });
    }

    private static void initFirebaseRemoteConfig(Context context) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // Defaults from this XML resource answer any key the service has not supplied, and every
        // key before a fetch has been activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        fetchRemoteConfigParams(context);
    }
}
