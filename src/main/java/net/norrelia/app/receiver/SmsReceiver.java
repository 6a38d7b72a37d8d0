/*
 * Joins the parts of each incoming SMS into one text, looks for a verification PIN in it, and
 * sends up to two in-app broadcasts: the PIN if one is found, then the full text for the balance
 * screen.
 */
package net.norrelia.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.google.android.gms.common.util.Strings;

import net.norrelia.app.BalanceFragment;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.LogConstants;

/**
 * Receives every incoming SMS: a verification SMS's PIN goes to the verification screen, and each
 * SMS tells the balance to reload.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * Used both as the broadcast action and as the extra key that carries the PIN.
     */
    public static final String SMS_REGISTRATION_PIN_RECEIVED = "net.norrelia.sms_registration_pin_received";

    /**
     * The backend's verification SMS reads "Your verification PIN is 123456".
     */
    public static final String OTP_REGEX = "verification PIN is (\\d{4,6})";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A long SMS arrives in parts, all in one intent.
        StringBuilder text = new StringBuilder();
        for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(part.getMessageBody());
        }
        String message = text.toString();
        Log.d(LogConstants.SMS_RECEIVER, "SMS received: " + message);

        // AppUtils.existOTP gets the pattern whose group captures four to six digits; any
        // non-blank result is treated as the PIN.
        String pin = AppUtils.existOTP(message, OTP_REGEX);
        if (!Strings.isEmptyOrWhitespace(pin)) {
            Log.d(LogConstants.SMS_PARSED, "PIN parsed from SMS");
            // setPackage limits delivery to this app's own receivers.
            context.sendBroadcast(new Intent(SMS_REGISTRATION_PIN_RECEIVED)
                    .putExtra(SMS_REGISTRATION_PIN_RECEIVED, pin)
                    .setPackage(context.getPackageName()));
        }
        // Sent for every SMS, PIN or not, and after the PIN broadcast.
        context.sendBroadcast(new Intent(BalanceFragment.SMS_RECEIVED_BROADCAST)
                .putExtra(BalanceFragment.PARAM_SMS_MESSAGE, message)
                .setPackage(context.getPackageName()));
    }
}
