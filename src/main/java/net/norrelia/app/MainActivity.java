/*
 * Main screen for a signed-in user: a bottom navigation bar swaps Balance, Account and Settings
 * fragments into one container. The Balance and Account tabs instead start LoginActivity when
 * there is no signed-in user id. On each resume the screen refreshes the stored SIM phone numbers,
 * re-checks email verification with the server and keeps a periodic heartbeat job enqueued through
 * WorkManager. A remote-config flag shows or hides all three navigation items together, applied at
 * creation and again on every resume.
 */
package net.norrelia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.util.Strings;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.norrelia.app.fcm.MyFirebaseMessagingService;
import net.norrelia.app.pojo.AppUserMob;
import net.norrelia.app.pojo.Handset;
import net.norrelia.app.receiver.ConnectivityReceiver;
import net.norrelia.app.receiver.SimCardChangeReceiver;
import net.norrelia.app.rest.dto.AppUserMobResponse;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.FirebaseRemoteConfigUtils;
import net.norrelia.app.utils.LogConstants;
import net.norrelia.app.worker.HeartbeatWorker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements AccountFragment.OnFragmentInteractionListener, BalanceFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener {

    public static final String FRAGMENT_ITEM_ID = "fragment_item_id";
    private static String TAG = "MainActivity";

    /**
     * These indexes are menu positions, passed to getMenu().getItem() to choose the tab that
     * onCreate selects first.
     */
    public static final int FRAGMENT_BALANCE = 0;
    public static final int FRAGMENT_ACCOUNT = 1;
    public static final int FRAGMENT_HELP = 2;

    private ConnectivityReceiver connectivityReceiver;
    private Intent heartbeatServiceIntent;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    private BottomNavigationView navigation;

    /**
     * Starts at 0, which never equals a generated menu id, so the first selection always passes
     * the early return below.
     */
    private int currentItemId = 0;
    private int currentItemIndex = FRAGMENT_BALANCE;
    /**
     * Holds the last fragment shown. When a tab only launches LoginActivity, this keeps its
     * previous value and that fragment is placed again.
     */
    private Fragment selectedFragment = null;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = item -> {
        // Reselecting the current tab returns early so its fragment is not rebuilt.
        if (currentItemId == item.getItemId()) {
            return true;
        }
        currentItemId = item.getItemId();

        switch (item.getItemId()) {
            case R.id.navigation_balance:
                currentItemIndex = FRAGMENT_BALANCE;
                if (!getPrefs().isLoggedOut() && getPrefs().getUserId() != 0) {
                    selectedFragment = BalanceFragment.newInstance();
                } else {
                    Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.navigation_account:
                currentItemIndex = FRAGMENT_ACCOUNT;
                if (!getPrefs().isLoggedOut() && getPrefs().getUserId() != 0) {
                    selectedFragment = AccountFragment.newInstance();
                } else {
                    Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.navigation_help:
                currentItemIndex = FRAGMENT_HELP;
                selectedFragment = SettingsFragment.newInstance();
                break;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Null only until some tab has produced a fragment. For example, when the first selection
        // hits Balance or Account while signed out, LoginActivity is started and a BalanceFragment
        // still fills the container.
        if (selectedFragment == null) {
            selectedFragment = BalanceFragment.newInstance();
        }
        transaction.replace(R.id.content, selectedFragment).commit();
        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before toggleProfitOptions, which reads mFirebaseRemoteConfig.
        initFirebaseRemoteConfig();
        setContentView(R.layout.activity_main);
        // Missing permissions and a missing login are checked independently, so one onCreate can
        // start both GrantPermissionsActivity and LoginActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!GrantPermissionsActivity.getAppMissingPermissions(this).isEmpty()) {
                Intent permissionsIntent = new Intent(this, GrantPermissionsActivity.class);
                startActivity(permissionsIntent);
            }
        }

        if (!getPrefs().isLoggedOut() && getPrefs().getUserId() != 0) {
            initMainLoggedinUser();
        } else {
            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(loginIntent);
        }

        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // The listener is called by hand for the item at position currentItemIndex (0) to load the
        // first fragment and set currentItemId. setSelectedItemId then only highlights that item,
        // because the listener returns early for the same id.
        mOnNavigationItemSelectedListener.onNavigationItemSelected(navigation.getMenu().getItem(currentItemIndex));
        navigation.setSelectedItemId(currentItemId);

        //Show or hide the 3 profit bottom menu items based on remote config
        toggleProfitOptions(navigation);
    }

    BroadcastReceiver simChangeBroadcastReceiver = new SimCardChangeReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    };

    private void toggleProfitOptions(BottomNavigationView navigationView) {
        // A false value hides all three items with GONE, so they also take no space in the bar.
        if (mFirebaseRemoteConfig.getBoolean("profit_enabled")) {
            navigationView.findViewById(R.id.navigation_account).setVisibility(View.VISIBLE);
            navigationView.findViewById(R.id.navigation_balance).setVisibility(View.VISIBLE);
            navigationView.findViewById(R.id.navigation_help).setVisibility(View.VISIBLE);
        } else {
            navigationView.findViewById(R.id.navigation_account).setVisibility(View.GONE);
            navigationView.findViewById(R.id.navigation_balance).setVisibility(View.GONE);
            navigationView.findViewById(R.id.navigation_help).setVisibility(View.GONE);
        }
    }

    /**
     * Runs only from onCreate, and only when a user id is stored and the session is not marked
     * logged out.
     */
    private void initMainLoggedinUser() {
        //Remove any existing scheduled task
        WorkManager.getInstance().pruneWork();

        //Update FCM subscription
        MyFirebaseMessagingService.subscribeOnFCM(getPrefs());

        checkAndRefreshPhoneNumbers();
        showAddPhoneReminderDialog();
    }

    private void initFirebaseRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfigUtils.getInstance(this);
    }

    /**
     * Stored numbers are restored only when mandatory permissions are granted and both stored
     * numbers are blank.
     */
    private void checkAndRefreshPhoneNumbers() {
        Log.d(LogConstants.PREFS_PHONE_1, TAG + "_checkAndRefreshPhoneNumbers_PREFS PHONE 1 = " + getPrefs().getPhone1());
        Log.d(LogConstants.PREFS_PHONE_2, TAG + "_checkAndRefreshPhoneNumbers_PREFS PHONE 2 = " + getPrefs().getPhone2());

        if (GrantPermissionsActivity.getAppMissingMandatoryPermissions(this).isEmpty()) {
            Handset handset = new Handset().getInstance(this);

            if (Strings.isEmptyOrWhitespace(getPrefs().getPhone1()) && Strings.isEmptyOrWhitespace(getPrefs().getPhone2())) {
                Map<String, String> deviceNumbersMap = getPrefs().getDeviceNumbersMap();
                //When there is an IMSI - MSISDN stored locally, try to get phone numbers from it
                if (deviceNumbersMap != null && !deviceNumbersMap.isEmpty() && handset != null) {
                    // Each SIM's IMSI is looked up in the map saved at login. For example, if SIM
                    // 1's IMSI is a key and SIM 2's is not, phone1 gets the mapped number and
                    // phone2 is written as null.
                    String sim1_IMSI = handset.getSim1_IMSI();
                    String sim2_IMSI = handset.getSim2_IMSI();
                    String phone1 = null;
                    String phone2 = null;
                    if (sim1_IMSI != null)
                        phone1 = deviceNumbersMap.get(sim1_IMSI);
                    if (sim2_IMSI != null)
                        phone2 = deviceNumbersMap.get(sim2_IMSI);

                    getPrefs().setPhone1(phone1);
                    getPrefs().setPhone2(phone2);
                }

                getPrefs().getPhoneNumbersVerifyPrompted();
            }

            // Runs whenever a handset instance is available, whether or not numbers were restored
            // above, and sends a HeartbeatRequest built from that handset.
            if (handset != null) {
                AppUtils.updateDevicePhoneNumbers(new HeartbeatRequest(handset), this);
            }
        }
    }

    /**
     * The server is asked only while the local flag is still false, so once the email is verified
     * no further request is made on resume.
     */
    private void checkEmailVerified() {
        if (!getPrefs().isEmailVerified()) {
            getRestApiServices(this).getUser(getPrefs().getUserId()).enqueue(new Callback<AppUserMobResponse>() {
                @Override
                public void onResponse(@NonNull Call<AppUserMobResponse> call, @NonNull Response<AppUserMobResponse> result) {
                    Log.d(TAG, "checkEmailVerified onResponse: " + result);
                    if (result.isSuccessful()) {
                        AppUserMobResponse userResponse = result.body();
                        AppUserMob appUserMob = userResponse != null ? userResponse.getAppUserMob() : null;
                        // A success without a user object stores false, so the flag only becomes
                        // true when the server reports the email as verified.
                        getPrefs().setEmailVerified((appUserMob != null && appUserMob.isEmailVerified()));

                        if (selectedFragment instanceof BalanceFragment && selectedFragment.isAdded()) {
                            //When email verified flag is changed and active fragment is balance, it's necessary to change button disabled state
                            selectedFragment.onResume();
                        }

                    } else {
                        // HTTP 401 signs the user out and finishes every activity in this task.
                        // Other error codes are only logged.
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == result.code()) {
                            AppUtils.signOut(MainActivity.this);
                            finishAffinity();
                        }
                        Log.e(TAG, "checkEmailVerified error onResponse: " + result.toString());
                    }
                }

                @Override
                public void onFailure(@NonNull Call<AppUserMobResponse> call, @NonNull Throwable t) {
                    Log.e(TAG, "checkEmailVerified onFailure: " + t.getMessage());
                }
            });
        }
    }

    private void showAddPhoneReminderDialog() {
        //If do not show again is not checked and at least one phone number is saved
        if (!getPrefs().getDoNotShowAgainAddPhoneReminder() && (getPrefs().getPhone1() != null || getPrefs().getPhone2() != null)) {
            Handset handset = new Handset().getInstance(this);
            if (handset != null && handset.getHandsetSlots() != null && handset.getHandsetSlots() > 1) {
                if (Strings.isEmptyOrWhitespace(getPrefs().getPhone1()) || Strings.isEmptyOrWhitespace(getPrefs().getPhone2())) {
                    //Handset has more than one slot and a phone number is missing, show add phone dialog
                    AddPhoneReminderDialogFrag addPhoneReminder = new AddPhoneReminderDialogFrag();
                    addPhoneReminder.show(getSupportFragmentManager(), "add_phone_reminder_dialog");
                }
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Here the login test is isLoggedIn(), while onCreate and the tab listener use
        // !isLoggedOut(). Both also require a non-zero user id.
        if (getPrefs().isLoggedIn() && getPrefs().getUserId() != 0) {
            checkAndRefreshPhoneNumbers();

            checkEmailVerified();

            startHeartbeatWorkManager();

            //TODO implement IP check
            startRemoteIPWorker();

        } else {
            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(loginIntent);
        }

        // Applied again so a changed remote value takes effect each time the screen returns to the
        // foreground.
        toggleProfitOptions(navigation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startHeartbeatWorkManager() {
        // WorkManager raises a period below its minimum to that minimum.
        PeriodicWorkRequest heartbeatRequest = new PeriodicWorkRequest.Builder(HeartbeatWorker.class,
                getPrefs().getHeartbeatPeriod(), TimeUnit.MILLISECONDS).build();
        // With KEEP, a heartbeat already enqueued under this name is left untouched and the new
        // request is dropped. A changed heartbeat period in preferences therefore does not replace
        // an existing schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(HeartbeatWorker.UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, heartbeatRequest);
    }

    private void startRemoteIPWorker() {
        //TODO implement and test if works as expected
    }

}
