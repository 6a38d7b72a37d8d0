/*
 * Country and phone-number helpers. An MCC/MNC table is fetched as JSON from the Remote Config key
 * mcc_mnc_table and parsed again with Gson on every call; lookups scan it in order, so the first
 * matching entry wins. IMSI prefixes map to an MCC+MNC string or a Country, ISO codes map to an
 * MCC, and dial codes map to a Country. The number helpers use libphonenumber with default region
 * "DE", usually adding a leading "+" so the digits parse as an international number.
 */
package net.norrelia.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.norrelia.app.pojo.Country;
import net.norrelia.app.pojo.MccMnc;

public class CountryUtils {
    public static final String REMOTE_CONFIG_MCC_MNC_TABLE = "mcc_mnc_table";
    private static String TAG_COUNTRY_UTILS = "CountryUtils";

    public static List<MccMnc> getMccMncTable() {
        String mccMncJson = FirebaseRemoteConfig.getInstance().getString(REMOTE_CONFIG_MCC_MNC_TABLE);
        Type type = new TypeToken<Collection<MccMnc>>() {}.getType();

        // When Gson yields null, every lookup below returns null, or an empty list.
        return new Gson().fromJson(mccMncJson, type);
    }

    @SuppressLint("DefaultLocale")
    public static String getMccMncFromTableForIMSI(String imsi, Context context) {
        if (imsi == null) {
            return null;
        }

        List<MccMnc> mccMncList = getMccMncTable();
        if (mccMncList == null) {
            return null;
        }
        for (MccMnc mccMnc : mccMncList) {
            try {
                String mcc = "" + mccMnc.getMcc();
                // The MNC is zero-padded to two digits. With MCC "262" and MNC "1" the key is
                // "26201", and the fallback form is "262001". Entries whose MNC is not numeric are
                // skipped.
                String mnc = String.format(Locale.ROOT, "%02d", Integer.parseInt(mccMnc.getMnc()));
                String mccMncValue = mcc + mnc;
                if (imsi.startsWith(mccMncValue)) {
                    return mccMncValue;
                } else if (imsi.startsWith(mcc + "0" + mnc)) { // 0 after MCC is kinda optional in some cases
                    return mcc + "0" + mnc;
                }
            } catch (NumberFormatException ex) {
                continue;
            }
        }
        return null;
    }

