/*
 * Runs phone-number verification for one SIM slot, picked by an intent extra. It first asks the
 * REST service how many attempts remain for the slot's IMEI and reads the local attempt count for
 * the slot's IMSI, then shows either the number-entry form or a blocked screen with a support
 * button. Sending a number goes through a confirmation dialog, records the attempt, calls the
 * registration endpoint and switches to the PIN form with a 60-second resend countdown. The
 * countdown is derived from a send time kept in preferences, so reopening the screen resumes it. A
 * PIN typed in, or delivered by a local broadcast, is posted to the verify endpoint; on success
 * the number is stored for the slot and the screen closes.
 */
package net.norrelia.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.util.Strings;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.i18n.phonenumbers.NumberParseException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.norrelia.app.adapters.AutoCompletePhonesAdapter;
import net.norrelia.app.pojo.Country;
import net.norrelia.app.pojo.Handset;
import net.norrelia.app.receiver.SmsReceiver;
import net.norrelia.app.rest.dto.PhoneNumRegisterRequest;
import net.norrelia.app.rest.dto.PinVerifyRequest;
import net.norrelia.app.rest.dto.PinVerifyResponse;
import net.norrelia.app.utils.CountryUtils;
import net.norrelia.app.utils.LogConstants;
import net.norrelia.app.utils.TimeHelper;
import net.norrelia.app.worker.HeartbeatWorker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the country list callback, so a country picked in the dialog opened by
 * showDialogCountries fills the dial code field.
 */
