/*
 * Wraps the app's default SharedPreferences with typed getters and setters for account data, SIM
 * phone numbers, payout figures, verification state and heartbeat timing. Each setter writes with
 * apply, so the in-memory value changes at once and the disk write follows in the background. Two
 * maps, device numbers and verification attempts per IMSI, are stored as Gson JSON strings and
 * decoded again on every read. A logout clears everything except the intro flag and those two
 * maps, which setLoggedOut reads first and writes back after the clear.
 */
package net.norrelia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.util.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class PrefsUtils {
    /**
     * These string values are the keys actually stored on the device. Renaming one leaves any data
     * saved under the old key unread.
     */
    private static final String PREFS_FCM_TOKEN = "fcm_token";
    private static final String PREFS_PHONE_SIM_1 = "phone_number_1";
    private static final String PREFS_PHONE_SIM_2 = "phone_number_2";
    private static final String PREFS_LAST_BALANCE_VALUE = "last_balance_value";
    private static final String PREFS_SIM_CHANGED = "sim_changed";
    private static final String PREFS_PER_RECEIVED_SMS_AMOUNT = "received_sms_smount";
    private static final String PREFS_PAYOUT_MIN_AMOUNT = "payout_minimum_amount";
    private static final String PREFS_PASSWORD = "password";
    private static final String PREFS_LANGUAGE = "language";
    private static final String PREFS_DO_NOT_SHOW_APP_PHONE_REMINDER = "do_not_show_app_phone_reminder";
    private static final String PREFS_EMAIL_VERIFIED = "email_verified";
    private static final String PREFS_PHONE_NUMBERS_VERIFY_PROMPTED = "phone_numbers_verify_prompted";
    private static final String PREFS_REMOTE_IP = "ipv4";
    private static final String PREFS_USER_ID = "userId";
    private static final String PREFS_LOGGED_OUT = "logged_out";
    private static final String PREFS_JSON_DEVICE_NUMBERS_MAP = "prefs_json_device_numbers_map";
    private static final String PREFS_PHONE_NUMBERS_VERIFY_COUNT_IMSI_MAP = "prefs_phone_numbers_verify_count_map";
    private static final String PREFS_PIN_VERIFICATION_SEND_LAST_TIME = "pin_last_time_send_verification";
    private static final String PREFS_PAYMENT_ADDRESS = "payment_address";
    private static final String PREFS_TOKEN = "token";
    private static final String PREFS_HEARTBEAT_PERIOD = "heartbeat_period";
    private static final String PREFS_USER_EMAIL = "email";
    private static final String PREFS_DO_NOT_SHOW_MANUFACTURER_CHECK = "do_not_show_manufacturer_check";
    private static final String PREFS_PAYMENT_METHOD = "payment_method";
    private static final String PREFS_LAST_SENT_TEXT = "last_sent_text";
    private static final String PREFS_LAST_HEARTBEAT_DATETIME = "last_heartbeat_datetime";
    private static final String PREFS_DO_NOT_AUTO_SHOW_INTRO = "do_not_auto_show_intro";
    private static final String PREFS_ACTIVE_SLOT = "activeSlot";
    /**
     * Every instance reads and writes the app's single default preferences file, so a value
     * written through one instance is seen by the others.
     */
    private SharedPreferences preferences;

    public PrefsUtils(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getPhone1() {
        String phone = preferences.getString(PREFS_PHONE_SIM_1, "");
        // An empty or whitespace-only stored number is reported as null, and so is the "" default
        // when nothing was saved. Callers therefore test for null rather than for an empty string.
        return Strings.isEmptyOrWhitespace(phone) ? null : phone;
    }

    public String getPhone2() {
        String phone = preferences.getString(PREFS_PHONE_SIM_2, "");
        return Strings.isEmptyOrWhitespace(phone) ? null : phone;
    }

    public String getToken() {
        return preferences.getString(PREFS_TOKEN, "");
    }

    public String getEmail() {
        return preferences.getString(PREFS_USER_EMAIL, "");
    }

    public int getCurrentLanguage() {
        // -1 is returned until a language has been stored.
        return preferences.getInt(PREFS_LANGUAGE, -1);
    }

    public String getFCMToken() {
        return preferences.getString(PREFS_FCM_TOKEN, "");
    }

    public String getPassword() {
        return preferences.getString(PREFS_PASSWORD, "");
    }

    public String getPaymentAddress() {
        return preferences.getString(PREFS_PAYMENT_ADDRESS, "");
    }

    public String getPaymentMethod() {
        return preferences.getString(PREFS_PAYMENT_METHOD, "");
    }

    public Float getPayoutMinimum() {
        // The Float getters return 0 when the key is unset, boxing the primitive result.
        return preferences.getFloat(PREFS_PAYOUT_MIN_AMOUNT, 0);
    }

    public Float getReceivedSmsAmount() {
        return preferences.getFloat(PREFS_PER_RECEIVED_SMS_AMOUNT, 0);
    }

    public Float getLastBalanceValue() {
        return preferences.getFloat(PREFS_LAST_BALANCE_VALUE, 0);
    }

    public boolean isLoggedOut() {
        // Defaults to true, so a fresh install counts as logged out until setLoggedOut(false) is
        // called.
        return preferences.getBoolean(PREFS_LOGGED_OUT, true);
    }

    public boolean isLoggedIn() {
        return !isLoggedOut();
    }

    public boolean isSimChanged() {
        return preferences.getBoolean(PREFS_SIM_CHANGED, false);
    }

    public boolean isEmailVerified() {
        return preferences.getBoolean(PREFS_EMAIL_VERIFIED, false);
    }

    public String getRemoteIp() {
        return preferences.getString(PREFS_REMOTE_IP, "unknown");
    }

    public long getUserId() {
        return preferences.getLong(PREFS_USER_ID, 0L);
    }

    public boolean getDoNotShowAgainAddPhoneReminder() {
        return preferences.getBoolean(PREFS_DO_NOT_SHOW_APP_PHONE_REMINDER, false);
    }

    public boolean getPhoneNumbersVerifyPrompted() {
        return preferences.getBoolean(PREFS_PHONE_NUMBERS_VERIFY_PROMPTED, false);
    }

    public Map<String, String> getDeviceNumbersMap() {
        String json = preferences.getString(PREFS_JSON_DEVICE_NUMBERS_MAP, "");

        // Null is returned both when nothing is stored and when the JSON fails to parse, so a null
        // result means that no usable map exists.
        if (Strings.isEmptyOrWhitespace(json)) {
            return null;
        }

        Gson gson = new Gson();
        // The TypeToken passes the full generic HashMap type to Gson, which type erasure would
        // otherwise hide.
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        Map<String, String> map;

        try {
            map = gson.fromJson(json, type);
        } catch (JsonSyntaxException ex) {
            return null;
        }
        return map;
    }

    public Map<String, ArrayList<String>> getPhoneNumberVerifyCounterByImsiMap() {
        String json = preferences.getString(PREFS_PHONE_NUMBERS_VERIFY_COUNT_IMSI_MAP, "");

        if (Strings.isEmptyOrWhitespace(json)) {
            return null;
        }

        Gson gson = new Gson();
        // Each IMSI maps to the list of numbers tried for it, in the order they were added, so the
        // size of the list is the attempt count.
        Type type = new TypeToken<HashMap<String, ArrayList<String>>>(){}.getType();
        Map<String, ArrayList<String>> map;

        try {
            map = gson.fromJson(json, type);
        } catch (JsonSyntaxException ex) {
            return null;
        }
        return map;
    }

    public Long getPhoneNumberVerifyCountByImsi(String imsi) {
        Map<String, ArrayList<String>> map = getPhoneNumberVerifyCounterByImsiMap();

        // Example: with {"X":["111","222"]} stored, imsi "X" gives 2. An unknown IMSI, an empty
        // map or no stored map gives 0.
        if (map != null && !map.isEmpty() && map.get(imsi) != null)
            return (long) Objects.requireNonNull(map.get(imsi)).size();
        else
            return 0L;
    }

    public String getLastPhoneNumberVerifyAttemptByImsi(String imsi) {
        Map<String, ArrayList<String>> map = getPhoneNumberVerifyCounterByImsiMap();
        ArrayList<String> numbers = (map != null) ? map.get(imsi) : null;

        // The last element is the most recent attempt, because addPhoneNumberVerifyAttemptByImsi
        // appends. With the example above, "X" returns "222"; an IMSI with no attempts returns
        // null.
        return (numbers != null && !numbers.isEmpty())
                ? numbers.get(numbers.size()-1)
                : null;
    }

    public long getPinVerificationLastTimeSent() {
        return preferences.getLong(PREFS_PIN_VERIFICATION_SEND_LAST_TIME, 0L);
    }

    public boolean getDoNotAutoShowIntro() {
        return preferences.getBoolean(PREFS_DO_NOT_AUTO_SHOW_INTRO, false);
    }

    public long getHeartbeatPeriod() {
        // The default period is five minutes expressed in milliseconds, that is 300000.
        return preferences.getLong(PREFS_HEARTBEAT_PERIOD, TimeUnit.MINUTES.toMillis(5));
    }

    public boolean getDoNotShowManufacturerCheck() {
        return preferences.getBoolean(PREFS_DO_NOT_SHOW_MANUFACTURER_CHECK, false);
    }

    public long getLastHeartbeatDatetime() {
        return preferences.getLong(PREFS_LAST_HEARTBEAT_DATETIME, 0L);
    }

    public String getLastSentSmsText() {
        return preferences.getString(PREFS_LAST_SENT_TEXT, "abc");
    }

    public void setPhone1(String phone) {
        if (Strings.isEmptyOrWhitespace(phone)) {
            preferences.edit().remove(PREFS_PHONE_SIM_1).apply();
        }
        preferences.edit().putString(PREFS_PHONE_SIM_1, phone).apply();
    }

    public void setPhone2(String phone) {
        if (Strings.isEmptyOrWhitespace(phone)) {
            preferences.edit().remove(PREFS_PHONE_SIM_2).apply();
        } else {
            preferences.edit().putString(PREFS_PHONE_SIM_2, phone).apply();
        }
    }

    public void setUserEmail(String email) {
        preferences.edit().putString(PREFS_USER_EMAIL, email).apply();
    }

    public void setPassword(String password) {
        preferences.edit().putString(PREFS_PASSWORD, password).apply();
    }

    public void setCurrentLanguage(int lang) {
        preferences.edit().putInt(PREFS_LANGUAGE, lang).apply();
    }

    public void setToken(String token) {
        preferences.edit().putString(PREFS_TOKEN, token).apply();
    }

    public void setFCMToken(String fcmToken) {
        preferences.edit().putString(PREFS_FCM_TOKEN, fcmToken).apply();
    }

    public void setLoggedOut(boolean logoutState) {
        // These values are read before any clear, because the clear would wipe them from the
        // store.
        boolean doNotAutoShowIntro = getDoNotAutoShowIntro();
        Map<String, String> deviceNumbersIndexed = getDeviceNumbersMap();
        Map<String, ArrayList<String>> counterNumAttempts = getPhoneNumberVerifyCounterByImsiMap();

        // Only a logout clears the store. Passing false keeps the existing data and just rewrites
        // the three values that were read above.
        if (logoutState)
            preferences.edit().clear().apply();
        // This is written after the clear. Each apply updates memory in call order, so the flag
        // survives the clear.
        preferences.edit().putBoolean(PREFS_LOGGED_OUT, logoutState).apply();

        // restore values that must survive a logout
        setDoNotAutoShowIntro(doNotAutoShowIntro);
        // A null map read above is turned by Gson into the text "null", which the map getters
        // decode back to null. This also covers an attempts map that was blanked to "" before
        // logout.
        setDeviceNumbersMap(deviceNumbersIndexed);
        setPhoneNumberVerifyCounterByImsiMap(counterNumAttempts);
    }

    public void setPaymentAddress(String address) {
        preferences.edit().putString(PREFS_PAYMENT_ADDRESS, address).apply();
    }

    public void setPaymentMethodName(String method) {
        preferences.edit().putString(PREFS_PAYMENT_METHOD, method).apply();
    }

    public void setPayoutMinimum(Float amount) {
        preferences.edit().putFloat(PREFS_PAYOUT_MIN_AMOUNT, amount).apply();
    }

    public void setReceivedSmsAmount(Float amount) {
        preferences.edit().putFloat(PREFS_PER_RECEIVED_SMS_AMOUNT, amount).apply();
    }

    public void setLastBalanceValue(Float lastBalance) {
        preferences.edit().putFloat(PREFS_LAST_BALANCE_VALUE, lastBalance).apply();
    }

    public void setSimChanged(boolean simState) {
        preferences.edit().putBoolean(PREFS_SIM_CHANGED, simState).apply();
    }

    public void setEmailVerified(boolean isVerified) {
        preferences.edit().putBoolean(PREFS_EMAIL_VERIFIED, isVerified).apply();
    }

    public void setRemoteIp(String ip) {
        preferences.edit().putString(PREFS_REMOTE_IP, ip).apply();
    }

    public void setUserId(Long userId) {
        preferences.edit().putLong(PREFS_USER_ID, userId).apply();
    }

    public void setActiveSlot(Integer activeSlot) {
        // A null argument throws NullPointerException when it is unboxed for putInt; the Float and
        // Long setters behave the same way.
        preferences.edit().putInt(PREFS_ACTIVE_SLOT, activeSlot).apply();
    }

    public void setDoNotShowAgainAddPhoneReminder(boolean isCheckedDoNotShowAgain) {
        preferences.edit().putBoolean(PREFS_DO_NOT_SHOW_APP_PHONE_REMINDER, isCheckedDoNotShowAgain).apply();
    }

    public void setPhoneNumbersVerifyPrompted(boolean prompted) {
        preferences.edit().putBoolean(PREFS_PHONE_NUMBERS_VERIFY_PROMPTED, prompted).apply();
    }

    public void setDeviceNumbersMap(Map<String, String> deviceNumbers) {
        // serializeNulls keeps entries whose value is null, so an IMSI with no known number stays
        // in the stored map as a key.
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(deviceNumbers);

        Log.d("NORRELIA", "MAP IMSI - MSISDN: " + json);
        preferences.edit().putString(PREFS_JSON_DEVICE_NUMBERS_MAP, json).apply();
    }

    public void setPhoneNumberVerifyCounterByImsiMap(Map<String, ArrayList<String>> counterMap) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(counterMap);

        preferences.edit().putString(PREFS_PHONE_NUMBERS_VERIFY_COUNT_IMSI_MAP, json).apply();
    }

    public void addPhoneNumberVerifyAttemptByImsi(String imsi, String num) {
        // The whole JSON map is read, changed and rewritten on each call. A duplicate number is
        // appended again and counts as a further attempt: two calls with ("X","111") leave
        // ["111","111"] and a count of 2.
        Map<String, ArrayList<String>> map = getPhoneNumberVerifyCounterByImsiMap();

        if (map == null)
            map = new HashMap<>();

        ArrayList<String> counter = (map.get(imsi) != null)
                ? map.get(imsi)
                : new ArrayList<>();

        Objects.requireNonNull(counter).add(num);

        map.put(imsi, counter);

        setPhoneNumberVerifyCounterByImsiMap(map);
    }

    public void clearPhoneNumberVerifyAttemptByImsi() {
        // Stores an empty string, which the map getter treats as absent. Counts then read 0 and
        // the last attempt reads null until a new attempt is added.
        preferences.edit().putString(PREFS_PHONE_NUMBERS_VERIFY_COUNT_IMSI_MAP, "").apply();
    }

    public void setPinVerificationLastTimeSent(long timestamp) {
        preferences.edit().putLong(PREFS_PIN_VERIFICATION_SEND_LAST_TIME, timestamp).apply();
    }

    public void setDoNotAutoShowIntro(boolean doNotShowIntro) {
        preferences.edit().putBoolean(PREFS_DO_NOT_AUTO_SHOW_INTRO, doNotShowIntro).apply();
    }

    public void setDoNotShowManufacturerCheck(boolean isCheckedDoNotShowAgain) {
        preferences.edit().putBoolean(PREFS_DO_NOT_SHOW_MANUFACTURER_CHECK, isCheckedDoNotShowAgain).apply();
    }

    public void setLastHeartbeatDatetime(long timestamp) {
        preferences.edit().putLong(PREFS_LAST_HEARTBEAT_DATETIME, timestamp).apply();
    }

    public void setLastSentSmsText(String text) {
        preferences.edit().putString(PREFS_LAST_SENT_TEXT, text).apply();
    }
}
