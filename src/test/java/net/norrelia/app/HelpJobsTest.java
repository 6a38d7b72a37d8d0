/*
 * Exercises MainActivity's help tab, the FAQ screen, the intro steps and the hand-off to grant
 * permissions. Started activities are checked through nextStarted and messages through
 * ShadowToast. Where work is posted, the tests idle the main looper or await. laidOut runs a
 * measure and layout pass, so a RecyclerView creates the child rows that texts then reads.
 */
package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Help tab, FAQ, intro, grant permissions.
 */
public class HelpJobsTest extends AppTest {

    /** Version label; FAQ and share buttons; check connection sends a heartbeat, then is held off for 5 s. */
    @Test
    public void helpTab() throws Exception {
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_help);
        // Runs the posted fragment switch, so the help tab's views exist.
        shadowOf(Looper.getMainLooper()).idle();
        // The version label joins the app's version name, the DEMO flavour and the version code.
        assertEquals("Version 1.1.2 DEMO (1)", ((TextView) main.findViewById(R.id.tvAppVersion)).getText().toString());

        // Drops activities started during setup, so nextStarted returns the FAQ start.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btnFaq).performClick();
        assertEquals(FaqActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.btnShareApp).performClick();
        Intent share = nextStarted(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_text_web), share.getStringExtra(Intent.EXTRA_TEXT));

        // A last heartbeat time of 0 puts the first click outside the hold-off period.
        prefs.setLastHeartbeatDatetime(0);
        View check = main.findViewById(R.id.btnCheckConnection);
        assertTrue(check.isShown());
        check.performClick();
        // The success toast follows the heartbeat, which also stores a new time.
        await(() -> main.getString(R.string.info_it_works).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs.getLastHeartbeatDatetime() > 0);
        // The second click falls within 5 s of the stored time. It shows the foreground-service
        // text instead.
        check.performClick();
        assertEquals(main.getString(R.string.foreground_service_notif_desc), ShadowToast.getTextOfLatestToast());
    }

    private static RecyclerView laidOut(RecyclerView rv) {
        // Without a layout pass the RecyclerView has no children. An exact 1080×1920 gives room
        // for every row the test reads.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** Topics from faq.json with their titles; a topic lists its questions; a card expands its answer. */
    @Test
    public void faq() {
        FaqActivity faq = start(FaqActivity.class, null);
        // The FAQ list is the container's first child.
        RecyclerView rv = laidOut((RecyclerView) ((ViewGroup) faq.findViewById(R.id.container)).getChildAt(0));
        assertEquals("General\nPayouts\nPhone numbers\n", texts(rv));

        // Clicking the second topic, Payouts, swaps the list for its questions. A new layout pass
        // binds those rows.
        rv.getChildAt(1).performClick();
        laidOut(rv);
        assertEquals("When can I get paid?\nHow is the money sent?\n", texts(rv));
        // The answer view is looked up before the click that expands its card.
        View answer = rv.getChildAt(0).findViewById(R.id.tvAnswer);
        rv.getChildAt(0).performClick();
        assertTrue(answer.isShown());
        assertTrue(((TextView) answer).getText().toString().contains("minimum amount"));
    }

    /** Next/back change the step text; leaving sets "do not show"; grant-permissions opens MainActivity. */
    @Test
    public void introThenPermissions() {
        IntroActivity intro = start(IntroActivity.class, null);
        TextView text = intro.findViewById(R.id.tvDescription);
        View next = intro.findViewById(R.id.btnNext);
        View back = intro.findViewById(R.id.btnBack);
        // Back on the first step leaves step 1 showing.
        back.performClick();
        assertEquals(intro.getString(R.string.intro_step_1_desc), text.getText().toString());
        next.performClick();
        assertEquals(intro.getString(R.string.intro_step_2_desc), text.getText().toString());
        back.performClick();
        assertEquals(intro.getString(R.string.intro_step_1_desc), text.getText().toString());
        next.performClick();
        // Two nexts from step 1 reach step 3.
        next.performClick();
        assertEquals(intro.getString(R.string.intro_step_3_desc), text.getText().toString());
        assertFalse(prefs.getDoNotAutoShowIntro());
        // Next on the last step stores the flag and finishes the intro.
        next.performClick();
        assertTrue(prefs.getDoNotAutoShowIntro());
        assertTrue(intro.isFinishing());

        // Starts the grant screen with the intent the intro sent.
        GrantPermissionsActivity grant = start(GrantPermissionsActivity.class, nextStarted(intro));
        // The grant screen finishes at once and starts MainActivity.
        assertTrue(grant.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(grant).getComponent().getClassName());

        IntroActivity skipped = start(IntroActivity.class, null);
        // The floating button skips the steps and goes straight to grant permissions.
        skipped.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(GrantPermissionsActivity.class.getName(), nextStarted(skipped).getComponent().getClassName());
    }
}
