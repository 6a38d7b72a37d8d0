/*
 * Walks the app from the launcher activity. Each screen is built with the intent that started it,
 * given time for backend answers, optionally logged in, and printed with its visible texts. The
 * walk then moves on to the last activity that screen started, and it ends on a screen that starts
 * nothing. The class-level start and stop are replaced by empty methods, so the app talks to
 * whatever backend already listens on the configured port.
 */
package net.norrelia.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The README's start command: starts the launcher activity of the manifest and follows the
 * screens it opens, printing each with its visible texts. Given -Demail and -Dpassword, it logs in
 * with them on the login screen.
 */
public class AppStartPrinter extends AppTest {

    /**
     * Hides AppTest's: the app talks to the backend the README starts.
     */
    @BeforeClass
    public static void startBackend() {
    }

    /**
     * This also hides AppTest's stopBackend, and backend stays null throughout this class.
     */
    @AfterClass
    public static void stopBackend() {
    }

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null && intent.getComponent() != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().visible().get();
            settle();
            if (screen instanceof LoginActivity && email != null) {
                ((TextView) screen.findViewById(R.id.emailLogin)).setText(email);
                ((TextView) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.sign_in_button).performClick();
                settle();
                // Cleared so only the first login screen gets the credentials; any later one is
                // printed as it is.
                email = null;
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.print(texts(screen.getWindow().getDecorView()));
            // A screen may ask for the same next one twice (onCreate and onResume): follow the last.
            intent = null;
            for (Intent next; (next = Shadows.shadowOf(screen).getNextStartedActivity()) != null; ) {
                intent = next;
            }
        }
    }

    /**
     * Gives the backend three seconds to answer.
     */
    private static void settle() throws InterruptedException {
        // 150 rounds of one looper idle plus a 20 ms sleep add up to the three seconds; await(()
        // -> true) returns right after its first idle.
        for (int i = 0; i < 150; i++) {
            await(() -> true);
            Thread.sleep(20);
        }
    }
}
