/*
 * Drives the balance tab, the transaction history and the payout history against the backend that
 * AppTest runs. Earnings are made by registering a phone number and verifying its PIN through
 * RestApiServices. Activities are then built with Robolectric, and their views are polled with
 * await until the backend's figures show. earn reads prefs.getUserId(), so each test calls
 * loggedIn before earning. Every earn adds 0.05, which the tests add up: three phones give 0.15,
 * and a hundred give the 5.0 payout minimum.
 */
package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import net.norrelia.app.adapters.PayoutAdapter;
import net.norrelia.app.pojo.Payout;
import net.norrelia.app.rest.RestApiServices;
import net.norrelia.app.rest.dto.PhoneNumRegisterRequest;
import net.norrelia.app.rest.dto.PinVerifyRequest;

/**
 * Balance tab, transaction history, payout history.
 */
public class BalanceJobsTest extends AppTest {

    /**
     * A fresh client on the test's context for each call, so no state is held between requests.
     */
    private RestApiServices api() {
        return new RestApiServices(context);
    }

    /** Earns 0.05 at the backend by verifying the phone (own IMEI per phone). */
    private void earn(String phone) throws Exception {
        // Derives the IMEI from the number, e.g. 4915123456701 becomes i4915123456701, so every
        // phone registers as a distinct device.
        String imei = "i" + phone;
        api().phoneRegistration(new PhoneNumRegisterRequest(phone, prefs.getUserId(), imei, "net.norrelia.app.demo")).execute();
        // The backend's last SMS to this number carries the PIN. Dropping every non-digit leaves
        // just the PIN, so any other digit in that text would be glued onto it.
        String pin = backend.lastSms(phone).replaceAll("\\D", "");
        // Fails here if verification is refused, rather than later at a balance that never
        // arrives.
        assertTrue(api().verifyPhoneByPin(new PinVerifyRequest(phone, prefs.getUserId(), pin, imei)).execute().body().isCodeOk());
    }

    /** Opens the link of the e-mail confirmation mail. */
    private static void confirmEmail(String email) throws Exception {
        // The greedy ".* " strips everything up to the last space, leaving the mail's final word,
        // the link. Opening the stream sends the GET.
        try (InputStream in = new URL(backend.lastMail(email).replaceAll(".* ", "")).openStream()) {
            // Reading the body to the end makes the request finish before the test goes on.
            in.readAllBytes();
        }
    }

    private static Payout payout(String status) {
        // Parsed with the app's own GSON, so field names match what the adapter gets. Only the
        // status differs between calls.
        return RestApiServices.GSON.fromJson("{\"requestedAmount\":5,\"requestedOn\":\"2026-12-01T10:00:00\",\"status\":\"" + status + "\"}", Payout.class);
    }

    private static String text(View root, int id) {
        // Expects the id to be a TextView. A wrong id fails with a cast or null error, not an
        // assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Balance, income, minimum, per-SMS amount; broadcast and swipe reload; mail resend; demo gate. */
    @Test
    public void balanceTabShowsAndReloadsEarnings() throws Exception {
        // Keeps the account e-mail that loggedIn returns, for the resend toast checked at the end.
        String email = loggedIn();
        earn("4915123456701");
        // Storing the earning number as SIM 1's number makes the tab's first income line show it.
        prefs.setPhone1("4915123456701");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a freshly set-up MainActivity, the fragment in R.id.content is the balance tab.
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();

        // The balance and the per-SMS rate are both polled, as the tab fills them after creation.
        await(() -> text(tab, R.id.tvCurrentBalance).equals("$ 0.05") && text(tab, R.id.tvAmountPerSms).endsWith("$ 0.05"));
        assertEquals("$ 0.05", text(tab, R.id.tvSms1Amount));
        // The stored 4915123456701 is shown in international format with spaces.
        assertTrue(text(tab, R.id.labelIncomeSms1).endsWith("+49 1512 3456701"));
        assertEquals("$ 0.00", text(tab, R.id.tvBonusAmount));
        assertEquals("Minimum amount for a payout: $ 5.0", text(tab, R.id.tvMinimumAmount));
        assertEquals("Paid per received SMS: $ 0.05", text(tab, R.id.tvAmountPerSms));
        // 0.05 is below the 5.0 minimum, so the payout button stays disabled.
        assertFalse(tab.findViewById(R.id.btnRequestPayout).isEnabled());
        // This account's e-mail has not been confirmed, so the verify button shows.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btnEmailNotVerified).getVisibility());

        earn("4915123456702");
        // The broadcast is limited to the app's package. The tab reloads on it: 0.05 + 0.05 =
        // 0.10.
        context.sendBroadcast(new Intent(BalanceFragment.SMS_RECEIVED_BROADCAST).setPackage(context.getPackageName()));
        await(() -> text(tab, R.id.tvCurrentBalance).equals("$ 0.10"));
        earn("4915123456703");
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener is
        // read by reflection and called directly. If that field name changes in the library, this
        // line throws.
        Field swipe = SwipeRefreshLayout.class.getDeclaredField("mListener");
        swipe.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) swipe.get(tab.findViewById(R.id.balanceswiperefresh))).onRefresh();
        // The third phone makes 0.10 + 0.05 = 0.15.
        await(() -> text(tab, R.id.tvCurrentBalance).equals("$ 0.15"));

        tab.findViewById(R.id.btnEmailNotVerified).performClick();
        // Confirms the resend dialog. The toast that follows names the account's address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ("Email with verify link sent to " + email).equals(ShadowToast.getTextOfLatestToast()));

