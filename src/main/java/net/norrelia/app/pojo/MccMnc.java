package net.norrelia.app.pojo;

/**
 * Read-only holder pairing an mcc and mnc with iso, country and countryCode strings; nothing in
 * the class assigns the fields, and each getter returns one unchanged.
 */
public class MccMnc {
    private String mcc;
    private String mnc;
    private String iso;
    private String country;
    private String countryCode;

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public String getIso() {
        return iso;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
