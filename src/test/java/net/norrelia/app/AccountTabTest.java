/*
 * Covers MainActivity's account tab, the screens its buttons start, the payment method screen, and
 * the sign-out that follows a 401 or 403 from the backend. Each helper clicks a view and then acts
 * on what the click produced. opened reads the next started intent, and confirm presses the
 * positive button of the latest dialog.
 */
package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Account tab, payment method, call to action, MainActivity's sign-out on 401.
 */
public class AccountTabTest extends AppTest {

    private static String opened(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return nextStarted(main).getComponent().getClassName();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the button's click run before the caller
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** E-mail, id, numbers with SIM state; history and DEMO-gated buttons; sign out. */
    @Test
    public void accountTab() throws Exception {
        // Both slots hold a SIM while MainActivity is created. The second slot is then emptied, so
        // the tab, shown afterwards, must mark the second stored number with "(SIM not ready)".
        simCards("262011234567890", "262029876543210");
        String email = loggedIn();
        prefs.setPhone1("4915112345678");
        prefs.setPhone2("4917612345678");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        simCards("262011234567890", null);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_account);
        shadowOf(Looper.getMainLooper()).idle();

        String shown = texts(main.findViewById(R.id.content));
        assertTrue(shown, shown.contains(email + "\n"));
        assertTrue(shown, shown.contains("\n" + prefs.getUserId() + "\n"));
        // Stored digits are shown formatted with a plus sign and spaces; 4915112345678 appears as
        // "+49 1511 2345678".
        assertTrue(shown, shown.contains("+49 1511 2345678\n"));
        assertTrue(shown, shown.contains("+49 176 12345678 (SIM not ready)\n"));

        // Drops the intents started while the activity was set up, so each opened call reads only
        // what its own click started.
        shadowOf(main).clearNextStartedActivities();
        assertEquals(TransactionHistoryActivity.class.getName(), opened(main, R.id.btnHistory));
        assertEquals(PayoutHistoryActivity.class.getName(), opened(main, R.id.btnPayoutHistory));
        String cta = CallToActionActivity.class.getName();
        assertEquals(cta, opened(main, R.id.btnPaymentMethod));
        assertEquals(cta, opened(main, R.id.btnMyNumbers));
        main.findViewById(R.id.btn_delete).performClick();
        confirm();
        // The screen is opened with the intent that the delete confirmation started, and its texts
        // must include the cta_title string.
        CallToActionActivity screen = start(CallToActionActivity.class, nextStarted(main));
        assertTrue(texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.cta_title)));

        main.findViewById(R.id.btn_sign_out).performClick();
        confirm();
        assertTrue(prefs.isLoggedOut());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** Empty state; FAB opens the form; blank address errs; save stores at the backend; reopening shows it. */
    @Test
    public void paymentMethod() throws Exception {
        loggedIn();
        PaymentMethodActivity pm = start(PaymentMethodActivity.class, null);
        await(() -> pm.findViewById(R.id.zeroContent).isShown());
        pm.findViewById(R.id.fabBtnAddPaymentMethod).performClick();
        assertTrue(pm.findViewById(R.id.layoutEditPaymentMethod).isShown());
        ((Spinner) pm.findViewById(R.id.spinnerPaymentMethod)).setSelection(2);
        TextView address = pm.findViewById(R.id.editTextPaymentAddress);
        pm.findViewById(R.id.btnSavePaymentMethod).performClick();
        assertEquals("Insert payment method address", address.getError().toString());

        // The surrounding spaces must be trimmed before saving, as the expected "bc1qwallet" line
        // shows.
        address.setText(" bc1qwallet ");
        pm.findViewById(R.id.btnSavePaymentMethod).performClick();
        await(() -> pm.findViewById(R.id.layoutUserPaymentMethod).isShown());
        assertEquals("Bitcoin\nbc1qwallet\n", texts(pm.findViewById(R.id.layoutUserPaymentMethod)));

        // Clearing the locally stored method and address means the reopened screen can only show
        // what the backend returns.
        prefs.setPaymentMethodName("");
        prefs.setPaymentAddress("");
        PaymentMethodActivity again = start(PaymentMethodActivity.class, null);
        await(() -> again.findViewById(R.id.layoutUserPaymentMethod).isShown());
        assertEquals("Bitcoin\nbc1qwallet\n", texts(again.findViewById(R.id.layoutUserPaymentMethod)));
    }

    /** MainActivity.checkEmailVerified: a token the backend refuses (401) signs out and opens login. */
    @Test
    public void refusedTokenSignsOut() throws Exception {
        loggedIn();
        // The backend never issued this token, so it answers 401.
        prefs.setToken("stale");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(prefs::isLoggedOut);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** Balance tab on 403 (a user id the token doesn't own): signs out and opens the login. */
    @Test
    public void forbiddenUserSignsOut() throws Exception {
        loggedIn();
        // The token does not own this user id, so the backend answers the balance tab's request
        // with 403.
        prefs.setUserId(prefs.getUserId() + 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(prefs::isLoggedOut);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
