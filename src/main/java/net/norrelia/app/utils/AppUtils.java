/*
 * Static helpers shared across the app: connectivity checks, syncing stored SIM phone numbers into
 * heartbeat requests, opening activities and URLs, vendor-specific autostart screens, the ongoing
 * foreground notification, sign-out, OTP extraction and lookups of resources by name.
 * updateDevicePhoneNumbers is the stateful path. It reads and writes PrefsUtils and changes the
 * HeartbeatRequest passed in, so its changes only reach the server if it runs before that request
 * is sent. Most helpers need a live Context for system services or startActivity.
 */
package net.norrelia.app.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.util.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norrelia.app.CallToActionActivity;
import net.norrelia.app.GrantPermissionsActivity;
import net.norrelia.app.LoginActivity;
import net.norrelia.app.MainActivity;
import net.norrelia.app.R;
import net.norrelia.app.fcm.MyFirebaseMessagingService;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.app.service.HeartbeatService;
import net.norrelia.app.worker.HeartbeatWorker;

public class AppUtils {

    /**
     * Uses Android's built-in email pattern and requires the whole sequence to match, not just a
     * part of it; a null target throws from Pattern.matcher.
     */
    public static boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * checks if the smartphone has an active internet connection.
     *
     * @param context the current context
     * @return true if there is an internet connection
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Returns false when there is no active network. A network that is still connecting
            // also counts as not available, because isConnected is required here.
            return cm.getActiveNetworkInfo() != null
                    && cm.getActiveNetworkInfo().isConnected();
        }
        return false;
    }

    /**
     * Check if there is any connectivity to a mobile network
     */
    public static boolean is3gNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The info is null when the connectivity manager is missing or the device has no mobile
        // network type. isConnectedOrConnecting treats a link that is still coming up as
        // connected, which is looser than isNetworkAvailable.
        NetworkInfo mMobile = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;

        return mMobile != null && mMobile.isConnectedOrConnecting();
    }

    /**
     * Check if there is any connectivity to a Wi-Fi network
     */
    public static boolean isWifiNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same lookup as the mobile check, but for the Wi-Fi network type.
        NetworkInfo mWifi = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;

        if (mWifi == null) {
            // The phone doesn't support WIFI
            return false;
        } else {
            return mWifi.isConnectedOrConnecting();
        }
    }

    public static boolean isInternetAvailable() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // Runs the system ping binary for one packet to a fixed address. waitFor blocks the
            // calling thread until ping exits, and exit code 0 means a reply came back. A failure
            // to start the process or an interrupt is printed and yields false.
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String emailAddressToFcm(String emailAddress) {
        return emailAddress.replaceAll("@", "-AT-");
    }


    /**
     * Syncs the stored SIM phone numbers with the SIMs reported in the heartbeat request.
     */
    public static void updateDevicePhoneNumbers(HeartbeatRequest heartbeatRequest, Context context) {
        // Works on the map stored in preferences, which maps an IMSI to its MSISDN. The map and
        // the preference numbers are read once here, and each later step changes the same objects.
        PrefsUtils prefs = new PrefsUtils(context);
        Map<String, String> deviceNumbersMap = prefs.getDeviceNumbersMap();
        Log.d(LogConstants.PREFS_PHONE_1, "AppUtils_updateDevicePhoneNumbers_PREFS PHONE 1 = " + prefs.getPhone1() + " ");
        Log.d(LogConstants.PREFS_PHONE_2, "AppUtils_updateDevicePhoneNumbers_PREFS PHONE 2 = " + prefs.getPhone2() + " ");

        // The map is only seeded when preferences hold none. It is built from the phone numbers
        // already saved for each slot, keyed by the IMSI the request currently reports for that
        // slot.
        if (deviceNumbersMap == null) {
            deviceNumbersMap = new HashMap<>();

            // add current sim MSISDN-IMSI pair to map
            String phone1 = prefs.getPhone1();
            if (phone1 != null) {
                deviceNumbersMap.put(heartbeatRequest.getSim1_IMSI(), phone1);
            }
            String phone2 = prefs.getPhone2();
            if (phone2 != null) {
                deviceNumbersMap.put(heartbeatRequest.getSim2_IMSI(), phone2);
            }

            // the same msisdn must not be stored for both slots
            if (phone1 != null && phone2 != null && phone1.equals(phone2)) {
                clearPhoneNumbersMap(heartbeatRequest, prefs, deviceNumbersMap);
            }

            // save the map to preferences
            prefs.setDeviceNumbersMap(deviceNumbersMap);
        }

        // the map may not contain a number for the current IMSI
        if (heartbeatRequest.isSim1Ready()) {
            // The number is only copied when the map has an entry for this IMSI and it differs
            // from the saved one. Example: the map gives "4917011", and prefs hold "4917022", so
            // both prefs and the request become "4917011". With no entry, or an equal one, the
            // request's MSISDN field is left as the caller set it.
            String msisdn = deviceNumbersMap.get(heartbeatRequest.getSim1_IMSI());
            if (msisdn != null && !msisdn.equals(prefs.getPhone1())) {
                prefs.setPhone1(msisdn);
                heartbeatRequest.setSim1_MSISDN(msisdn);
            }
        } else {
            // SIM not ready: dont send phone number to server
            prefs.setPhone1(null);
            heartbeatRequest.setSim1_MSISDN(null);
        }
        Log.d(LogConstants.PREFS_PHONE_1, "AppUtils_updateDevicePhoneNumbers_PREFS PHONE 1 = " + prefs.getPhone1());

        // Slot two also requires a known slot count above 1. A null count is handled like a
        // single-slot device, so phone 2 is cleared.
        if (heartbeatRequest.isSim2Ready() && heartbeatRequest.getHandsetSlots() != null && heartbeatRequest.getHandsetSlots() > 1) {
            String msisdn = deviceNumbersMap.get(heartbeatRequest.getSim2_IMSI());
            if (msisdn != null && !msisdn.equals(prefs.getPhone2())) {
                prefs.setPhone2(msisdn);
                heartbeatRequest.setSim2_MSISDN(msisdn);
            }
        } else {
            // SIM not ready or single-slot device: dont send phone number to server
            prefs.setPhone2(null);
            heartbeatRequest.setSim2_MSISDN(null);
        }
        Log.d(LogConstants.PREFS_PHONE_2, "AppUtils_updateDevicePhoneNumbers_PREFS PHONE 2 = " + prefs.getPhone2());

        // the same msisdn must not be stored for both slots
        if (prefs.getPhone1() != null && prefs.getPhone2() != null && prefs.getPhone1().equals(prefs.getPhone2())) {
            // This check runs after both slots are resolved, because a map lookup can give both
            // slots the same number. The wiped map is saved, and a foreground notification is
            // raised with titles looked up by resource name.
            clearPhoneNumbersMap(heartbeatRequest, prefs, deviceNumbersMap);

            // save the cleared map to preferences
            prefs.setDeviceNumbersMap(deviceNumbersMap);

            HeartbeatService.generateServiceStatusForegroundNotification(
                    context,
                    AppUtils.getStringResourceByName("error_msisdn_sameslot_notify_title", context),
                    AppUtils.getStringResourceByName("error_msisdn_sameslot_notify_desc", context),
                    null
            );
        }
    }
    /**
     * Clears both saved numbers, both request MSISDN fields and the map in place. The caller must
     * persist the map itself afterwards.
     */
    private static void clearPhoneNumbersMap (HeartbeatRequest heartbeatRequest, PrefsUtils prefs, Map<String, String> deviceNumbersMap) {
        Log.e("SAME-MSISDN", "SAME-MSISDN same numbers in both slots in device");
        prefs.setPhone1(null);
        heartbeatRequest.setSim1_MSISDN(null);
        prefs.setPhone2(null);
        heartbeatRequest.setSim2_MSISDN(null);
        deviceNumbersMap.clear();
    }

    public static String getStringResourceByName(String name, Context context) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource has this name, and getString(0) then
        // throws Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(name, "string", packageName);
        return context.getString(resId);
    }

    public static void goToExternalUrl(String url, Context context) {
        Uri uri = Uri.parse(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Starts the activity without FLAG_ACTIVITY_NEW_TASK, so the context should be an
        // Activity. If no app can handle the URI, startActivity throws ActivityNotFoundException.
        context.startActivity(browserIntent);
    }

    /****************************************************
     * VENDOR SPECIFIC LOGIC "START"                   *
     ****************************************************/
    public static void setupWorkInBackground(Context context) {
        try {
            // The intent has no action. Only a recognised manufacturer name, compared
            // case-insensitively, gives it an explicit component; any other manufacturer leaves
            // the component unset.
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("oneplus".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct\u200c\u200bivity"));
            } else if ("huawei".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
            }

            // The activity is only launched when the package manager resolves at least one match,
            // so a device lacking that vendor screen is simply skipped. Any exception is logged,
            // not thrown.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("VENDOR_CHECK", String.valueOf(e));
        }
    }

    /**
     * This method will return the device manufacturer name if it is contained in the list below.
     */
    public static String checkPhoneManufacturer() {
        // Returns Build.MANUFACTURER with the device's own casing, not the literal it matched.
        // Anything outside the list returns null. The list mirrors setupWorkInBackground and must
        // be kept in step with it.
        String manufacturer = Build.MANUFACTURER;

        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            return manufacturer;
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            return manufacturer;
        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            return manufacturer;
        } else if ("oneplus".equalsIgnoreCase(manufacturer)) {
            return manufacturer;
        } else if ("huawei".equalsIgnoreCase(manufacturer)) {
            return manufacturer;
        } else if ("Letv".equalsIgnoreCase(manufacturer)) {
            return manufacturer;
        } else if ("Honor".equalsIgnoreCase(manufacturer)) {
            return manufacturer;
        } else {
            return null;
        }
    }

    /****************************************************
     * VENDOR SPECIFIC LOGIC "END"                     *
     ****************************************************/

    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the fully qualified class name. It returns true only when that service is
        // listed and flagged as foreground, so a running background-only instance gives false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateForegroundNotification(Context context, CharSequence balanceText) {
        Notification notification;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity; request code 0 and no flags are used for
        // the PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        MyFirebaseMessagingService.createNotificationChannel(context);

        // createNotificationChannel before instantiating the Notification.
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, MyFirebaseMessagingService.CHANNEL_ID)
                .setContentTitle(context.getString(R.string.foreground_service_notif_title) + " " + context.getString(R.string.my_current_balance) + " " + balanceText)
                .setContentText(context.getString(R.string.foreground_service_notif_desc))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.foreground_service_notif_desc)))
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        notiBuilder.setSmallIcon(R.drawable.ic_launcher);
        notification = notiBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts under the fixed id 1333, so each call replaces the notification previously posted
        // with that id rather than adding another.
        notificationManager.notify(1333, notification);
    }

    public static void signOut(Context context) {
        PrefsUtils prefs = new PrefsUtils(context);

        // The heartbeat is requested before the logged-out flag is set and before the heartbeat
        // service is stopped. FCM unsubscription uses the same prefs instance.
        HeartbeatWorker.sendHeartbeatManually(context);

        prefs.setLoggedOut(true);
        Toast.makeText(context, "Logging out", Toast.LENGTH_SHORT).show();
        MyFirebaseMessagingService.unsubscribeFromFCM(prefs);

        // stop heartbeat service
        Intent serviceIntent = new Intent(context, HeartbeatService.class);
        context.stopService(serviceIntent);

        Intent loginActivity = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the existing task, so Back cannot return to screens
        // that belong to the signed-in session.
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(loginActivity);
    }

    public static boolean isDefaultSmsApp(Context context) {
        // Android only has a default SMS app from KitKat on, so older versions always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String myPackageName = context.getPackageName();
            return myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(context));
        } else {
            return true;
        }
    }

    public static int getRandomMaterialColor(Context context) {
        int color = Color.BLACK;
        // First a random shade is chosen (400 to 700), then the array resource named after it is
        // found, e.g. shade 500 gives "mdcolor_500". A missing array, or an entry that cannot be
        // read as a colour, yields black.
        int[] predefinedColorShadeList = {400, 500, 600, 700};
        Random rn = new Random();
        int index = rn.nextInt(predefinedColorShadeList.length);
        int colorShade = predefinedColorShadeList[index];
        int colors = context.getResources().getIdentifier("mdcolor_" + colorShade, "array", context.getPackageName());
        if (colors != 0) {
            TypedArray ta = context.getResources().obtainTypedArray(colors);
            int n = ta.length();
            // Math.random() * n, truncated, picks an index from 0 to n - 1.
            color = ta.getColor((int) (Math.random() * n), Color.BLACK);
            ta.recycle();
        }
        return color;
    }

    public static String existOTP(final String smsMessage, String otpRegex) {
        // Blank input returns null, but a regex that finds no match returns an empty string, so
        // callers must handle both results. The regex needs a capturing group 1, or group(1)
        // throws. Example: "(\\d{6})" on "Code 123456" gives "123456".
        if (Strings.isEmptyOrWhitespace(smsMessage) || Strings.isEmptyOrWhitespace(otpRegex)) {
            return null;
        }
        Pattern pattern = Pattern.compile(otpRegex);
        Matcher matcher = pattern.matcher(smsMessage);
        String otpValue = "";
        if (matcher.find()) { // group() is only valid after a successful find
            System.out.println(matcher.group(1));
            otpValue = matcher.group(1); // extracted otp value from the message
        }
        return otpValue;
    }

    public static void showDeviceManufacturerCheckDialog(Context context, String manufacturer, PrefsUtils prefsUtils) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is created first and then configured on the instance rather than on the
        // builder. The message template receives the manufacturer and the app name as its first
        // two format arguments.
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(R.string.warning);

        String message = context.getString(R.string.warning_manufacturer_desc);
        message = String.format(message, manufacturer, context.getString(R.string.app_name));
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
                (dialog, which) -> {
                    // Only the OK button stores the do-not-show flag. Dismissing the dialog any
                    // other way leaves the flag unset, and then goes straight to the vendor
                    // autostart screen.
                    prefsUtils.setDoNotShowManufacturerCheck(true);
                    AppUtils.setupWorkInBackground(context);
                });

        alertDialog.show();
    }

    public static boolean isMandatoryPermissionsAllowed(Context context) {
        // Before KitKat, permissions count as granted. From KitKat on, the list of missing
        // mandatory permissions must be empty.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                GrantPermissionsActivity.getAppMissingMandatoryPermissions(context).isEmpty();
    }

    public static void showCallForActionActivity(Context context) {
        Intent callForActionIntent = new Intent(context, CallToActionActivity.class);
        context.startActivity(callForActionIntent);
    }

    public static void openWebURL(Context context, String inURL) {
        // Behaves like goToExternalUrl with the arguments swapped, under the same Activity-context
        // and handler preconditions.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));
        context.startActivity(browse);
    }
}
