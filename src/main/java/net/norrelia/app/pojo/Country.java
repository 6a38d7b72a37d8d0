/*
 * Holds a country's name, dial code and mobile country code.
 */
package net.norrelia.app.pojo;

import java.util.Objects;

public class Country {
    private String name;
    private String dialCode;
    private String mcc;

    public Country(String name, String dialCode, String mcc) {
        this.name = name;
        this.dialCode = dialCode;
        this.mcc = mcc;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getMcc() {
        return mcc;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only name and dialCode, so two countries differing only in mcc
        // are equal.
        if (!(o instanceof Country)) return false;
        Country other = (Country) o;
        return Objects.equals(name, other.name) && Objects.equals(dialCode, other.dialCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, dialCode);
    }

    @Override
    public String toString() {
        // The plus sign is added here, so dialCode is expected without one: name "France" with
        // dialCode "33" prints "France (+33)".
        return name + " (+" + dialCode + ")";
    }
}
