/*
 * Checks how stored phone numbers are tied to SIM cards and how telephony readings become
 * GSMSignalStrength levels. update builds a HeartbeatRequest from the current Handset.
 * AppUtils.updateDevicePhoneNumbers then rewrites both that request and prefs. Each test sets the
 * SIMs with simCards and the numbers in prefs, then reads both back. The IMSI-to-number map kept
 * in prefs is what lets a number move with its SIM when slots swap. The signal tests feed readings
 * into SignalStrengthListener, then read the bucketed levels from its static getters.
 */
package net.norrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.telephony.CellSignalStrength;

import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.List;
import java.util.Map;

import net.norrelia.app.enums.GSMSignalStrength;
import net.norrelia.app.listener.SignalStrengthListener;
import net.norrelia.app.pojo.Handset;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.app.utils.AppUtils;

/**
 * Device numbers and signal strength.
 */
public class DeviceTest extends AppTest {

    /**
     * Two distinct IMSIs, so each SIM can be told apart when the slots swap.
     */
    private static final String IMSI1 = "262011234567890", IMSI2 = "262029876543210";
    private static final String A = "4915111111111", B = "4915122222222";

    private HeartbeatRequest update() {
        // The request starts from the current device state. updateDevicePhoneNumbers then changes
        // it in place.
        HeartbeatRequest request = new HeartbeatRequest(new Handset().getInstance(context));
        AppUtils.updateDevicePhoneNumbers(request, context);
        return request;
    }

    /** Numbers follow their SIM by IMSI; a SIM not ready clears its slot. */
    @Test
    public void numbersFollowTheirSim() {
        simCards(IMSI1, IMSI2);
        prefs.setPhone1(A);
        prefs.setPhone2(B);
        // The first update records the map from each IMSI to its slot's number.
        update();
        assertEquals(Map.of(IMSI1, A, IMSI2, B), prefs.getDeviceNumbersMap());

        // The SIMs swap slots. Looked up by IMSI, B now belongs to slot 1 and A to slot 2.
        simCards(IMSI2, IMSI1);
        HeartbeatRequest request = update();
        assertEquals(B, prefs.getPhone1());
        assertEquals(A, prefs.getPhone2());
        assertEquals(B, request.getSim1_MSISDN());
        assertEquals(A, request.getSim2_MSISDN());

        // A null IMSI marks slot 2's SIM as not ready, which clears that slot's number and its
        // request field.
        simCards(IMSI2, null);
        request = update();
        assertEquals(B, prefs.getPhone1());
        assertNull(prefs.getPhone2());
        assertNull(request.getSim2_MSISDN());
    }

    /** The same number in both slots is cleared, with a notification once the map exists. */
    @Test
    public void sameNumberInBothSlotsIsCleared() {
        simCards(IMSI1, IMSI2);
        prefs.setPhone1(A);
        prefs.setPhone2(A);
        // With no map yet, the duplicate is dropped from both slots and nothing is recorded.
        update();
        assertNull(prefs.getPhone1());
        assertNull(prefs.getPhone2());
        assertTrue(prefs.getDeviceNumbersMap().isEmpty());

        // The duplicate is set again for the notification case.
        prefs.setPhone1(A);
        prefs.setPhone2(A);
        HeartbeatRequest request = update();
        assertNull(prefs.getPhone1());
        assertNull(prefs.getPhone2());
        assertNull(request.getSim1_MSISDN());
        assertTrue(prefs.getDeviceNumbersMap().isEmpty());
        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // Reads the latest notification, since others may have been posted before.
        assertEquals(context.getString(R.string.error_msisdn_sameslot_notify_title),
                String.valueOf(shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** GSM and LTE readings from the telephony callback, per subscription, are bucketed. */
    @Test
    public void signalStrengthFromCallback() {
        // Listener 0 gets a GSM RSSI of -95, and listener 1 an LTE RSRP of -120. Each is read back
        // by its subscription index.
        new SignalStrengthListener(context, 0).onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.<CellSignalStrength>of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-95).build()))
                .build());
        new SignalStrengthListener(context, 1).onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.<CellSignalStrength>of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-120).build()))
                .build());

        // -95 lies in the fourth GSM row below (-97 to -90), which is expected to be GOOD.
        assertEquals(GSMSignalStrength.GOOD, SignalStrengthListener.getGsmSignalStrength(0));
        // -120 lies in the second LTE row below (-128 to -119), which is expected to be POOR.
        assertEquals(GSMSignalStrength.POOR, SignalStrengthListener.getGsmSignalStrength_LTE(1));
    }

    /** Each level's edges for GSM and LTE; out of range is NONE_OR_UNKNOWN. */
    @Test
    public void signalStrengthBuckets() {
        // Row n holds values for the level with ordinal n, so the rows follow the enum's order.
        // Row 0 holds both the out-of-range values and the span below row 1's edge.
        int[][] gsm = {{-114, -113, -108, -50}, {-107, -104}, {-103, -98}, {-97, -90}, {-89, -51}};
        int[][] lte = {{-141, -140, -129, -42}, {-128, -119}, {-118, -109}, {-108, -99}, {-98, -43}};
        for (GSMSignalStrength level : GSMSignalStrength.values()) {
            // Needs one row per constant. A sixth constant would index past these arrays.
            for (int dBm : gsm[level.ordinal()]) {
                assertEquals("GSM " + dBm, level, GSMSignalStrength.getGSMSignalStrengthBydBm(dBm));
            }
            for (int rsrp : lte[level.ordinal()]) {
                assertEquals("LTE " + rsrp, level, GSMSignalStrength.getGSMSignalStrengthBydBm_LTE(rsrp));
            }
        }
    }
}