    public static String getMccByIso2CodeFromTable(String iso2Code, Context context) {
        if (iso2Code == null) {
            return null;
        }

        List<MccMnc> mccMncList = getMccMncTable();
        if (mccMncList == null) {
            return null;
        }

        for (MccMnc mccMnc : mccMncList) {
            String mcc = mccMnc.getMcc();
            // Uses an exact, case-sensitive comparison against the entry's ISO code and returns
            // the MCC of the first match.
            if (iso2Code.equals(mccMnc.getIso())) {
                return mcc;
            }
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    public static Country getCountryByIMSI(String imsi, Context context) {
        if (imsi == null) {
            return null;
        }

        List<MccMnc> mccMncList = getMccMncTable();
        if (mccMncList == null) {
            return null;
        }

        for (MccMnc mccMnc : mccMncList) {
            try {
                String mcc = "" + mccMnc.getMcc();
                // Uses the same two-digit padding as getMccMncFromTableForIMSI but has no fallback
                // with an inserted "0". The Country is built from the entry's country name, dial
                // code and MCC.
                String mnc = String.format(Locale.ROOT, "%02d", Integer.parseInt(mccMnc.getMnc()));
                String mccMncValue = mcc + mnc;
                String countryName = mccMnc.getCountry();
                String countryCode = "" + mccMnc.getCountryCode();

                if (imsi.startsWith(mccMncValue)) {
                    return new Country(countryName, countryCode, mcc);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                continue;
            }
        }
        return null;
    }

    public static List<Country> getCountriesWithDialCodesList(@NonNull Context context) {
        List<Country> countryListWithDialCodesList = new ArrayList<>();
        List<MccMnc> mccMncList = getMccMncTable();
        if (mccMncList == null) {
            return countryListWithDialCodesList;
        }

        // Creates one Country per table entry, keeps table order, and skips duplicates through
        // List.contains, which relies on Country.equals.
        for (MccMnc mccMnc : mccMncList) {
            String mcc = "" + mccMnc.getMcc();

            String countryName = mccMnc.getCountry();
            String countryCode = "" + mccMnc.getCountryCode();

            Country country = new Country(countryName, countryCode, mcc);
            if (!countryListWithDialCodesList.contains(country)) {
                countryListWithDialCodesList.add(country);
            }
        }
        return countryListWithDialCodesList;
    }

    public static Country getCountryByDialCode(@NonNull Context context, String dialCode) {
        return getCountryByDialCode(context, dialCode, getCountriesWithDialCodesList(context));
    }

    public static Country getCountryByDialCode(@NonNull Context context, String dialCode, List<Country> countries) {
        if (countries == null) {
            countries = getCountriesWithDialCodesList(context);
        }
        if (countries == null) {
            return null;
        }
        for (Country country : countries) {
            // USA and Canada share the +1 dial code, so skip Canada (MCC 302) here
            if (country.getDialCode().equals("1") && country.getMcc().equals("302")) {
                continue;
            }

            // Every '+' is stripped from dialCode, so "+49" and "49" both match "49"; a null
            // dialCode throws.
            if (country.getDialCode().equals(dialCode.replaceAll("\\+", ""))) {
                return country;
            }
        }
        return null;
    }

    /**
     * Returns the number as country code followed by the national number, without plus sign.
     */
    public static String clearLeadingZeros(String phoneNumber) throws Exception {
        // Uses appendLocalCountryCode = true and cutOutCountryCode = false, so "4917012345678"
        // returns "4917012345678", the country code joined to the national number.
        return clearLeadingZerosAndCountryCode(phoneNumber, true, false);
    }
    public static String clearLeadingZerosAndCountryCode(String phoneNumber) throws Exception {
        // With both flags true only the national number is returned, e.g. "4917012345678" gives
        // "17012345678".
        return clearLeadingZerosAndCountryCode(phoneNumber, true, true);
    }
    public static String clearLeadingZerosAndCountryCode(String phoneNumber, boolean appendLocalCountryCode, boolean cutOutCountryCode) throws Exception {
        if (phoneNumber == null) {
            return null;
        }
        String countryCode = "DE";
        Phonenumber.PhoneNumber phoneNumberObject;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Because of the leading "+", the number is read as international and "DE" only acts
            // as the fallback region.
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }
            phoneNumberObject = phoneUtil.parse(phoneNumber, countryCode);
            // check is possible, means at least valid format + proper length
            if (phoneUtil.isPossibleNumber(phoneNumberObject)) {
                if (appendLocalCountryCode && cutOutCountryCode) { // cut out country code and then adding the local country code
                    return String.valueOf(phoneNumberObject.getNationalNumber());
                }
                else {
                    if (appendLocalCountryCode) {
                        return phoneNumberObject.getCountryCode() + "" + phoneNumberObject.getNationalNumber();
                    } if (cutOutCountryCode) {
                        // Reached only when appendLocalCountryCode is false. The first occurrence
                        // of the country-code digits is removed but the "+" stays, so
                        // "+4917012345678" gives "+17012345678".
                        return phoneNumber.replaceFirst("" + phoneNumberObject.getCountryCode(), "");
                    }
                    else {
                        return phoneNumber;
                    }
                }
            }
            else {
                throw new Exception("Number not valid for selected country");
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
            throw e;
        }
    }


    public static Boolean checkIsValidNumber(String phoneNumber) throws Exception {
        if (phoneNumber == null) {
            return null;
        }
        String countryCode = "DE";
        Phonenumber.PhoneNumber phoneNumberObject;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // No "+" is added here, so digits without one are parsed as a number in region DE. The
            // method returns true or throws, never false; a null number returns null.
            phoneNumberObject = phoneUtil.parse(phoneNumber, countryCode);

            // check is possible, means at least valid format + proper length
            if (phoneUtil.isPossibleNumber(phoneNumberObject) && phoneUtil.isValidNumber(phoneNumberObject)) {
                return true;
            } else {
                throw new Exception("Number not valid for selected country");
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static String formatPhoneNumberInternational(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        String countryCode = "DE";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }
            Phonenumber.PhoneNumber phoneNumberObject = phoneUtil.parse("+" + phoneNumber, countryCode);
            // Any failure returns null here instead of throwing, unlike the other number helpers.
            return phoneUtil.format(phoneNumberObject, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns the country dial code with plus sign, e.g. +49 for Germany.
     */
    public static String getCountryDialCodeFromPhoneNumber(String phoneNumber) throws Exception {
        if (phoneNumber == null) {
            return null;
        }
        String countryCode = "DE";
        Phonenumber.PhoneNumber phoneNumberObject;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }
            phoneNumberObject = phoneUtil.parse(phoneNumber, countryCode);
            // check is possible, means at least valid format + proper length
            if (phoneUtil.isPossibleNumber(phoneNumberObject) && phoneUtil.isValidNumber(phoneNumberObject)) {
                // Requires a number that is both possible and valid. Example: "4917012345678"
                // gives "+49".
                return "+" + phoneNumberObject.getCountryCode();
            } else {
                throw new Exception("Number not valid");
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
