/*
 * Maps a signal reading in dBm to one of five levels through one shared bucketing routine, each
 * technology passing its own range and thresholds.
 */
package net.norrelia.app.enums;

/**
 * Signal levels, bucketed at the thresholds Android itself uses for GSM RSSI and LTE RSRP.
 */
public enum GSMSignalStrength {
    NONE_OR_UNKNOWN,
    POOR,
    MODERATE,
    GOOD,
    GREAT;

    /**
     * GSM RSSI in dBm, valid from -113 to -51.
     */
    public static GSMSignalStrength getGSMSignalStrengthBydBm(int dBm) {
        return bucket(dBm, -113, -51, -107, -103, -97, -89);
    }

    /**
     * LTE RSRP in dBm, valid from -140 to -43.
     */
    public static GSMSignalStrength getGSMSignalStrengthBydBm_LTE(int rsrp) {
        return bucket(rsrp, -140, -43, -128, -118, -108, -98);
    }

    /**
     * Out-of-range values are unknown; otherwise thresholds are tried highest first. With GSM,
     * -100 fails -89 and -97 and passes -103, giving MODERATE; -110 is in range but below -107, so
     * it is NONE_OR_UNKNOWN.
     */
    private static GSMSignalStrength bucket(int dBm, int min, int max, int poor, int moderate, int good, int great) {
        if (dBm < min || dBm > max) return NONE_OR_UNKNOWN;
        if (dBm >= great) return GREAT;
        if (dBm >= good) return GOOD;
        if (dBm >= moderate) return MODERATE;
        if (dBm >= poor) return POOR;
        return NONE_OR_UNKNOWN;
    }
}
