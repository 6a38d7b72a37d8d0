/*
 * Loads a list of FAQs from JSON and deserialises it with Gson into a List of Faq. The JSON comes
 * either from an app asset file or from a Remote Config string under the given key.
 */
package net.norrelia.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import net.norrelia.app.pojo.Faq;

public class FaqUtils {
    private static String TAG = "FaqUtils";

    // read from local-json file
    @SuppressLint("DefaultLocale")
    public static List<Faq> getFaqs(Context context, String jsonFileName) {
        String json;
        try {
            // Reads the whole asset into a buffer sized by available() and decodes it as UTF-8.
            // Any IOException is printed and the method returns null.
            InputStream is = context.getAssets().open(jsonFileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

            Type type = new TypeToken<Collection<Faq>>() {
            }.getType();
            return new Gson().fromJson(json, type);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // read from remote-config
    public static List<Faq> getFaqsFromRemoteConfig(String jsonFileName) {
        // The parameter is used as a Remote Config key, not as an asset path.
        String faqsJson = FirebaseRemoteConfig.getInstance().getString(jsonFileName);
        Type type = new TypeToken<Collection<Faq>>() {}.getType();

        return new Gson().fromJson(faqsJson, type);
    }

}
