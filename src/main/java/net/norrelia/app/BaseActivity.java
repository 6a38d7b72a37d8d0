/*
 * Common base for the app's activities: it lazily creates one PrefsUtils per activity instance,
 * hands out a new RestApiServices on each call, and runs the post-login sequence in login.
 */
package net.norrelia.app;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import net.norrelia.app.pojo.Handset;
import net.norrelia.app.rest.RestApiServices;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.PrefsUtils;

public class BaseActivity extends AppCompatActivity {

    private PrefsUtils prefs;

    public PrefsUtils getPrefs(){
        if (prefs == null) prefs = new PrefsUtils(this);
        return prefs;
    }

    public static RestApiServices getRestApiServices(){
        return getRestApiServices(null);
    }
    public static RestApiServices getRestApiServices(Context context){
        return new RestApiServices(context);
    }

    /**
     * Clears the logged-out flag before opening MainActivity on the balance fragment. It then
     * stores the FCM token whenever the asynchronous lookup succeeds, and finally finishes this
     * activity so Back does not return to it.
     */
    public void login(){
        getPrefs().setLoggedOut(false);
        Intent intent = new Intent(BaseActivity.this, MainActivity.class);
        intent.putExtra(MainActivity.FRAGMENT_ITEM_ID, MainActivity.FRAGMENT_BALANCE);
        startActivity(intent);

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> {
                    String fcmToken = instanceIdResult.getToken();
                    getPrefs().setFCMToken(fcmToken);
                });

        // Any exception while building or sending the heartbeat is printed and swallowed so that
        // finish below still runs.
        try{
            HeartbeatRequest heartbeatRequest = new HeartbeatRequest(new Handset().getInstance(this));
            AppUtils.updateDevicePhoneNumbers(heartbeatRequest, this);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