public class PhoneNumVerificationActivity extends BaseActivity
        implements CountryFragment.OnListFragmentInteractionListener {

    String TAG = PhoneNumVerificationActivity.class.getSimpleName();

    // Maximum IMSI Sim card can be used with phone (sim card phone number verification) in app : default is 3
    public static final long MAX_PHONE_VERIFY_ATTEMPTS_BY_IMSI = 3;

    // Maximum IMEI Device hardware Id phone number verification attempts for device
    private static final long MAX_PHONE_VERIFY_ATTEMPTS_BY_IMEI = 5;

    /**
     * Single timer behind the once-per-second countdown. startResendCodeTimer cancels it and
     * creates a new one, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer sendPinTimer = new Timer();

    // 60 sec by default
    int resendPinTimeout = 60;
    /**
     * Seconds left before a PIN may be resent. A value equal to resendPinTimeout means no
     * countdown is running. The send button uses this to choose between sending a new code and
     * going straight back to the PIN form.
     */
    int resendPinTimer = resendPinTimeout;

    Handset handset;
    ProgressBar progressBar;

    Button btnSendPin;
    TextInputEditText pinInput;
    private Button btnVerifyPin;

    private CheckBox checkBoxAgreeToUsePhone;
    private LinearLayout resendPinWrapper;
    private TextView resendCodeLabel;
    private Button btnResendPin;

    private LinearLayout phoneEnterForm;
    private EditText dialCode;
    private TextView country;

    /**
     * Loaded once in onCreate and searched by the dial code watcher on every change to find the
     * matching country name.
     */
    private List<Country> countriesWithDialCodesList;
    /**
     * Kept so onListFragmentInteraction can dismiss the dialog once a country has been picked.
     */
    private DialogFragment dialCodesCountriesFragment;

    private AutoCompleteTextView acSimPhone;
    /**
     * Supplies suggestions to the phone field; the phone watcher also checks its list to tell a
     * picked suggestion from free typing.
     */
    private AutoCompletePhonesAdapter adapter = null;
    private ScrollView scrollViewMain;
    private TextView tvSimTitle;
    private TextView tvSubtitleSendPin;
    private ImageView imgSimCard;

    /**
     * Read from the PHONE_VERIFY_SIM_SLOT_NUM extra, or -1 when that extra is absent. Throughout
     * the class, 1 selects SIM 1 data (IMSI, IMEI, stored phone) and any other value selects SIM 2
     * data.
     */
    Integer phoneVerifySimSlotNum;

    LinearLayout pinVerifyForm;
    private TextView tvSubtitleEnterPin;
    /**
     * Number under verification. After a valid send click it holds the dial code and local number
     * joined, with leading zeros and every '+' removed. That is also the form stored as the slot's
     * phone after a successful PIN check.
     */
    String phone;
    /**
     * IMSI of the chosen slot. It keys the local list of attempted numbers and the map of verified
     * numbers.
     */
    private String imsi;

    /**
     * Registered in initPinVerifyForm. Unregistered when the user leaves through navigation and in
     * onDestroy.
     */
    private SmsPinBroadcastReceiver smsPinBroadcastReceiver;

    /**
     * Binds the views and reads the slot, then starts the server attempt check. Both forms start
     * hidden; only the answer to that check makes one of them visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_num_verification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_activity_phone_num_verification);

        handset = new Handset().getInstance(this);
        countriesWithDialCodesList = CountryUtils.getCountriesWithDialCodesList(this);

        // Missing extra gives -1, which the check below treats as fatal for this screen.
        phoneVerifySimSlotNum = getIntent().getIntExtra("PHONE_VERIFY_SIM_SLOT_NUM", -1);

        scrollViewMain = findViewById(R.id.scrollViewMainPhoneNumVerify);

        phoneEnterForm = findViewById(R.id.phoneEnterForm);
        phoneEnterForm.setVisibility(View.GONE);

        country = findViewById(R.id.country);
        dialCode = findViewById(R.id.dialCode);

        btnSendPin = findViewById(R.id.btnSendPin);

        resendPinWrapper = findViewById(R.id.resendCodeWrapper);
        resendPinWrapper.setVisibility(View.GONE);
        resendCodeLabel = findViewById(R.id.resendCodeLabel);
        btnResendPin = findViewById(R.id.btnResendCode);

        acSimPhone = findViewById(R.id.acPhoneNumVerify);

        tvSimTitle = findViewById(R.id.tvSimTitle);
        tvSubtitleSendPin = findViewById(R.id.tvSubtitleSendPin);

        imgSimCard = findViewById(R.id.imgSimCard);

        pinVerifyForm = findViewById(R.id.pinVerifyForm);

        // Without a slot there is no IMSI or IMEI to verify. Setup stops after a message, so the
        // remaining views stay unbound and no network check is made.
        if (phoneVerifySimSlotNum == -1) {
            View rootView = findViewById(android.R.id.content);
            Snackbar.make(rootView, "Error occurred: SLOT NOT FOUND", Snackbar.LENGTH_LONG).show();
            return;
        }

        // Any slot value other than 1 reads the SIM 2 IMSI.
        imsi = phoneVerifySimSlotNum == 1 ? handset.getSim1_IMSI() : handset.getSim2_IMSI();

        checkBoxAgreeToUsePhone = findViewById(R.id.checkBoxAgreeToUseNumber);

        tvSubtitleEnterPin = findViewById(R.id.tvSubtitleEnterPin);

        pinInput = findViewById(R.id.tvPinInput);
        btnVerifyPin = findViewById(R.id.btnVerifyPin);

        progressBar = findViewById(R.id.progressBar);

        // Check is it allowed to input phone number
        checkIsAllowedPhoneNumberVerification(imsi);
    }

    /**
     * Shows the entry form and wires its fields. The order of prefills matters: the IMSI country
     * sets the dial code first, and a number already stored for this slot then overwrites both the
     * dial code and the local part.
     */
    private void initPhoneEnterForm() {

        phoneEnterForm.setVisibility(View.VISIBLE);

        country.setOnClickListener(view -> showDialogCountries());

        dialCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            /**
             * Called when the text of the dialCode {@link TextView} is changed, preset a default +
             * and shows the country matching the dial code
             * @param s
             * @param start
             * @param before
             * @param count
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps a '+' in an emptied field. Setting it fires this callback again with
                // length one, which moves the cursor after the '+' so further digits land behind
                // it.
                if (s.length() == 0) {
                    dialCode.setText("+");
                } else if (s.length() == 1 && s.charAt(0) == '+') {
                    dialCode.setSelection(dialCode.length());
                }

                // The lookup runs on every change, partial codes included, so the label reads
                // "Dial code unknown" until the typed text matches a known dial code.
                Country c = CountryUtils.getCountryByDialCode(PhoneNumVerificationActivity.this, String.valueOf(s), countriesWithDialCodesList);
                country.setText(c != null ? c.getName() : "Dial code unknown");
            }
        });

        // Sets dial code according to IMSI
        // Note: a stored phone number for the slot overrides the default set here
        adapter = new AutoCompletePhonesAdapter(this,
                            android.R.layout.select_dialog_item);

        // The country can only be derived from a readable IMSI. In that case focus also moves to
        // the number field, and the dial code stays as typed when no country matches.
        if (!Strings.isEmptyOrWhitespace(imsi)) {

            Country countryByIMSI = CountryUtils.getCountryByIMSI(imsi, this);

            if (countryByIMSI != null) {
                dialCode.setText("+" + countryByIMSI.getDialCode());
            }

            acSimPhone.requestFocus();
        }

        // A threshold of 1 makes suggestions appear after the first typed character.
        acSimPhone.setThreshold(1);

        acSimPhone.setAdapter(adapter);

        Log.d(LogConstants.PREFS_PHONE_1, TAG + "_onCreate_" + "PREFS PHONE 1 = " + getPrefs().getPhone1());
        Log.d(LogConstants.PREFS_PHONE_2, TAG + "_onCreate_" + "PREFS PHONE 2 = " + getPrefs().getPhone2());

        // Stored number for this slot, read by the same 1-or-other rule as the IMSI.
        phone = phoneVerifySimSlotNum == 1 ? getPrefs().getPhone1() : getPrefs().getPhone2();

        // Splits a stored number into dial code and local part. A parse failure leaves both fields
        // as they were and marks the phone field with an error instead.
        if (!Strings.isEmptyOrWhitespace(phone)) {
            try {
                dialCode.setText(CountryUtils.getCountryDialCodeFromPhoneNumber(phone));
                acSimPhone.setText(CountryUtils.clearLeadingZerosAndCountryCode(phone));
            } catch (NumberParseException e) {
                e.printStackTrace();
                acSimPhone.setError("Number invalid");
            } catch (Exception e) {
                e.printStackTrace();
                acSimPhone.setError("Phone number error for selected country");
            }
        }

        // Reformats the phone field when its text comes from code or from a picked suggestion,
        // moving the country code into the dial code field.
        acSimPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                // While the field has focus, text that matches no suggestion means the user is
                // still typing, so nothing is reformatted mid-entry.
                if (getCurrentFocus() == acSimPhone) {

                    if (!adapter.getListData().contains(s.toString())) {
                        // User is currently typing, not choosing item from dialog
                        return;
                    }
                }

                try {

                    String clearedPhone = CountryUtils.clearLeadingZerosAndCountryCode(acSimPhone.getText().toString());
                    String countryDialCodeFromPhoneNumber = CountryUtils.getCountryDialCodeFromPhoneNumber(acSimPhone.getText().toString());

                    // When the chosen text equals the slot's stored number, the split is taken
                    // from phone itself; otherwise it is taken from the field text.
                    if (acSimPhone.getText().toString().trim().equals(phone)) {

                        clearedPhone = CountryUtils.clearLeadingZerosAndCountryCode(phone);
                        countryDialCodeFromPhoneNumber = CountryUtils.getCountryDialCodeFromPhoneNumber(phone);
                        acSimPhone.setText(clearedPhone);
                        dialCode.setText(countryDialCodeFromPhoneNumber);

                    } else {
                        acSimPhone.setText(clearedPhone);
                        dialCode.setText(countryDialCodeFromPhoneNumber);
                    }

                } catch(Exception e) {
                    // Any parse error leaves the field unchanged; only the stack trace is printed.
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The keyboard Done action, or an Enter key reported as IME_NULL, runs the same path as
        // tapping the send button.
        acSimPhone.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL) {
                btnSendPin.callOnClick();
                return true;
            }
            return false;
        });

        String permission_verification_phone_description = getResources().getString(R.string.permission_verification_phone_description);

        // Checkbox label in HTML, built from string resources, with one link to the terms and one
        // to the privacy policy.
        String text = permission_verification_phone_description + " <a href=" + getString(R.string.link_terms) + ">" + getString(R.string.action_terms) + "</a>"
                + " & " +
                "<a href=" + getString(R.string.link_privacy) + ">" + getString(R.string.action_policy) + "</a>";

        Spanned spanned;

        // FROM_HTML_MODE_LEGACY exists from API 24; older releases use the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(text);
        }

        checkBoxAgreeToUsePhone.setText(spanned);
        // LinkMovementMethod makes the two anchors in the label respond to taps.
        checkBoxAgreeToUsePhone.setMovementMethod(LinkMovementMethod.getInstance());

        btnSendPin.setOnClickListener(view -> {

            try {

                // Is agreed to terms
                boolean isTermsOfServiceAccepted = checkBoxAgreeToUsePhone.isChecked();

                // Sending is refused until the box is ticked. The error is set on the checkbox and
                // the page scrolls fully down.
                if (!isTermsOfServiceAccepted) {

                    checkBoxAgreeToUsePhone.setError("Must agree to terms");
                    scrollViewMain.fullScroll(View.FOCUS_DOWN);

                    return;
                }

                // A value equal to the timeout means no countdown, so the number is validated and
                // a new code is sent. Otherwise a code was sent within the last minute, and the
                // PIN form is simply reopened.
                if (resendPinTimer == resendPinTimeout) {

                    String checkedPhoneNumber = dialCode.getText().toString().trim() + acSimPhone.getText().toString().trim();

                    if (CountryUtils.checkIsValidNumber(checkedPhoneNumber)) {

                        // Joins the dial code text and the local digits, validates them, then
                        // strips leading zeros and all '+' signs; this stored form is what is sent
                        // and compared.
                        phone = CountryUtils.clearLeadingZeros(checkedPhoneNumber).replaceAll("\\+", "");

                        // Check dual simcard is using same phone numbers
                        if (handset.isDualSIM() && (
                                (phoneVerifySimSlotNum == 1 && phone.equals(getPrefs().getPhone2())) ||
                                        (phoneVerifySimSlotNum != 1 && phone.equals(getPrefs().getPhone1()))
                        )) {
                            // On a dual-SIM handset, a number already stored for the other slot is
                            // rejected, so the two slots cannot share one number.
                            acSimPhone.setError("Number already registered for slot " + (phoneVerifySimSlotNum == 1 ? 2 : 1));
                            return;
                        }

                        // Listen for the incoming verification SMS
                        startSmsRetriever();

                        // At first, send verification code to phone number for verification
                        sendVerificationCode(phone);
                    }
                } else {
                    // Phone number already sent before, only remaining part is enter pin
                    // And number still not expired (1 min waiting protection)
                    initVerificationForm();
                }

            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());

                // The parse exception message is shown as the field error.
                acSimPhone.setError(e.getMessage());
            }  catch(Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Send pin exception verify");
                // Other failures are logged and their message shown on the phone field.
                acSimPhone.setError(e.getMessage());
            }
        });

    }

    /**
     * Runs on every sendVerificationCode call, before the confirmation dialog appears. It wires
     * the PIN field, sets the resend click handler and registers the SMS PIN receiver.
     */
    private void initPinVerifyForm() {

        // Add on text change event listener for pin enter form
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Four or more characters enable the verify button; fewer grey it out again.
                if(s.length() > 3){
                    setBorderedButtonEnabled(btnVerifyPin ,true);
                } else {
                    setBorderedButtonEnabled(btnVerifyPin, false);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Resending reuses phone and goes through the same confirmation dialog as the first send.
        btnResendPin.setOnClickListener(view -> {
            // Phone number already sent before, only remaining part is enter pin
            sendVerificationCode(phone);
        });

        // Resend label and visibility are refreshed before the receiver is set up.
        initResendCode();

        // Registering PIN parser receiver, replacing one registered before
        unregisterPinSmsBroadcastReceiver();
        // The previous receiver was unregistered first, so repeated calls leave one registration.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsReceiver.SMS_REGISTRATION_PIN_RECEIVED);
        smsPinBroadcastReceiver = new SmsPinBroadcastReceiver();
        ContextCompat.registerReceiver(this, smsPinBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Decides between the entry form and the blocked screen. It combines the server's remaining
     * count for the slot's IMEI with the local attempt count kept per IMSI.
     */
    private void checkIsAllowedPhoneNumberVerification(String imsi) {

        progressBar.setVisibility(View.VISIBLE);

        // IMEI of the chosen slot, by the same 1-or-other rule.
        String imeiToVerifyPhone = phoneVerifySimSlotNum == 1 ? handset.getSim1_IMEI() : handset.getSim2_IMEI();

        // Checks remaining attempts by IMEI
        getRestApiServices(this).verifyPinAttemptsForImei(imeiToVerifyPhone)
                .enqueue(new Callback<Long>() {
                    @Override
                    public void onResponse(Call<Long> call, Response<Long> response) {

                        // The progress bar is hidden as soon as any response arrives.
                        progressBar.setVisibility(View.GONE);

                        if (response.isSuccessful()) {

                            Long remainingAttempts = response.body();

                            // When the server reports zero remaining attempts for this IMEI, the
                            // IMSI's stored attempt list is replaced with an empty one. The local
                            // count read just below is then zero.
                            if(remainingAttempts != null && remainingAttempts == 0){
                                // Remove verification by Imsi cache value
                                Map<String, ArrayList<String>> phoneNumberVerifyCounterByImsiMap = getPrefs().getPhoneNumberVerifyCounterByImsiMap();
                                // No map is stored yet before the first attempt.
                                if(phoneNumberVerifyCounterByImsiMap == null) {
                                    phoneNumberVerifyCounterByImsiMap = new HashMap<>();
                                }
                                phoneNumberVerifyCounterByImsiMap.put(imsi, new ArrayList<>());
                                getPrefs().setPhoneNumberVerifyCounterByImsiMap(phoneNumberVerifyCounterByImsiMap);
                            }

                            // Validate attempts by IMSI
                            long phoneNumberVerifyTries = getPrefs().getPhoneNumberVerifyCountByImsi(imsi);

                            // The blocked screen appears only when the local count reaches a limit
                            // and no countdown is running (timer value of 60 or more). With limits
                            // of 3 and 5, the count condition holds from 3 tries. While a
                            // countdown runs, the entry form is still shown, so the code from the
                            // last send can be entered.
                            if((phoneNumberVerifyTries >= MAX_PHONE_VERIFY_ATTEMPTS_BY_IMSI
                                    || phoneNumberVerifyTries >= MAX_PHONE_VERIFY_ATTEMPTS_BY_IMEI) &&
                                    getCurrentSendPinTimerValue() >= resendPinTimeout) {
                                // Display not allowed pin verification form
                                initNumbersOfPinVerifyExceeded();
                            } else {
                                // Continue pin verification here
                                initPhoneEnterForm();
                            }

                        } else {
                            // An unsuccessful status is only logged; neither form becomes visible.
                            Log.e(TAG, "checkIsAllowedPhoneNumberVerification error onResponse : " + response.toString() + " " + response.message());
                        }

                    }

                    @Override
                    public void onFailure(Call<Long> call, Throwable t) {
                        // A transport failure is only logged.
                        Log.e(TAG, "checkIsAllowedPhoneNumberVerification error onFailure : " + t.getMessage());
                    }
                });
    }

    /** Start Sms Retriever */
    private void startSmsRetriever() {

        // Starts the SMS Retriever client, which waits up to five minutes for one matching
        // message. Both result listeners are empty, so success or failure here changes nothing on
        // screen.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Updates pin verification label, and sets timer for current selected sim slot phone verification
     */
    private void initResendCode() {

        // Seconds left, derived from the persisted send time. For example, 20 s after a send this
        // gives 40, and with no send or an expired one it gives 60. The wrapper hidden below is
        // shown whenever a countdown runs or the PIN form is visible, and the resend button only
        // on the PIN form.
        resendPinTimer = getCurrentSendPinTimerValue();

        // Still not time expired for resending pin code
        if(resendPinTimer < resendPinTimeout) {

            // Current countdown time applied for current label
            startResendCodeTimer(resendPinTimer);

            // Set phone number by slot
            String phoneNumber = getPrefs().getLastPhoneNumberVerifyAttemptByImsi(imsi);

            // Applies only while a countdown is running. The fields are filled with the last
            // number attempted on this IMSI and locked until the countdown reaches zero, so the
            // pending code matches what is shown.
            if(phoneNumber != null) {
                try {
                    dialCode.setText(CountryUtils.getCountryDialCodeFromPhoneNumber(phoneNumber));
                    acSimPhone.setText(CountryUtils.clearLeadingZerosAndCountryCode(phoneNumber));

                    // Once pin was send, dial code and phone number can't be changed for current slot
                    this.country.setEnabled(false);
                    this.dialCode.setEnabled(false);
                    this.acSimPhone.setEnabled(false);

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // If code was not send (didn't counted) than display "send" button, else show countdown and resend code button
        resendPinWrapper.setVisibility(resendPinTimer >= resendPinTimeout && pinVerifyForm.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);

        // Show resend code button by pin verify confirmation screen
        btnResendPin.setVisibility(pinVerifyForm.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);

        // Shows the current value immediately; ticks from startResendCodeTimer keep it updated
        // afterwards.
        updateResendCodeLabelValue();
    }

    /**
     * Returns the seconds still to wait before resending, in the range 0 to 60, where 60 also
     * means free to send.
     */
    private int getCurrentSendPinTimerValue() {

        long pinVerificationLastTimeSent = getPrefs().getPinVerificationLastTimeSent();
        long millis = System.currentTimeMillis();
        // A stored 0 means never sent, or reset after a successful verification. Substituting the
        // current time makes the difference zero.
        long diffMillis = millis - (pinVerificationLastTimeSent == 0 ? millis : pinVerificationLastTimeSent);
        int diffSec = resendPinTimeout;

        // Time not expired yet for resend PIN
        if(diffMillis <= resendPinTimeout * 1000) {
            // Integer division floors the elapsed seconds. Examples: 59.5 s elapsed gives 60 - 59
            // = 1; exactly 60 s gives 0; anything longer skips this branch and keeps 60.
            diffSec = resendPinTimeout - (int) (diffMillis / 1000);
        }

        return diffSec;
    }

    /**
     * Disables sending, prepares the PIN form and asks for confirmation. Only the positive answer
     * records an attempt and calls the registration endpoint.
     */
    private void sendVerificationCode(String phoneNumber) {

        // Stays disabled until the dialog is declined or cancelled, or the request finishes.
        btnSendPin.setEnabled(false);

        // Visual effects init here rather on response method because of
        // multiple allowed invocations inside confirmation dialog
        initPinVerifyForm();

        // The internationally formatted number appears in bold in the dialog message.
        String formattedNumber = "<b>" + CountryUtils.formatPhoneNumberInternational(phoneNumber) + "</b>";

        new AlertDialog.Builder(PhoneNumVerificationActivity.this)
                .setTitle(getString(R.string.sim_card_number_verify_confirm))
                .setMessage(Html.fromHtml(getString(R.string.sim_card_number_verify_confirm_send) + "<br/>" + formattedNumber))
                .setIcon(R.drawable.ic_sim_card_black_24dp)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    progressBar.setVisibility(View.VISIBLE);

                    // The request carries the number, the stored user id, the slot's IMEI and the
                    // application id.
                    PhoneNumRegisterRequest phoneNumRegisterRequest = new PhoneNumRegisterRequest(
                            phoneNumber,
                            Long.valueOf(getPrefs().getUserId()),
                            phoneVerifySimSlotNum == 1 ? handset.getSim1_IMEI() : handset.getSim2_IMEI(),
                            BuildConfig.APPLICATION_ID
                    );

                    // Add phone number for verification
                    getPrefs().addPhoneNumberVerifyAttemptByImsi(imsi, phoneNumber);

                    // The attempt was added to this IMSI's list just before the request, so it
                    // counts toward the local limit even if the call then fails.
                    getRestApiServices(this).phoneRegistration(phoneNumRegisterRequest)
                            .enqueue(new Callback<String>() {
                                @Override
                                public void onResponse(Call<String> call, Response<String> response) {

                                    btnSendPin.setEnabled(true);

                                    // The send time is persisted so the countdown survives
                                    // reopening. The PIN form opens if still hidden, and the
                                    // countdown restarts from the full 60 s.
                                    if (response.isSuccessful()) {

                                        // Remember pin sent time for re-sending pin accordingly
                                        getPrefs().setPinVerificationLastTimeSent(System.currentTimeMillis());

                                        // If was requesting new countdown, reset PIN form first
                                        if (pinVerifyForm.getVisibility() == View.GONE) {
                                            // Send button was clicked (initially) or resend code clicked
                                            initVerificationForm();
                                        }

                                        // Start countdown for resending pin code
                                        startResendCodeTimer(resendPinTimeout);

                                    } else {

                                        // A 403 shows the server's error body text, then switches
                                        // to the blocked screen.
                                        if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {

                                            Log.e(TAG, "Error onResponse sendVerificationCode : " + response.message());

                                            try {
                                                View rootView = findViewById(android.R.id.content);
                                                Snackbar.make(rootView, "Pin send error! Message: " + response.errorBody().string(), Snackbar.LENGTH_LONG).show();

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            initNumbersOfPinVerifyExceeded();

                                        } else {

                                            // Sent phone number code fatal error on response
                                            View rootView = findViewById(android.R.id.content);
                                            // Any other status only shows a retry message; the
                                            // form stays as it is.
                                            Snackbar.make(rootView, "Phone number verification error, try again ", Snackbar.LENGTH_LONG).show();

                                            btnSendPin.setEnabled(true);
                                        }
                                    }

                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure(Call<String> call, Throwable t) {

                                    // On a transport failure the button is re-enabled and the
                                    // progress bar hidden before the message.
                                    btnSendPin.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);

                                    View rootView = findViewById(android.R.id.content);
                                    Snackbar.make(rootView, "Phone number verification request error, try again ", Snackbar.LENGTH_LONG).show();
                                }
                            });
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    // Declining or dismissing the dialog only re-enables sending; no attempt is
                    // recorded and no request is made.
                    btnSendPin.setEnabled(true);
                }).setOnCancelListener(dialog -> {
                    btnSendPin.setEnabled(true);
                })
                .show();
    }

    /**
     * Swaps the entry form for the PIN form, fixes which number is being verified and wires the
     * verify button. Each call replaces the previous click handler.
     */
    final void initVerificationForm() {

        // Entering confirmation code screen
        phoneEnterForm.setVisibility(View.GONE);
        pinVerifyForm.setVisibility(View.VISIBLE);

        // Use latest phone number from local cache rather on current user input
        // Button isn't active normally once code was sent
        String lastPhoneNumberVerifyAttempt = getPrefs().getLastPhoneNumberVerifyAttemptByImsi(imsi);
        // The last attempted number is used only while a countdown runs; otherwise phone keeps its
        // current value. Reopening 20 s after a send leaves 40 s, so the number actually sent is
        // shown even if the field now differs.
        phone = lastPhoneNumberVerifyAttempt != null && getCurrentSendPinTimerValue() < resendPinTimeout ? lastPhoneNumberVerifyAttempt : phone;

        // Subtitle for enter PIN code
        String formattedNumber = CountryUtils.formatPhoneNumberInternational(phone);
        // Falls back to the raw number when formatting returns null.
        String subTitle = getString(R.string.enter_verification_code_description) + " <b>" + (formattedNumber != null ? formattedNumber : phone) + "</b>";
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(subTitle, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(subTitle);
        }

        tvSubtitleEnterPin.setText(spanned);
        pinInput.requestFocus();
        // Clears any earlier PIN; the PIN watcher then disables the verify button, since the
        // length drops to zero.
        pinInput.setText(null);

        progressBar.setVisibility(View.GONE);

        // Populates resend pin label value, forms visibility, resend button visibility
        initResendCode();

        btnVerifyPin.setOnClickListener(view -> {

            progressBar.setVisibility(View.VISIBLE);

            // Send pin number verification here!
            String imeiForVerification = phoneVerifySimSlotNum == 1 ? handset.getSim1_IMEI() : handset.getSim2_IMEI();

            // Sends the number, the typed PIN and the slot IMEI; the second argument is passed as
            // null.
            PinVerifyRequest pinVerifyRequest = new PinVerifyRequest(phone, null, pinInput.getText().toString(), imeiForVerification);

            getRestApiServices(this).verifyPhoneByPin(pinVerifyRequest)
                    .enqueue(new Callback<PinVerifyResponse>() {
                        @Override
                        public void onResponse(Call<PinVerifyResponse> call, Response<PinVerifyResponse> response) {

                            progressBar.setVisibility(View.GONE);

                            // Success needs both an HTTP success status and a body whose isCodeOk
                            // is true.
                            if (response.isSuccessful() && response.body().isCodeOk()) {

                                // Store verified phone number and imsi SIM for the slot in app
                                if(phoneVerifySimSlotNum == 1) {
                                    // Slot values 1 and 2 each store their phone and IMSI mapping;
                                    // other values store nothing here.
                                    getPrefs().setPhone1(phone);
                                    String imsi1 = handset.getSim1_IMSI();
                                    updateVerifiedPhones(phone, imsi1);
                                }

                                if(phoneVerifySimSlotNum == 2) {
                                    getPrefs().setPhone2(phone);
                                    String imsi2 = handset.getSim2_IMSI();
                                    updateVerifiedPhones(phone, imsi2);
                                }

                                // Send immediate heartbeat
                                HeartbeatWorker.sendHeartbeatManually(PhoneNumVerificationActivity.this);

                                // If was single simcard starts MainActivity HOME PAGE
                                // else returns to the same page where verification for second sim slot required
                                boolean isInSimStateReady = handset.isSim1Ready() ^ handset.isSim2Ready();
                                boolean hasOtherPhoneSet = getPrefs().getPhone1() != null && getPrefs().getPhone2() != null;
                                // The main page opens for a single-SIM handset, when exactly one
                                // SIM is ready (the XOR above), or once both slots have a stored
                                // number. Otherwise finish returns to the previous screen so the
                                // other slot can be verified.
                                if (
                                        !handset.isDualSIM() || isInSimStateReady || hasOtherPhoneSet
                                ) {
                                    // Go to main page and removes back history stack
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    // CLEAR_TOP removes activities stacked above an existing main
                                    // page instance.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }

                                // Current selected sim slot phone number verified SUCCESS (PIN code correct)
                                // Reset pin countdown for resending pin code
                                resendPinTimer = resendPinTimeout;
                                // Clearing the send time makes getCurrentSendPinTimerValue return
                                // 60, so the next slot starts with no countdown.
                                getPrefs().setPinVerificationLastTimeSent(0);

                                finish();

                            } else {

                                Log.e(TAG, "verifyPhoneByPin error onResponse PinVerifyResponse : " + response.message());
                                // An error status and a false isCodeOk both end here with the same
                                // field error.
                                pinInput.setError("Verify PIN incorrect, try again ");
                            }
                        }

                        @Override
                        public void onFailure(Call<PinVerifyResponse> call, Throwable t) {

                            Log.e(TAG, "verifyPhoneByPin error onFailure PinVerifyResponse : " + t.getMessage());

                            View rootView = findViewById(android.R.id.content);
                            Snackbar.make(rootView, "Phone number verify PIN request error, try again ", Snackbar.LENGTH_LONG).show();

                            // A transport failure shows both a snackbar and an error on the PIN
                            // field.
                            pinInput.setError("Phone number verify PIN request error ");
                        }
                    });
        });
    }

    /**
     * Building no more attempts to verification by selected sim slot
     */
    final void initNumbersOfPinVerifyExceeded() {

        // Reuses the entry form as the blocked screen. Its inputs, checkbox and resend controls
        // are hidden, and the title and subtitle are replaced.
        phoneEnterForm.setVisibility(View.VISIBLE);

        tvSimTitle.setText(R.string.sim_card_verify_attempts_exceeded);
        tvSimTitle.setTextColor(getResources().getColor(R.color.colorReddish));

        imgSimCard.setVisibility(View.GONE);

        tvSubtitleSendPin.setText(R.string.sim_card_verify_attempts_exceeded_description);

        country.setVisibility(View.GONE);
        dialCode.setVisibility(View.GONE);
        acSimPhone.setVisibility(View.GONE);

        checkBoxAgreeToUsePhone.setVisibility(View.GONE);

        btnResendPin.setVisibility(View.GONE);
        resendCodeLabel.setVisibility(View.GONE);

        btnSendPin.setText(R.string.contact_support);
        // The send button is repurposed to open a support email draft.
        btnSendPin.setOnClickListener(view -> {

            // Send email to support
            ArrayList<String> counterForCurrentImsi = getPrefs().getPhoneNumberVerifyCounterByImsiMap().get(imsi);

            // ACTION_VIEW with a mailto URI. The body holds the account email and the last number
            // in this IMSI's attempt list, or an empty string when that list is missing or empty.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
            String uriText =
                    "mailto:" + "info@vendor.example" +
                            "?subject=Pin verification exceeded" +
                            "&body=Enter short explanation how pin verification exceeded for this sim card or slot" + "\r\n" +
                            "\r\n" + "Account: " + getPrefs().getEmail() +
                            "\n" + "Phone number: " + (counterForCurrentImsi != null && !counterForCurrentImsi.isEmpty() ? counterForCurrentImsi.get(counterForCurrentImsi.size()-1) : "") +
                            "";

            Uri uri = Uri.parse(uriText);

            emailIntent.setData(uri);
            startActivity(emailIntent);
        });
    }

    /**
     * Handler to make UI changes based on time.
     */
    final void startResendCodeTimer(int resendPinTimer) {

        // Cancels any earlier timer so only one countdown ticks. A fresh Timer is needed because a
        // cancelled one rejects new tasks.
        sendPinTimer.cancel(); //cancel any existing timers
        sendPinTimer.purge();
        sendPinTimer = new Timer(); //create a new timer.

        // Resending stays disabled for the whole countdown.
        btnResendPin.setEnabled(false);

        // Clamps the start value. Zero, negative values and values above the timeout become 60,
        // while for example 40 stays 40.
        this.resendPinTimer = resendPinTimer <= 0 || resendPinTimer > resendPinTimeout ? resendPinTimeout : resendPinTimer;

        // Create handler for time counter (seconds)
        final Handler handler = new Handler();

        // Runs through the handler created above, so the view updates happen on the thread that
        // called this method rather than on the timer thread.
        final Runnable updateTimeCountdown = () -> {
            // This is called on the UI thread
            if (this.resendPinTimer > 0) {
                // One second per tick; from 60, reaching 0 takes 60 ticks, and the tick after that
                // ends the countdown.
                this.resendPinTimer--;
            } else {

                // At zero, resending and the number fields that initResendCode locked are enabled
                // again.
                btnResendPin.setEnabled(true);

                country.setEnabled(true);
                dialCode.setEnabled(true);
                acSimPhone.setEnabled(true);

                // Resetting to the timeout value marks no countdown, so the next send click
                // validates and sends a new code.
                this.resendPinTimer = resendPinTimeout;

                sendPinTimer.cancel();
                sendPinTimer.purge();

            }

            // Update view label
            updateResendCodeLabelValue();
        };

        // Schedule timer task
        sendPinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task only posts the runnable; it is scheduled with no delay and then every
                // 1000 ms.
                if (PhoneNumVerificationActivity.this.resendPinTimer <= resendPinTimeout) {
                    handler.post(updateTimeCountdown);
                }
            }
        }, 0, 1000);
    }

    private void updateResendCodeLabelValue() {
        // The wait is shown through TimeHelper, which formats the remaining seconds.
        resendCodeLabel.setText("Code didn't received? Please wait " + TimeHelper.formatSecondsToMinutes(resendPinTimer));
    }

    /**
     * Records the verified number per IMSI in a stored map, creating the map when none exists.
     * Verifying the same SIM again overwrites its earlier number.
     */
    final void updateVerifiedPhones(String phone, String imsi) {

        Map<String, String> deviceNumbersMap = getPrefs().getDeviceNumbersMap();

        if(deviceNumbersMap == null) {
            deviceNumbersMap = new HashMap<>();
        }

        deviceNumbersMap.put(imsi, phone);

        getPrefs().setDeviceNumbersMap(deviceNumbersMap);
    }

    /**
     * Shows a dialog-fragment with pre list of all dialable countries to select the country from.
     */
    private void showDialogCountries() {

        // A new fragment is created on each call; the field keeps the latest one for dismissal.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        this.dialCodesCountriesFragment = CountryFragment.newInstance();
        this.dialCodesCountriesFragment.show(fragmentTransaction, "dialog");
    }

    /**
     * Sets button normal or greyed accordingly to bordered
     * @param boolEnable
     */
    private void setBorderedButtonEnabled(Button button, boolean boolEnable) {

        // Enabled state, background and text color change together, so the button's look matches
        // whether it responds.
        button.setEnabled(boolEnable);
        button.setBackgroundResource(boolEnable ? R.drawable.button_bordered_accent : R.drawable.button_bordered_light_grey);
        button.setTextColor(ContextCompat.getColor(this, boolEnable ? R.color.colorAccent : R.color.colorGreyLight));
    }

    /**
     * Fills the dial code from the picked country and closes the dialog.
     */
    @Override
    public void onListFragmentInteraction(Country country) {

        Log.d("SMS Profit", "SELECTED COUNTRY: " + country.getName());
        // Setting the dial code fires its watcher, which also sets a label. The name is then set
        // directly, so the picked country is what is shown.
        dialCode.setText( "+" + country.getDialCode());
        this.country.setText(country.getName());
        // The dialog is dismissed through the field set by showDialogCountries.
        dialCodesCountriesFragment.dismiss();

        // Set cursor at the last position
        dialCode.setSelection(dialCode.getText().toString().trim().length());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no ticks are posted for this destroyed screen.
        sendPinTimer.cancel();
        unregisterPinSmsBroadcastReceiver();
    }

    /**
     * Delegates to onSupportNavigateUp, so the hardware back key and the toolbar up arrow behave
     * the same.
     */
    @Override
    public void onBackPressed() {
        // Back pressed button used same actions as Home button clicked
        onSupportNavigateUp();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaves when the entry form is visible or the PIN form is hidden. From the PIN form, it
        // goes back to the entry form instead and refreshes the resend state.
        if(phoneEnterForm.getVisibility() == View.VISIBLE || pinVerifyForm.getVisibility() == View.GONE) {
            // Leave the screen
            unregisterPinSmsBroadcastReceiver();
            finish();
            return true;
        } else {
            // Return to send sms code form
            phoneEnterForm.setVisibility(View.VISIBLE);
            pinVerifyForm.setVisibility(View.GONE);
            // Recomputes the countdown, locked fields and visibility for the entry form.
            initResendCode();
            return false;
        }
    }

    private void unregisterPinSmsBroadcastReceiver() {

        // Unregister pin broadcast receiver
        if (smsPinBroadcastReceiver != null) {
            try {
                // The field is never cleared after unregistering, so a second call can throw
                // IllegalArgumentException; that exception and any other are ignored.
                this.unregisterReceiver(smsPinBroadcastReceiver);
            } catch (Exception e) {}
        }
    }

    /**
     * Inner class, so it can fill the PIN field and press the verify button of this activity.
     */
    public class SmsPinBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The PIN is read from an extra whose key is the same constant as the action.
            if (SmsReceiver.SMS_REGISTRATION_PIN_RECEIVED.equals(intent.getAction())) {

                String parsedPin = intent.getStringExtra(SmsReceiver.SMS_REGISTRATION_PIN_RECEIVED);

                // A non-empty PIN is filled in and verified at once, without a manual tap.
                if(parsedPin != null && !parsedPin.isEmpty()) {
                    pinInput.setText(parsedPin);
                    btnVerifyPin.performClick();
                }
            }
        }
    }
}
