/*
 * Covers the phone-number screen, SIM number verification by PIN, sending an SMS, and how incoming
 * SMS are turned into broadcasts. The backend from AppTest supplies PIN texts and the stored
 * number list. sms packs such a text into an SMS_RECEIVED intent, so SmsReceiver parses it as it
 * would a real message. Screens are driven by clicks, with yes confirming dialogs. Stopping and
 * restarting the backend checks that failed requests leave local state alone.
 */
package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import net.norrelia.app.adapters.AutoCompletePhonesAdapter;
import net.norrelia.app.receiver.SmsReceiver;
import net.norrelia.app.rest.RestApiServices;
import net.norrelia.app.rest.dto.PhoneNumRegisterRequest;
import net.norrelia.app.rest.dto.PinVerifyRequest;

/**
 * Phone numbers, SIM number verification, compose SMS, incoming SMS.
 */
public class PhoneJobsTest extends AppTest {

    /**
     * SIM 1's IMSI on the test device. The verified number is expected under this key in the
     * stored map.
     */
    private static final String IMSI = "262011234567890";
    /**
     * The number that verifySimNumberByPinSms registers, and the sender written into every PDU
     * from sms.
     */
    private static final String PHONE = "4915123456789";

    /** An SMS_RECEIVED intent carrying one GSM 7-bit deliver PDU of the text, as the phone sends it. */
    static Intent sms(String text) {
        // Builds the PDU byte by byte: a header, the sender's digits, more header bytes, then the
        // packed text.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Pads the 13 digits with F to 14, so they pack into whole bytes.
        String from = PHONE + "F";
        // The third byte counts address digits, here 13, not bytes.
        for (int b : new int[]{0, 4, PHONE.length(), 0x91}) pdu.write(b);
        // Each pair is written with its digits swapped. "49" becomes 0x94, and the final "9F"
        // becomes 0xF9.
        for (int i = 0; i + 1 < from.length(); i += 2) pdu.write(Integer.parseInt("" + from.charAt(i + 1) + from.charAt(i), 16));
        // The last header byte is the text length in characters, since each takes 7 bits.
        for (int b : new int[]{0, 0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0, text.length()}) pdu.write(b);
        // acc holds bits not yet written, and bits is how many there are.
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // Puts each character's 7 bits above the pending ones. Only characters below 128 fit
            // in that width.
            acc |= c << bits;
            // Writes every full byte. For "Hi", 'H' (0x48) leaves 7 bits pending, with no byte
            // written. 'i' (0x69) makes acc 0x34C8 with 14 bits, so 0xC8 is written, leaving 0x34
            // and 6 bits.
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) pdu.write(acc & 0xFF);
        }
        // Flushes the last partial byte, e.g. 0x34 for "Hi".
        if (bits > 0) pdu.write(acc);
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    private static Intent slot1() {
        // The slot extra PhoneNumVerificationActivity reads. Without it, the screen reports a
        // missing slot.
        return new Intent().putExtra("PHONE_VERIFY_SIM_SLOT_NUM", 1);
    }

    private RestApiServices api() {
        return new RestApiServices(context);
    }

    private List<String> phones() {
        try {
            // Turns a checked failure into AssertionError, so the helper can run inside await
            // lambdas.
            return api().getPhoneNumbers(prefs.getUserId()).execute().body();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a number, ticks the terms, sends and confirms. */
    private static void send(PhoneNumVerificationActivity screen, String number) {
        TextView input = screen.findViewById(R.id.acPhoneNumVerify);
        // Focuses the field before setting its text, as it would be when a user types.
        shadowOf(screen).setCurrentFocus(input);
        input.setText(number);
        screen.findViewById(R.id.checkBoxAgreeToUseNumber).performClick();
        screen.findViewById(R.id.btnSendPin).performClick();
        yes();
    }

    /** Verified slot 1 and empty slot 2 shown; delete removes the number, and keeps it when the request failed; verify opens the verification screen; Done sends a heartbeat. */
    @Test
    public void phoneNumbersShowDeleteVerifyAndDone() throws Exception {
        loggedIn();
        // Each registering phone gets its own IMEI, derived from its number.
        String phone = "4915123456790", imei = "i" + phone;
        api().phoneRegistration(new PhoneNumRegisterRequest(phone, prefs.getUserId(), imei, "net.norrelia.app.demo")).execute();
        // Every non-digit is stripped from the backend's PIN text.
        String pin = backend.lastSms(phone).replaceAll("\\D", "");
        assertTrue(api().verifyPhoneByPin(new PinVerifyRequest(phone, prefs.getUserId(), pin, imei)).execute().body().isCodeOk());
        prefs.setPhone1(phone);
        PhoneNumRegistrationActivity screen = start(PhoneNumRegistrationActivity.class, null);
        View root = screen.getWindow().getDecorView();

        // The slot label joins title, operator, formatted number and status on separate lines.
        assertEquals("SIM card 1\nOperator 1\n+49 1512 3456790\nVERIFIED", text(root, R.id.sim1Label));
        assertEquals("SIM slot 2 is empty", text(root, R.id.sim2Label));

        // With the backend stopped, the delete request fails.
        backend.stop();
        screen.findViewById(R.id.btnDeletePhone1).performClick();
        yes();
        // After the failure the delete button returns, the number stays, and no toast shows.
        await(() -> screen.findViewById(R.id.btnDeletePhone1).isShown());
        assertEquals(phone, prefs.getPhone1());
        assertNull(ShadowToast.getTextOfLatestToast());
        backend.start();

        screen.findViewById(R.id.btnDeletePhone1).performClick();
        yes();
        // The local number and map are cleared at once. Backend deletion and the heartbeat arrive
        // later, so they are polled.
        assertNull(prefs.getPhone1());
        assertEquals(Map.of(), prefs.getDeviceNumbersMap());
        await(() -> !phones().contains(phone) && prefs.getLastHeartbeatDatetime() > 0);
        assertEquals("Successfully deleted", ShadowToast.getTextOfLatestToast());

        // Slot 1 now shows no number and is unverified.
        assertEquals("SIM card 1\nOperator 1\nNOT VERIFIED", text(root, R.id.sim1Label));
        screen.findViewById(R.id.btnVerifySim1).performClick();
        Intent verify = nextStarted(screen);
        assertEquals(PhoneNumVerificationActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(1, verify.getIntExtra("PHONE_VERIFY_SIM_SLOT_NUM", 0));

        // Resets the time, so a heartbeat from Done can be detected.
        prefs.setLastHeartbeatDatetime(0);
        screen.findViewById(R.id.btnDone).performClick();
        assertTrue(screen.isFinishing());
        await(() -> prefs.getLastHeartbeatDatetime() > 0);
    }

    /** Dial code from IMSI, country dialog, send, wrong PIN error, PIN from SMS verifies and stores the number; typed digits filter the number suggestions. */
    @Test
    public void verifySimNumberByPinSms() throws Exception {
        loggedIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        PhoneNumVerificationActivity screen = start(PhoneNumVerificationActivity.class, slot1());
        // The dial code shows once the screen has resolved the SIM's country.
        await(() -> screen.findViewById(R.id.dialCode).isShown());
        TextView dialCode = screen.findViewById(R.id.dialCode), country = screen.findViewById(R.id.country);
        assertEquals("+49", dialCode.getText().toString());
        assertEquals("Germany", country.getText().toString());

        country.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The country dialog's view is itself the list.
        RecyclerView countries = (RecyclerView) screen.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertTrue(texts(countries).startsWith("Germany (+49)\nAustria (+43)\n"));
        countries.getChildAt(1).performClick();
        assertEquals("+43", dialCode.getText().toString());
        assertEquals("Austria", country.getText().toString());
        // Typing a dial code updates the country shown.
        dialCode.setText("+49");
        assertEquals("Germany", country.getText().toString());

        // The national part without the leading 0. Under +49 it forms PHONE.
        send(screen, "15123456789");
        await(() -> screen.findViewById(R.id.pinVerifyForm).isShown());
        TextView pin = screen.findViewById(R.id.tvPinInput);
        // A wrong PIN sets an error on the field.
        pin.setText("0000");
        screen.findViewById(R.id.btnVerifyPin).performClick();
        await(() -> pin.getError() != null);

        // The backend's real PIN text is packed into a PDU and handed to the receiver, which
        // passes the PIN to the open screen.
        new SmsReceiver().onReceive(context, sms(backend.lastSms(PHONE)));
        await(() -> PHONE.equals(prefs.getPhone1()));
        assertEquals(Map.of(IMSI, PHONE), prefs.getDeviceNumbersMap());
        // Success starts MainActivity and finishes the screen.
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(phones().contains(PHONE) && screen.isFinishing());

        // Suggestions come from the account's verified numbers, one at this point.
        AutoCompletePhonesAdapter suggestions = new AutoCompletePhonesAdapter(context, android.R.layout.select_dialog_item);
        await(() -> suggestions.getCount() == 1);
        // Digits that appear in no number leave no suggestions.
        suggestions.getFilter().filter("0000");
        await(() -> suggestions.getCount() == 0);
    }

    /** 3 local attempts by IMSI block at once; a backend without attempts for the IMEI resets them but refuses the send. */
    @Test
    public void attemptsExceededShowsSupportState() throws Exception {
        loggedIn();
        // Three recorded attempts for this IMSI, before the screen opens.
        for (int i = 0; i < 3; i++) prefs.addPhoneNumberVerifyAttemptByImsi(IMSI, PHONE);
        String exceeded = context.getString(R.string.sim_card_verify_attempts_exceeded);
        PhoneNumVerificationActivity local = start(PhoneNumVerificationActivity.class, slot1());
        await(() -> exceeded.equals(text(local.getWindow().getDecorView(), R.id.tvSimTitle)));
        assertFalse(local.findViewById(R.id.dialCode).isShown());

        String imei = "356938035643999";
        // Fixes slot 0's IMEI, so the screen's requests use the one exhausted below.
        shadowOf(context.getSystemService(TelephonyManager.class)).setImei(0, imei);
        // Five registrations from that IMEI, made without the app id argument.
        for (int i = 0; i < 5; i++) api().phoneRegistration(new PhoneNumRegisterRequest(PHONE, prefs.getUserId(), imei)).execute();
        PhoneNumVerificationActivity remote = start(PhoneNumVerificationActivity.class, slot1());
        // The local count was reset, so the form shows again.
        await(() -> remote.findViewById(R.id.dialCode).isShown());
        send(remote, "15123456789");
        // The backend refuses the send, which brings back the exceeded title.
        await(() -> exceeded.equals(text(remote.getWindow().getDecorView(), R.id.tvSimTitle)));
    }

    /** Without the slot extra an error snackbar shows, and back leaves the screen. */
    @Test
    public void verificationWithoutSlotShowsError() throws Exception {
        loggedIn();
        PhoneNumVerificationActivity screen = start(PhoneNumVerificationActivity.class, null);
        // texts gathers every text under the decor view, the snackbar's included.
        await(() -> texts(screen.getWindow().getDecorView()).contains("Error occurred: SLOT NOT FOUND"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** The text goes out through SmsManager; an empty text gives the failure toast. */
    @Test
    public void composeSmsSends() {
        // reply_to supplies the destination number.
        ComposeSmsActivity screen = start(ComposeSmsActivity.class, new Intent().putExtra("reply_to", "+" + PHONE));
        TextView text = screen.findViewById(R.id.editTextSendSmsText);
        text.setText("Hello");
        screen.findViewById(R.id.btnSendMessage).performClick();

        // Robolectric's SmsManager shadow records the last text sent.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+" + PHONE, sent.getDestinationAddress());
        assertEquals("Hello", sent.getText());
        assertEquals("Message sent to +" + PHONE, ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // The empty case reuses the same, already finishing screen.
        text.setText("");
        screen.findViewById(R.id.btnSendMessage).performClick();
        assertEquals("SMS send failed, please try again later!", ShadowToast.getTextOfLatestToast());
    }

    /** The manifest's receiver gets the SMS; a verification SMS broadcasts its PIN and the balance reload; another SMS only the reload. */
    @Test
    public void incomingSmsBroadcasts() {
        // Sent through the context, so the receiver declared in the manifest runs. The SMS intent
        // itself is the first recorded broadcast, hence three in all and indices 1 and 2.
        context.sendBroadcast(sms("Your verification PIN is 123456"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals(3, sent.size());
        assertEquals(SmsReceiver.SMS_REGISTRATION_PIN_RECEIVED, sent.get(1).getAction());
        assertEquals("123456", sent.get(1).getStringExtra(SmsReceiver.SMS_REGISTRATION_PIN_RECEIVED));
        assertEquals(BalanceFragment.SMS_RECEIVED_BROADCAST, sent.get(2).getAction());
        assertEquals("Your verification PIN is 123456", sent.get(2).getStringExtra(BalanceFragment.PARAM_SMS_MESSAGE));

        shadowOf(context).clearBroadcastIntents();
        // Calling onReceive directly records only what the receiver sends. This text has digits
        // but no PIN match, so only the reload goes out.
        new SmsReceiver().onReceive(context, sms("Meet me at 1234 Main Street"));
        sent = shadowOf(context).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("Meet me at 1234 Main Street", sent.get(0).getStringExtra(BalanceFragment.PARAM_SMS_MESSAGE));
    }
}
