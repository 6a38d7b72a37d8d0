/*
 * Drives the login, registration and forgot-password screens against the BackendServer that
 * AppTest starts. enter fills the form, a click on the screen's button sends it, and await runs
 * the main looper until the answer shows in the visible texts. assertSessionOpensMain checks a
 * successful session: the activity must finish, MainActivity must be started, and the stored user
 * id must be accepted by the backend.
 */
package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import net.norrelia.app.pojo.Handset;
import net.norrelia.app.rest.RestApiServices;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.backend.BackendServer;

/**
 * Log in, register, forgot password.
 */
public class AccountJobsTest extends AppTest {

    private static String shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static void enter(Activity a, String email, String password) {
        ((TextView) a.findViewById(a instanceof LoginActivity ? R.id.emailLogin : R.id.email)).setText(email);
        ((TextView) a.findViewById(R.id.password)).setText(password);
    }

    private void assertSessionOpensMain(Activity a, String email) throws Exception {
        await(a::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertFalse(prefs.isLoggedOut());
        assertEquals(email, prefs.getEmail());
        // A getUser request for the stored id must succeed, so the session the screen stored is
        // one the backend accepts.
        assertTrue(new RestApiServices(context).getUser(prefs.getUserId()).execute().isSuccessful());
    }

    /** Wrong password errs and stays logged out; the right one stores the session; stored credentials log in alone. */
    @Test
    public void logIn() throws Exception {
        String email = loggedIn();
        // The heartbeat files a number at the backend for the slot 0 SIM that AppTest sets up, so
        // the later log-in can be checked to bring it back into the device numbers map under that
        // IMSI.
        HeartbeatRequest beat = new HeartbeatRequest(new Handset().getInstance(context));
        beat.setSim1_MSISDN("4915112345678");
        new RestApiServices(context).sendHeartbeat(beat).execute();
        // With the flag set, the login screen shows the form instead of logging in with the stored
        // credentials.
        prefs.setLoggedOut(true);

        LoginActivity login = start(LoginActivity.class, null);
        enter(login, email, "wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        await(() -> shown(login).contains(login.getString(R.string.error_login_credentials)));
        assertTrue(prefs.isLoggedOut());

        enter(login, email, "secret");
        login.findViewById(R.id.sign_in_button).performClick();
        assertSessionOpensMain(login, email);
        assertEquals("4915112345678", prefs.getDeviceNumbersMap().get("262011234567890"));

        // No fields are filled here; the credentials stored by the previous log-in must be enough
        // on their own.
        assertSessionOpensMain(start(LoginActivity.class, null), email);
    }

    /** A log-in the backend doesn't answer shows the form and "Internal server error". */
    @Test
    public void logInWithoutBackend() {
        prefs.setUserEmail("a@mail.example");
        prefs.setPassword("secret");
        prefs.setLoggedOut(false);
        // backend is static, so it is restarted on the same port in finally; otherwise later tests
        // of the class and stopBackend would find it stopped.
        backend.stop();
        try {
            LoginActivity login = start(LoginActivity.class, null);
            await(() -> shown(login).contains("Internal server error, please try again"));
            assertTrue(login.findViewById(R.id.sign_in_button).isShown());
        } finally {
            backend = new BackendServer(8090);
            backend.start();
        }
    }

    /** Field errors send nothing; a new e-mail registers (lower-cased) and logs in; a taken one errs. */
    @Test
    public void register() throws Exception {
        RegistrationActivity reg = start(RegistrationActivity.class, null);
        View next = reg.findViewById(R.id.next_button);
        View progress = reg.findViewById(R.id.login_progress);
        enter(reg, "no-mail", "secret");
        next.performClick();
        assertEquals(reg.getString(R.string.error_invalid_email), ((TextView) reg.findViewById(R.id.email)).getError().toString());
        String email = "new" + System.nanoTime() + "@mail.example";
        enter(reg, "New" + email.substring(3), "");
        next.performClick();
        assertEquals(reg.getString(R.string.error_incorrect_password), ((TextView) reg.findViewById(R.id.password)).getError().toString());
        // The hidden progress view shows that the field errors stopped the form before any request
        // went out.
        assertFalse(progress.isShown());

        enter(reg, "New" + email.substring(3), "secret");
        next.performClick();
        assertSessionOpensMain(reg, email);
        assertEquals(RegistrationActivity.REGISTRATION_SUCCESSFUL, shadowOf(reg).getResultCode());

        RegistrationActivity again = start(RegistrationActivity.class, null);
        enter(again, email, "other");
        again.findViewById(R.id.next_button).performClick();
        await(() -> shown(again).contains(again.getString(R.string.error_email_exist)));
    }

    /** Invalid e-mail errs; unknown e-mail gets "not found"; a known one is sent and the screen closes. */
    @Test
    public void forgotPassword() throws Exception {
        String email = loggedIn();
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, null);
        TextView field = forgot.findViewById(R.id.email);
        View send = forgot.findViewById(R.id.btnSend);
        field.setText("no-mail");
        send.performClick();
        assertEquals(forgot.getString(R.string.error_invalid_email), field.getError().toString());

        field.setText("nobody@mail.example");
        send.performClick();
        // String.valueOf turns a missing error into "null", so the wait keeps polling until the
        // backend's answer sets the error text.
        await(() -> forgot.getString(R.string.error_email_not_found).equals(String.valueOf(field.getError())));

        field.setText(email);
        send.performClick();
        await(forgot::isFinishing);
        assertEquals("Email with reset link sent to " + email, ShadowToast.getTextOfLatestToast());
    }
}
