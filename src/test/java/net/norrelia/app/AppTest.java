/*
 * Base of the Robolectric tests. A BackendServer on port 8090 is started once per class and
 * stopped after it. Before each test the setup creates the application context, a PrefsUtils on
 * it, a WorkManager that runs work synchronously, the phone and SMS permissions, and a dual-slot
 * phone with one SIM. Helpers open a session at the backend, wait on the main looper for answers,
 * start activities and collect the texts a screen shows.
 */
package net.norrelia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.norrelia.app.rest.RestApiServices;
import net.norrelia.app.rest.dto.UserRegisterRequest;
import net.norrelia.app.rest.dto.UserRegisterResponse;
import net.norrelia.app.utils.PrefsUtils;
import net.norrelia.backend.BackendServer;

/**
 * Runs each test on Robolectric's phone against the backend stand-in, started on the port of the
 * app's api_base_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so the class-level start and stop and every test of the class share one server; a
     * test that stops it has to start a new one on the same port.
     */
    protected static BackendServer backend;
    protected Application context;
    protected PrefsUtils prefs;

    @BeforeClass
    public static void startBackend() {
        // The port has to match the app's api_base_url setting, or the app's requests reach no
        // server.
        backend = new BackendServer(8090);
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUpPhone() {
        context = ApplicationProvider.getApplicationContext();
        prefs = new PrefsUtils(context);
        // SynchronousExecutor makes WorkManager run its work on the calling thread instead of a
        // background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        // By default only slot 0 holds a SIM; tests that need two SIMs call simCards again.
        simCards("262011234567890", null);
    }

    @After
    public void tearDownFirebase() {
        // Clears the FirebaseApp instances so that the next test's application starts without
        // them.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * A dual-SIM phone; a null IMSI leaves that slot empty.
     */
    protected void simCards(String imsi1, String imsi2) {
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setPhoneCount(2);
        telephony.setActiveModemCount(2);
        String[] imsis = {imsi1, imsi2};
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (int slot = 0; slot < 2; slot++) {
            // The slot number is appended, so the two slots get different IMEIs.
            telephony.setImei(slot, "35693803564380" + slot);
            telephony.setSimState(slot, imsis[slot] != null ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
            // An empty slot gets no subscription, so only filled slots appear in the active
            // subscription list.
            if (imsis[slot] == null) continue;
            // Subscription ids are slot + 1, and each one gets its own TelephonyManager that
            // answers with that SIM's IMSI and operator name.
            TelephonyManager forSim = new TelephonyManager(context, slot + 1);
            shadowOf(forSim).setSubscriberId(imsis[slot]);
            shadowOf(forSim).setSimOperatorName("Operator " + (slot + 1));
            telephony.setTelephonyManagerForSubscriptionId(slot + 1, forSim);
            infos.add(SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).buildSubscriptionInfo());
        }
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(infos);
    }

    /**
     * Opens an account at the backend and stores its session as a log-in does.
     */
    protected String loggedIn() throws Exception {
        // Eight characters of a random UUID make the address unique, so each call registers a new
        // account.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        UserRegisterResponse account = new RestApiServices(context)
                .register(new UserRegisterRequest(null, email, "secret")).execute().body();
        prefs.setToken(account.getToken());
        prefs.setUserId(account.getAppUserMobId());
        prefs.setUserEmail(email);
        prefs.setPassword("secret");
        prefs.setLoggedOut(false);
        // Sets the fields a log-in stores, plus the doNotAutoShowIntro flag, so activities started
        // afterwards find an open session.
        prefs.setDoNotAutoShowIntro(true);
        return email;
    }

    /**
     * Runs the main looper until the condition holds; backend answers arrive on it.
     */
    protected static void await(BooleanSupplier condition) {
        // Gives a 20 second deadline. Each round idles the main looper before checking, so a
        // condition met by answers already queued returns without sleeping; an interrupt fails the
        // test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * Robolectric removes the intent it returns, so repeated calls walk through the started
     * activities in order and give null once none is left.
     */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The visible texts of a view tree, one per line.
     */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && !(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod)) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are walked depth-first in order, so a parent's own text comes before its
            // children's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
