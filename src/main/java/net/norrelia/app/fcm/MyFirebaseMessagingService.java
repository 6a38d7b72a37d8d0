/*
 * Receives push messages and token refreshes and turns them into app actions. onNewToken stores
 * the token and triggers a heartbeat; onMessageReceived strips the topic prefix from the sender,
 * triggers a heartbeat for the monitoring topic, shows a payout notification for the user's
 * email-derived topic, and then runs commands named by data-payload keys whatever the topic. The
 * static subscribe and unsubscribe helpers register the same two topics that onMessageReceived
 * tests. Both notification builders rely on createNotificationChannel having registered CHANNEL_ID
 * first.
 */
package net.norrelia.app.fcm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.norrelia.app.PayoutHistoryActivity;
import net.norrelia.app.R;
import net.norrelia.app.pojo.Handset;
import net.norrelia.app.rest.RestApiServices;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.MyAppLogReader;
import net.norrelia.app.utils.NotificationID;
import net.norrelia.app.utils.PrefsUtils;
import net.norrelia.app.worker.HeartbeatWorker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();

    /**
     * These hold resource ids, not the drawable or colour; mColor is resolved through
     * ContextCompat.getColor each time a notification is built.
     */
    private int mIcon, mColor;
    private String mMessageText;

    /**
     * One channel shared by both notification kinds; on API 26 and above a notification posted to
     * an id that was never registered is not shown.
     */
    public static final String CHANNEL_ID = "sms_profit_channel";

    public MyFirebaseMessagingService() {
        mIcon = R.drawable.ic_launcher;
        mColor = R.color.colorPrimary;
    }

    @Override
    public void onNewToken(String fcmToken) {
        super.onNewToken(fcmToken);
        Log.i(TAG, "SMSPAY_FCM NEW_TOKEN " + fcmToken);
        // The token is saved before the heartbeat is triggered, so preferences already hold the
        // new value when it runs.
        PrefsUtils prefs = new PrefsUtils(this);
        prefs.setFCMToken(fcmToken);

        HeartbeatWorker.sendHeartbeatManually(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        PrefsUtils prefsUtils = new PrefsUtils(this);

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // For topic messages getFrom looks like /topics/monitoring_heartbeat, which becomes
        // monitoring_heartbeat; when it is null the method does nothing at all, not even the data
        // commands below.
        String topicName = remoteMessage.getFrom();
        if (topicName != null) {
            topicName = topicName.replace("/topics/", "");

            String heartbeatTopic = FCMMessageType.TOPIC_MONITORING_HEARTBEAT.getValue();

            String userAddressFromEmail = null;

            // Uses the same AppUtils.emailAddressToFcm call as subscribeOnFCM, so the two
            // derivations must stay identical or personal messages will never match their topic.
            if (prefsUtils.getEmail() != null) {
                userAddressFromEmail = AppUtils.emailAddressToFcm(prefsUtils.getEmail());
            }

            if (heartbeatTopic.equals(topicName)) {
                //check permissions
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    HeartbeatWorker.sendHeartbeatManually(getApplicationContext());
                }
            }

            if (userAddressFromEmail != null && userAddressFromEmail.equals(topicName)) {
                // A personal message shows a notification only when it carries data, because the
                // title and body are read from the data map.
                if (remoteMessage.getData().size() > 0) {
                    sendNotification(remoteMessage.getData());
                }
            }

            Map<String, String> data = remoteMessage.getData();
            // Check if message contains a data payload.
            if (data != null && data.size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                if (data.get("GET_HANDSET_LOG") != null && data.get("GET_HANDSET_LOG").equals("LOGCAT")) {
                    actionLogFetch(prefsUtils);
                }

                if (data.get("RESET_PIN_COUNTER") != null && data.get("RESET_PIN_COUNTER").equals("CLEAR")) {
                    Log.d(TAG, "RESET COUNTERS");
                    prefsUtils.clearPhoneNumberVerifyAttemptByImsi();
                }

                if (data.get("MSISDN_SWITCH") != null && data.get("MSISDN_SWITCH").equals("TRUE")) {
                    Log.d(TAG, "MSISDN_SWITCH");

                    actionSwitchPhoneNumbersInSlots(prefsUtils, this);
                }

                if (data.get("NEW_VERSION") != null && data.get("NEW_VERSION").equals("TRUE")) {
                    Log.d(TAG, "NEW_VERSION");

                    shownNotificationNewVersion();
                }
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        }
    }

    /**
     * Swaps the two stored numbers, so phone1 A and phone2 B become B and A, then clears the
     * stored device-numbers map before AppUtils.updateDevicePhoneNumbers runs with a fresh
     * HeartbeatRequest, and triggers the heartbeat last so it follows the update.
     */
    private void actionSwitchPhoneNumbersInSlots(final PrefsUtils prefsUtils, Context context) {
        String phone1 = prefsUtils.getPhone1();
        String phone2 = prefsUtils.getPhone2();

        //switch phone numbers
        Log.d(TAG, "SwitchPhoneNumbersInSlots: " + phone1 + " - " + phone2);

        prefsUtils.setPhone1(phone2);
        prefsUtils.setPhone2(phone1);

        Handset handset = new Handset().getInstance(context);
        HeartbeatRequest request = new HeartbeatRequest(handset); //data for heartbeat

        //clear phone numbers map
        prefsUtils.setDeviceNumbersMap(null);
        //update heartbeat numbers list
        AppUtils.updateDevicePhoneNumbers(request, context);

        //send heartbeat
        HeartbeatWorker.sendHeartbeatManually(context);
    }

    /**
     * Uploads the token and the app log as one string, token first and joined by a fixed separator
     * literal so the receiver can split them; the call is fire-and-forget, with success and
     * failure both ignored and no retry.
     */
    private void actionLogFetch(PrefsUtils prefsUtils) {
        String fcmToken = prefsUtils.getFCMToken();
        String fcmSeparator = "!FCM_STRING_SEPARATOR!";
        String logCatData = MyAppLogReader.getLog().toString();
        String fcmStringData = fcmToken + fcmSeparator + logCatData;

        RestApiServices restApiServices = new RestApiServices(getApplicationContext());
        Call<String> call = restApiServices.logFetch(fcmStringData);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                //do nothing
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                //do nothing
            }
        });
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param data FCM message body received.
     */
    private void sendNotification(Map<String, String> data) {
        // Tapping opens the payout history screen; title and body are null when those keys are
        // absent from the data map.
        Intent intent = new Intent(getApplicationContext(), PayoutHistoryActivity.class);

        String notifTitle = data.get("title");
        String notifBody = data.get("body");

        // Request code 0 with FLAG_UPDATE_CURRENT makes every payout notification share one
        // PendingIntent, updated in place instead of created anew.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Run before every post; re-creating a channel that already exists only updates its name
        // and description.
        createNotificationChannel(getApplicationContext());

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Priority matters only below API 26; from API 26 the channel's importance decides how the
        // notification is shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(notifTitle)
                .setContentText(notifBody)
                .setColor(ContextCompat.getColor(this, mColor))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setSmallIcon(mIcon);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NotificationID.getID() /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Shown when a data payload carries NEW_VERSION with value TRUE; the text comes from string
     * resources looked up by name, and tapping opens a fixed web page.
     */
    public void shownNotificationNewVersion() {
        String title = AppUtils.getStringResourceByName("notif_title_new_version", MyFirebaseMessagingService.this);
        String body = AppUtils.getStringResourceByName("notif_desc_new_version", MyFirebaseMessagingService.this);

        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://promo-site.example"));

        urlIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // getActivities with a one-element array launches just that intent; request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated version notices.
        PendingIntent pIntent = PendingIntent.getActivities(MyFirebaseMessagingService.this, 0, new Intent[]{urlIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        createNotificationChannel(getApplicationContext());

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setColor(ContextCompat.getColor(this, mColor))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setSmallIcon(mIcon);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NotificationID.getID() /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Subscribes to the email-derived topic only when an email is stored, and always to the
     * monitoring heartbeat topic; the new-version and test topics are not subscribed here.
     */
    public static void subscribeOnFCM(PrefsUtils prefs) {
        String email = prefs.getEmail();

        if (email != null && !email.isEmpty()) {
            //subscribe FCM by email
            final String userAddressFromEmail = AppUtils.emailAddressToFcm(email);
            FirebaseMessaging.getInstance().subscribeToTopic(userAddressFromEmail);
        }

        FirebaseMessaging.getInstance().subscribeToTopic(FCMMessageType.TOPIC_MONITORING_HEARTBEAT.getValue());
    }

    /**
     * Reads the email at call time, so it must run before the stored email is cleared or changed,
     * otherwise the old personal topic stays subscribed.
     */
    public static void unsubscribeFromFCM(PrefsUtils prefs) {
        String email = prefs.getEmail();

        if (email != null && !email.isEmpty()) {
            //unsubscribe FCM by email
            final String userAddressFromEmail = AppUtils.emailAddressToFcm(email);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(userAddressFromEmail);
        }

        FirebaseMessaging.getInstance().unsubscribeFromTopic(FCMMessageType.TOPIC_MONITORING_HEARTBEAT.getValue());
    }

    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            // Importance is fixed when a channel is first created, so changing this value has no
            // effect on devices where the channel already exists.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
