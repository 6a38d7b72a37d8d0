/*
 * Robolectric tests of what MainActivity does when it starts, each test building its own instance
 * with setup(). Without a login it starts LoginActivity, whose sign-in button must be shown. After
 * loggedIn() it shows a three-item bottom navigation with the balance item selected and a
 * BalanceFragment in R.id.content. With two simCards values and only phone1 set, it shows an
 * AlertDialog whose positive button starts PhoneNumRegistrationActivity. State from the AppTest
 * helpers (loggedIn(), simCards(), prefs) must be set before the build, because the activity reads
 * it while it is being created.
 */
package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher activity.
 */
public class StartTest extends AppTest {

    @Test
    public void loggedOutStartOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Robolectric only records the intent that MainActivity started, so the test reads that
        // intent and builds LoginActivity from it before checking its views.
        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, next);
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void loggedInStartShowsBalanceTab() throws Exception {
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The menu must hold exactly three items, so adding an item to or removing one from the
        // navigation menu fails this assertion.
        assertEquals(3, navigation.getMenu().size());
        assertEquals(R.id.navigation_balance, navigation.getSelectedItemId());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof BalanceFragment);
    }

    /** A dual-SIM user with one verified number is reminded to add the other. */
    @Test
    public void reminderToAddSecondNumber() throws Exception {
        loggedIn();
        simCards("262011234567890", "262029876543210");
        prefs.setPhone1("4915112345678");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click posted, so the registration intent
        // has been started before nextStarted reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PhoneNumRegistrationActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
