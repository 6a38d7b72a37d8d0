/*
 * Gathers SIM and device data for up to two slots: getInstance reads slot count, SIM readiness,
 * IMEIs, subscriber IDs, operator names and roaming into the object's own fields. The copy
 * constructor lets HeartbeatRequest start from a filled Handset. TelephonyManager calls use
 * 0-based slots, calculateIsRoaming 1-based ones.
 */
package net.norrelia.app.pojo;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * The phone's SIM slots as TelephonyManager and SubscriptionManager report them. Values that need a
 * permission the app lacks stay null.
 */
public class Handset {
    private String sim1_IMEI;
    private String sim2_IMEI;
    private String sim1_IMSI;
    private String sim2_IMSI;
    private String sim1_MNC;
    private String sim2_MNC;
    private boolean sim1Ready;
    private boolean sim2Ready;
    private boolean dualSIM;
    /**
     * Boxed, so it stays null until getInstance runs.
     */
    private Integer handsetSlots;
    private boolean roaming;

    public Handset() {
    }

    protected Handset(Handset other) {
        // A null source leaves every field at its default.
        if (other == null) return;
        sim1_IMEI = other.sim1_IMEI;
        sim2_IMEI = other.sim2_IMEI;
        sim1_IMSI = other.sim1_IMSI;
        sim2_IMSI = other.sim2_IMSI;
        sim1_MNC = other.sim1_MNC;
        sim2_MNC = other.sim2_MNC;
        sim1Ready = other.sim1Ready;
        sim2Ready = other.sim2Ready;
        dualSIM = other.dualSIM;
        handsetSlots = other.handsetSlots;
        roaming = other.roaming;
    }

    /**
     * Fills this object instead of building a new one and returns it for chaining. Readiness is
     * read first because the subscriber ID and operator lookups run only for ready slots.
     */
    public Handset getInstance(Context context) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        handsetSlots = telephonyManager.getPhoneCount();
        dualSIM = handsetSlots > 1;
        sim1Ready = telephonyManager.getSimState(0) == TelephonyManager.SIM_STATE_READY;
        // On a one-slot phone dualSIM is false, so sim2Ready stays false and sim2_IMEI null
        // without querying slot 1.
        sim2Ready = dualSIM && telephonyManager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
        // A SecurityException from any call stops the reads there: fields set before it keep their
        // values and the rest stay null or false, roaming included.
        try {
            sim1_IMEI = telephonyManager.getImei(0);
            sim2_IMEI = dualSIM ? telephonyManager.getImei(1) : null;
            if (sim1Ready) {
                TelephonyManager sim1 = forSlot(context, 0);
                sim1_IMSI = sim1.getSubscriberId();
                sim1_MNC = sim1.getSimOperatorName();
            }
            if (sim2Ready) {
                TelephonyManager sim2 = forSlot(context, 1);
                sim2_IMSI = sim2.getSubscriberId();
                sim2_MNC = sim2.getSimOperatorName();
            }
            // True if either ready SIM reports roaming; calculateIsRoaming takes 1-based slots,
            // hence 1 and 2.
            roaming = calculateIsRoaming(1, context) || calculateIsRoaming(2, context);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Slot numbers start at 1 here, as on the screens.
     */
    public boolean calculateIsRoaming(int slot, Context context) {
        boolean ready = slot == 1 ? sim1Ready : sim2Ready;
        // An unready slot counts as not roaming without asking the network; slot 1 maps to index
        // 0, slot 2 to index 1.
        return ready && forSlot(context, slot - 1).isNetworkRoaming();
    }

    private static TelephonyManager forSlot(Context context, int slotIndex) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        SubscriptionInfo info = context.getSystemService(SubscriptionManager.class)
                .getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
        // With no active subscription in the slot, the default TelephonyManager is returned, so
        // values then come from the default subscription.
        return info != null ? telephonyManager.createForSubscriptionId(info.getSubscriptionId()) : telephonyManager;
    }

    public String getSim1_IMEI() {
        return sim1_IMEI;
    }

    public String getSim2_IMEI() {
        return sim2_IMEI;
    }

    public String getSim1_IMSI() {
        return sim1_IMSI;
    }

    public String getSim2_IMSI() {
        return sim2_IMSI;
    }

    public String getSim1_MNC() {
        return sim1_MNC;
    }

    public String getSim2_MNC() {
        return sim2_MNC;
    }

    public boolean isSim1Ready() {
        return sim1Ready;
    }

    public boolean isSim2Ready() {
        return sim2Ready;
    }

    public boolean isDualSIM() {
        return dualSIM;
    }

    public Integer getHandsetSlots() {
        return handsetSlots;
    }
}
