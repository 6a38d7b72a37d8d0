/*
 * Unit checks of the helpers the screens rely on: number parsing and formatting, and country
 * lookup by dial code and by IMSI. It also covers what logging out keeps in prefs, time formatting
 * and the 5 s period, PIN extraction, and the enums' lookups by value. The country tests load the
 * Remote Config defaults first, because the country table is read from them. The rest use prefs
 * and static helpers directly.
 */
package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.norrelia.app.enums.PayoutStatus;
import net.norrelia.app.enums.TransactionMobSource;
import net.norrelia.app.enums.TransactionMobStatus;
import net.norrelia.app.fcm.FCMMessageType;
import net.norrelia.app.pojo.Country;
import net.norrelia.app.receiver.SmsReceiver;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.CountryUtils;
import net.norrelia.app.utils.TimeHelper;

/**
 * Rules the jobs rest on: CountryUtils, PrefsUtils, TimeHelper, AppUtils.existOTP and the enums' lookups.
 */
public class RulesTest extends AppTest {

    private static final String IMSI = "262011234567890";

    /** CountryUtils: number parsing/formatting and the MCC-MNC table from the Remote Config defaults, in any locale. */
    @Test
    public void countryUtils() throws Exception {
        // With or without +, the result gets a + and spaced groups.
        assertEquals("+49 1512 3456789", CountryUtils.formatPhoneNumberInternational("4915123456789"));
        assertEquals("+49 1512 3456789", CountryUtils.formatPhoneNumberInternational("+4915123456789"));
        String phone = "4915112345678";
        // Removing the country code leaves the national part.
        assertEquals("15112345678", CountryUtils.clearLeadingZerosAndCountryCode(phone));
        assertEquals(phone, CountryUtils.clearLeadingZeros("+" + phone));
        // With both flags false, the country code stays and a + is put in front.
        assertEquals("+" + phone, CountryUtils.clearLeadingZerosAndCountryCode(phone, false, false));
        // 19 digits is too long and throws.
        assertThrows(Exception.class, () -> CountryUtils.clearLeadingZerosAndCountryCode("4915123456789012345"));
        assertTrue(CountryUtils.checkIsValidNumber("015123456789"));
        // Four digits is too short and throws.
        assertThrows(Exception.class, () -> CountryUtils.checkIsValidNumber("0151"));
        assertEquals("+49", CountryUtils.getCountryDialCodeFromPhoneNumber(phone));
        assertEquals("+33", CountryUtils.getCountryDialCodeFromPhoneNumber("+33612345678"));
        // "4912" is too short to yield a dial code.
        assertThrows(Exception.class, () -> CountryUtils.getCountryDialCodeFromPhoneNumber("4912"));

        // Loads the defaults that hold the country and MCC-MNC tables.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        List<Country> countries = CountryUtils.getCountriesWithDialCodesList(context);
        assertEquals(6, countries.size());
        assertEquals("Germany", countries.get(0).getName());
        assertEquals("Germany", CountryUtils.getCountryByDialCode(context, "+49").getName());
        assertNull(CountryUtils.getCountryByDialCode(context, "999"));
        List<Country> canadaFirst = new ArrayList<>(countries);
        Collections.reverse(canadaFirst);
        // Dial code 1 is shared. Reversing the list shows United States is chosen either way.
        assertEquals("United States", CountryUtils.getCountryByDialCode(context, "1", canadaFirst).getName());
        Country byImsi = CountryUtils.getCountryByIMSI(IMSI, context);
        assertEquals("Germany", byImsi.getName());
        assertEquals("49", byImsi.getDialCode());
        assertNull(CountryUtils.getCountryByIMSI("999991234567890", context));
        // The table decides whether the code has 5 or 6 digits: 26201, but 262001 and 310260.
        assertEquals("26201", CountryUtils.getMccMncFromTableForIMSI(IMSI, context));
        assertEquals("262001", CountryUtils.getMccMncFromTableForIMSI("262001234567890", context));
        assertEquals("310260", CountryUtils.getMccMncFromTableForIMSI("310260123456789", context));
        Locale before = Locale.getDefault();
        // Another default locale must not change the lookups.
        Locale.setDefault(new Locale("fa"));
        assertEquals("Germany", CountryUtils.getCountryByIMSI(IMSI, context).getName());
        assertEquals("26201", CountryUtils.getMccMncFromTableForIMSI(IMSI, context));
        // Restores the locale for later tests. This is not in finally, so a failed assertion above
        // leaves "fa" set.
        Locale.setDefault(before);
    }