        tab.findViewById(R.id.btnDemoMode).performClick();
        // The demo button starts CallToActionActivity.
        assertEquals(CallToActionActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** Once the mailed link is opened, the tab hides "Verify your email address". */
    @Test
    public void openedVerifyLinkHidesVerifyButton() throws Exception {
        // The link is opened before MainActivity exists, so the tab only learns of it from its
        // load. The wait checks both the stored flag and the button.
        confirmEmail(loggedIn());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        await(() -> prefs.isEmailVerified() && tab.findViewById(R.id.btnEmailNotVerified).getVisibility() == View.GONE);
    }

    /** The payout button opens call-to-action once the minimum is reached; a requested payout shows as pending. */
    @Test
    public void payoutAtMinimumAndPendingLabel() throws Exception {
        confirmEmail(loggedIn());
        // i runs 10..109, giving 100 distinct 13-digit numbers. That is 100 × 0.05 = 5.00, exactly
        // the minimum.
        for (int i = 10; i < 110; i++) earn("49151234567" + i);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        // Both the amount and the enabled button are awaited, since the button depends on the
        // loaded balance.
        await(() -> text(tab, R.id.tvCurrentBalance).equals("$ 5.00") && tab.findViewById(R.id.btnRequestPayout).isEnabled());
        tab.findViewById(R.id.btnRequestPayout).performClick();
        // With the minimum reached, the payout button still leads to CallToActionActivity.
        assertEquals(CallToActionActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // The payout is requested straight through the API, not through the button.
        assertTrue(api().requestPayout(prefs.getUserId()).execute().isSuccessful());
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // Switching to the account tab and back makes the balance tab load again, now with the
        // pending payout.
        navigation.setSelectedItemId(R.id.navigation_account);
        navigation.setSelectedItemId(R.id.navigation_balance);
        // Runs the queued fragment switch, so findFragmentById returns the new balance tab.
        main.getSupportFragmentManager().executePendingTransactions();
        TextView label = main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.tvMinimumAmount);
        StringBuilder shown = new StringBuilder();
        // The label may show the minimum text first and change later. The watcher logs every value
        // it takes, so a short-lived pending text is not missed.
        label.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // One line per text value, in the order shown.
                shown.append(s).append('\n');
            }

            public void afterTextChanged(android.text.Editable s) {
            }
        });
        // Matches the pending text, the amount and the newline the watcher adds, as one logged
        // value.
        await(() -> shown.indexOf(main.getString(R.string.requested_payout_pending) + " $ 5.0\n") >= 0);
    }

    /** 12 transactions arrive in two pages, the second loaded on scrolling, again after its request failed. */
    @Test
    public void transactionHistoryLoadsAllPages() throws Exception {
        loggedIn();
        // Twelve numbers, with suffixes 20..31, each earning 0.05.
        for (int i = 20; i < 32; i++) earn("49151234568" + i);
        TransactionHistoryActivity history = start(TransactionHistoryActivity.class, null);
        RecyclerView list = history.findViewById(R.id.rvTransactions);

        // The first page holds 10 of the 12 transactions.
        await(() -> list.getAdapter().getItemCount() == 10);
        // With the backend stopped, the next-page request on scroll fails, and a toast reports it.
        backend.stop();
        list.scrollBy(0, 10000);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        backend.start();
        // After the restart, a new scroll retries the failed page. That brings 10 + 2 = 12.
        list.scrollBy(0, -100);
        await(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(View.GONE, history.findViewById(R.id.zeroContent).getVisibility());
        // Amounts in this list carry three decimals.
        assertTrue(texts(list.getChildAt(0)).contains("$ 0.050"));
    }

    /** A requested payout is listed; a row reused for it loses a paid payout's badge. */
    @Test
    public void payoutHistoryListsPayouts() throws Exception {
        loggedIn();
        earn("4915123456801");
        // Requests a payout of the 0.05 balance. The response is not checked; the list shows the
        // result.
        api().requestPayout(prefs.getUserId()).execute();
        PayoutHistoryActivity history = start(PayoutHistoryActivity.class, null);
        RecyclerView list = history.findViewById(R.id.rvPayouts);

        await(() -> list.getChildCount() == 1);
        String row = texts(list.getChildAt(0));
        // A row's texts run amount first and status last. The row is the failure message.
        assertTrue(row, row.startsWith("$ 0.05\n") && row.endsWith("\nREQUESTED\n"));

        PayoutAdapter adapter = new PayoutAdapter(Arrays.asList(payout("paid"), payout("requested")));
        // One holder bound twice, first to "paid" and then to "requested", acts like a recycled
        // row.
        PayoutAdapter.ViewHolder reused = adapter.createViewHolder(list, 0);
        TextView status = reused.itemView.findViewById(R.id.tvStatus);
        // The colour the layout gives before any bind.
        int layoutColor = status.getCurrentTextColor();
        adapter.bindViewHolder(reused, 0);
        adapter.bindViewHolder(reused, 1);
        // Fails if binding the requested payout keeps the colour the paid one set.
        assertEquals(layoutColor, status.getCurrentTextColor());
    }

    /** A user without transactions or payouts sees the empty states. */
    @Test
    public void historiesShowEmptyStates() throws Exception {
        loggedIn();
        TransactionHistoryActivity transactions = start(TransactionHistoryActivity.class, null);
        PayoutHistoryActivity payouts = start(PayoutHistoryActivity.class, null);

        // isShown needs the view and every ancestor visible, so both empty states must be on
        // screen.
        await(() -> transactions.findViewById(R.id.zeroContent).isShown() && payouts.findViewById(R.id.zeroContent).isShown());
    }
}
