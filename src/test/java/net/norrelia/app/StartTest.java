package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * J1: the launcher activity.
 */
public class StartTest extends AppTest {

    @Test
    public void loggedOutStartOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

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
        assertEquals(3, navigation.getMenu().size());
        assertEquals(R.id.navigation_balance, navigation.getSelectedItemId());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof BalanceFragment);
    }
}