    /** PrefsUtils: attempt counts by IMSI, what a log-out keeps, blank phones removed. */
    @Test
    public void prefsUtils() {
        prefs.addPhoneNumberVerifyAttemptByImsi(IMSI, "491511");
        prefs.addPhoneNumberVerifyAttemptByImsi(IMSI, "491522");
        // Attempts count per IMSI, and the last number tried is kept.
        assertEquals(2L, (long) prefs.getPhoneNumberVerifyCountByImsi(IMSI));
        assertEquals("491522", prefs.getLastPhoneNumberVerifyAttemptByImsi(IMSI));
        assertEquals(0L, (long) prefs.getPhoneNumberVerifyCountByImsi("other"));
        assertNull(prefs.getLastPhoneNumberVerifyAttemptByImsi("other"));

        prefs.setDoNotAutoShowIntro(true);
        prefs.setDeviceNumbersMap(Map.of(IMSI, "491511"));
        prefs.setToken("token");
        prefs.setPhone1("491511");
        // Logging out clears the token and phone, but keeps the intro flag, the map and the
        // attempt counts.
        prefs.setLoggedOut(false);
        prefs.setLoggedOut(true);
        assertTrue(prefs.isLoggedOut());
        assertTrue(prefs.getDoNotAutoShowIntro());
        assertEquals(Map.of(IMSI, "491511"), prefs.getDeviceNumbersMap());
        assertEquals(2L, (long) prefs.getPhoneNumberVerifyCountByImsi(IMSI));
        assertEquals("", prefs.getToken());
        assertNull(prefs.getPhone1());

        prefs.setPhone1("491511");
        // Blank and empty numbers are stored as absent and read back as null.
        prefs.setPhone1(" ");
        prefs.setPhone2("491522");
        prefs.setPhone2("");
        assertNull(prefs.getPhone1());
        assertNull(prefs.getPhone2());
    }

    /** TimeHelper: minutes formatting and the 5 s period; AppUtils.existOTP. */
    @Test
    public void timeHelperAndOtp() {
        assertEquals("0:00", TimeHelper.formatSecondsToMinutes(0));
        // 125 s is 2 min 5 s, so "2:05".
        assertEquals("2:05", TimeHelper.formatSecondsToMinutes(125));
        // Minutes are not rolled into hours.
        assertEquals("60:00", TimeHelper.formatSecondsToMinutes(3600));
        // A start of 0 counts as outside the period.
        assertFalse(TimeHelper.withinPeriod(0, 1000));
        // The differences 4999 ms and 5000 ms fall on either side of the limit, and a negative
        // difference counts as within.
        assertTrue(TimeHelper.withinPeriod(1000, 5999));
        assertFalse(TimeHelper.withinPeriod(1000, 6000));
        assertTrue(TimeHelper.withinPeriod(2000, 1000));

        // Blank text or an empty pattern gives null. Text without a match gives "".
        assertNull(AppUtils.existOTP(" ", SmsReceiver.OTP_REGEX));
        assertNull(AppUtils.existOTP("text", ""));
        assertEquals("", AppUtils.existOTP("Hello there", SmsReceiver.OTP_REGEX));
        assertEquals("123456", AppUtils.existOTP("Your verification PIN is 123456", SmsReceiver.OTP_REGEX));
    }

    /** The enums' lookups by value. */
    @Test
    public void enumLookups() {
        assertEquals(PayoutStatus.PROCESSING, PayoutStatus.getByValue("processing"));
        // Lookup is case-sensitive: "processing" matches, but "PAID" does not.
        assertNull(PayoutStatus.getByValue("PAID"));
        assertEquals(TransactionMobSource.CHECKPIN, TransactionMobSource.getByValue("checkPin"));
        assertNull(TransactionMobSource.getByValue("other"));
        assertEquals(TransactionMobStatus.ON_PAYOUT, TransactionMobStatus.getByValue(1));
        // 1 maps to a status, 3 maps to none.
        assertNull(TransactionMobStatus.getByValue(3));
        assertEquals(FCMMessageType.TOPIC_MONITORING_HEARTBEAT, FCMMessageType.fromString("Monitoring_Heartbeat"));
        assertNull(FCMMessageType.fromString("other"));
        // Unknown strings and null give null rather than throwing.
        assertNull(FCMMessageType.fromString(null));
    }
}
