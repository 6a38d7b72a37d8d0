/*
 * Exercises MyFirebaseMessagingService and HeartbeatWorker against the backend. push builds a
 * RemoteMessage on a topic and hands it to the service directly, and notifications reads what the
 * service posted. A heartbeat is detected by waiting until the stored last heartbeat time is no
 * longer 0. The manual heartbeat and the worker are checked both for what they store locally and
 * for what the backend keeps.
 */
package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import net.norrelia.app.fcm.MyFirebaseMessagingService;
import net.norrelia.app.rest.RestApiServices;
import net.norrelia.app.rest.dto.LoginRequest;
import net.norrelia.app.worker.HeartbeatWorker;

/**
 * Push messages and the heartbeat.
 */
public class BackgroundJobsTest extends AppTest {

    /**
     * IMSI1 matches the SIM that AppTest puts in slot 0 by default; IMSI2 is used when a test
     * fills both slots.
     */
    private static final String IMSI1 = "262011234567890", IMSI2 = "262029876543210";

    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    private void push(String topic, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/" + topic);
        // data is read as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** A new token is stored and sends a heartbeat; so does the heartbeat topic. */
    @Test
    public void newTokenAndHeartbeatTopicSendHeartbeat() throws Exception {
        loggedIn();
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", prefs.getFCMToken());
        await(() -> prefs.getLastHeartbeatDatetime() != 0);

        // Reset to 0 so the next wait passes only on the heartbeat that the topic message sends.
        prefs.setLastHeartbeatDatetime(0);
        push("monitoring_heartbeat");
        await(() -> prefs.getLastHeartbeatDatetime() != 0);
    }

    /** A message on the user's own topic is posted as a notification, others are not. */
    @Test
    public void userTopicPostsNotification() throws Exception {
        String email = loggedIn();
        push("someone-AT-else.example", "title", "Paid", "body", "Your payout");
        assertTrue(notifications().isEmpty());

        push(email.replace("@", "-AT-"), "title", "Paid", "body", "Your payout");
        assertEquals(1, notifications().size());
        assertEquals("Paid", title(notifications().get(0)));
    }

    /** The data actions RESET_PIN_COUNTER, MSISDN_SWITCH, NEW_VERSION and GET_HANDSET_LOG. */
    @Test
    public void dataActions() throws Exception {
        loggedIn();
        simCards(IMSI1, IMSI2);
        prefs.addPhoneNumberVerifyAttemptByImsi(IMSI1, "4915100000001");
        push("new_app_version", "RESET_PIN_COUNTER", "CLEAR");
        assertEquals(0L, (long) prefs.getPhoneNumberVerifyCountByImsi(IMSI1));

        prefs.setPhone1("4915111111111");
        prefs.setPhone2("4915122222222");
        push("new_app_version", "MSISDN_SWITCH", "TRUE");
        assertEquals("4915122222222", prefs.getPhone1());
        assertEquals("4915111111111", prefs.getPhone2());
        // The switch swaps the stored numbers, rewrites the IMSI-to-number map to match, and then
        // sends a heartbeat.
        assertEquals(Map.of(IMSI1, "4915122222222", IMSI2, "4915111111111"), prefs.getDeviceNumbersMap());
        await(() -> prefs.getLastHeartbeatDatetime() != 0);

        push("new_app_version", "NEW_VERSION", "TRUE");
        assertEquals(context.getString(R.string.notif_title_new_version), title(notifications().get(0)));

        prefs.setFCMToken("fcm-token-2");
        push("new_app_version", "GET_HANDSET_LOG", "LOGCAT");
        await(() -> backend.lastLog(prefs.getUserId()) != null);
        // The uploaded log must begin with the FCM token stored just before the push, followed by
        // !FCM_STRING_SEPARATOR!.
        assertTrue(backend.lastLog(prefs.getUserId()).startsWith("fcm-token-2!FCM_STRING_SEPARATOR!"));
    }

    /** A manual heartbeat stores the time and the backend keeps the SIM's number. */
    @Test
    public void manualHeartbeatSendsStoredNumbers() throws Exception {
        String email = loggedIn();
        prefs.setPhone1("4915133333333");
        HeartbeatWorker.sendHeartbeatManually(context);
        await(() -> prefs.getLastHeartbeatDatetime() != 0);

        // The backend's copy is read back through a log-in, whose answer carries the user's
        // IMSI-to-number map.
        Map<String, String> map = new RestApiServices(context).login(new LoginRequest(email, "secret"))
                .execute().body().getUserImsiMsisdnMap();
        // IMSI1 is the slot 0 SIM from AppTest's default setup, so the manual heartbeat must have
        // filed phone1 under it.
        assertEquals("4915133333333", map.get(IMSI1));
    }

    /** The worker fails without a session and succeeds with one. */
    @Test
    public void workerResult() throws Exception {
        // Without loggedIn there is no session, so the backend refuses the heartbeat and doWork
        // returns failure rather than retry, with no time stored.
        assertEquals(Result.failure(), TestListenableWorkerBuilder.from(context, HeartbeatWorker.class).build().doWork());
        assertEquals(0, prefs.getLastHeartbeatDatetime());

        loggedIn();
        assertEquals(Result.success(), TestListenableWorkerBuilder.from(context, HeartbeatWorker.class).build().doWork());
        assertTrue(prefs.getLastHeartbeatDatetime() != 0);
    }

    /** MainActivity schedules one periodic heartbeat for a logged-in user. */
    @Test
    public void mainActivitySchedulesHeartbeat() throws Exception {
        loggedIn();
        Robolectric.buildActivity(MainActivity.class).setup();

        List<WorkInfo> works = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(HeartbeatWorker.UNIQUE_WORK_NAME).get();
        // Exactly one unique work is named heartbeat; the ENQUEUED state with periodicity info
        // shows it was scheduled as periodic rather than run at once.
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
        assertNotNull(works.get(0).getPeriodicityInfo());
    }
}
