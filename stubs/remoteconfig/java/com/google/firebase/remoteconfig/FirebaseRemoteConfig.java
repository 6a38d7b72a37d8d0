/*
 * Stand-in for Firebase Remote Config, which no package registry serves: only the members this app
 * calls. Defaults come from the app's XML resource; a fetch reaches no server, so nothing new is
 * ever activated and reads give the defaults.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /**
     * Reads a defaults map: entry elements, each with a key and a value.
     */
    public void setDefaults(int resourceId) {
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        // Each entry is added to the defaults already read, so a second call
                        // merges with the first; Firebase's setDefaults instead replaces the
                        // earlier defaults.
                        defaults.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            // An unreadable or malformed resource throws here, unlike Firebase, which logs the
            // parse error and carries on without those defaults.
            throw new IllegalArgumentException("Remote Config defaults not readable", e);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new IOException("no Remote Config server is reachable"));
    }

    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }
}
