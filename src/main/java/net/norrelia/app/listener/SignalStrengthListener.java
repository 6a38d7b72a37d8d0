/*
 * Tracks cell location and signal readings for up to two SIM subscriptions and publishes them
 * through static fields. Each instance is bound to one subscription id by reflection in its
 * constructor; callbacks on an instance with subId 1 write the sim2 fields, and every other id,
 * including -1 after a failed bind, writes the first-SIM fields. The static getters map the stored
 * GSM dBm or LTE RSRP through GSMSignalStrength for a given id. Because the fields are static, a
 * value stays until whichever listener serves that slot reports again.
 */
package net.norrelia.app.listener;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.norrelia.app.enums.GSMSignalStrength;

public class SignalStrengthListener extends PhoneStateListener {
    private static final String TAG = "SignalStrengthListener";

    /**
     * Reflective handle on the hidden PhoneStateListener field; subId stays -1 when binding fails.
     */
    private Field subIdField;
    private int subId = -1;

    /**
     * -1 means no location has been reported yet for that SIM; GSM cells fill these with cell id
     * and area code, CDMA cells with base station id and system id.
     */
    public static int cid = -1;
    public static int lac = -1;
    public static int sim2cid = -1;
    public static int sim2lac = -1;

    /**
     * Zero until the first signal callback for that SIM, and the getters read them with no check
     * for age.
     */
    public static int gsmDbm;
    public static int lteRsrp;
    public static int sim2gsmDbm;
    public static int sim2lteRsrp;

    public SignalStrengthListener(Context context, int subId) {
        try {
            // bind this listener to the given subscription via the hidden mSubId field
            Class<?> phoneStateListenerClass = getClass().getSuperclass();
            subIdField = phoneStateListenerClass.getDeclaredField("mSubId");
            subIdField.setAccessible(true);
            subIdField.set(this, subId);
            this.subId = subId;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private, unlike the public fields above, so only code in this package can read these
     * readings.
     */
    static int lteSignalStrength, lteRsrq, lteRssnr, lteCqi;
    static int sim2lteSignalStrength, sim2lteRsrq, sim2lteRssnr, sim2lteCqi;

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
    }

    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        if (cellLocation != null) {
            if (cellLocation instanceof GsmCellLocation) {
                // Only id 1 selects the sim2 fields; any other id, such as 0, 2 or -1, selects the
                // first-SIM fields.
                if (subId == 1) {
                    sim2cid = ((GsmCellLocation)cellLocation).getCid();
                    sim2lac = ((GsmCellLocation)cellLocation).getLac();
                } else {
                    cid = ((GsmCellLocation)cellLocation).getCid();
                    lac = ((GsmCellLocation)cellLocation).getLac();
                }
            } else if (cellLocation instanceof CdmaCellLocation) {
                if (subId == 1) {
                    sim2cid = ((CdmaCellLocation)cellLocation).getBaseStationId();
                    sim2lac = ((CdmaCellLocation)cellLocation).getSystemId();
                } else {
                    cid = ((CdmaCellLocation)cellLocation).getBaseStationId();
                    lac = ((CdmaCellLocation)cellLocation).getSystemId();
                }
            }
        }
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        try {
            // read the hidden getters of SignalStrength by reflection
            for (Method method : SignalStrength.class.getMethods()) {
                if (method.getName().equals("getLteSignalStrength")) {
                    if (subId == 1)
                        sim2lteSignalStrength = (Integer) method.invoke(signalStrength);
                    else
                        lteSignalStrength = (Integer) method.invoke(signalStrength);
                }
                if (method.getName().equals("getLteRsrp")) {
                    if (subId == 1)
                        sim2lteRsrp = (Integer) method.invoke(signalStrength);
                    else
                        lteRsrp = (Integer) method.invoke(signalStrength);
                }
                if (method.getName().equals("getLteRsrq")) {
                    if (subId == 1)
                        sim2lteRsrq = (Integer) method.invoke(signalStrength);
                    else
                        lteRsrq = (Integer) method.invoke(signalStrength);
                }
                if (method.getName().equals("getLteRssnr")) {
                    if (subId == 1)
                        sim2lteRssnr = (Integer) method.invoke(signalStrength);
                    else
                        lteRssnr = (Integer) method.invoke(signalStrength);
                }
                if (method.getName().equals("getLteCqi")) {
                    if (subId == 1)
                        sim2lteCqi = (Integer) method.invoke(signalStrength);
                    else
                        lteCqi = (Integer) method.invoke(signalStrength);
                }
                if (method.getName().equals("getGsmDbm")) {
                    if (subId == 1)
                        sim2gsmDbm = (Integer) method.invoke(signalStrength);
                    else
                        gsmDbm = (Integer) method.invoke(signalStrength);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored GSM dBm through GSMSignalStrength.getGSMSignalStrengthBydBm, which receives
     * 0 when no callback has reported for that SIM.
     */
    public static GSMSignalStrength getGsmSignalStrength(int subId) {
        GSMSignalStrength result;
        if (subId == 1)
            result = GSMSignalStrength.getGSMSignalStrengthBydBm(sim2gsmDbm);
        else
            result = GSMSignalStrength.getGSMSignalStrengthBydBm(gsmDbm);

        return result;
    }

    /**
     * Same selection by id, but passes the LTE RSRP to the _LTE mapping instead of the GSM dBm.
     */
    public static GSMSignalStrength getGsmSignalStrength_LTE(int subId) {
        GSMSignalStrength result;
        if (subId == 1)
            result = GSMSignalStrength.getGSMSignalStrengthBydBm_LTE(sim2lteRsrp);
        else
            result = GSMSignalStrength.getGSMSignalStrengthBydBm_LTE(lteRsrp);

        return result;
    }
}
