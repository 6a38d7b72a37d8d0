package net.norrelia.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The README's start command: starts the launcher activity of the manifest and follows the
 * screens it opens, printing the one that shows with its visible texts.
 */
public class AppStartPrinter extends AppTest {

    /**
     * Hides AppTest's: the app talks to the backend the README starts.
     */
    @BeforeClass
    public static void startBackend() {
    }

    @AfterClass
    public static void stopBackend() {
    }

    @Test
    public void start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = null;
        for (Intent intent = launch; intent != null && intent.getComponent() != null; intent = Shadows.shadowOf(shown).getNextStartedActivity()) {
            try {
                shown = (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            await(() -> true);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        System.out.print(texts(shown.getWindow().getDecorView()));
    }
}
