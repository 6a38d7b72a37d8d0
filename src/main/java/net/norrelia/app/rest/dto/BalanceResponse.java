/*
 * Holds one status's balance: the boxed total, the sms1 and sms2 amounts and a bonus.
 */
package net.norrelia.app.rest.dto;

/**
 * One balance per status; "CREATED" is what the user has earned and not yet asked to be paid.
 */
public class BalanceResponse {
    private String status;
    /**
     * Boxed, so it is null when the response omits it, while the primitive amounts default to 0.
     */
    private Double total;
    private double sms1;
    private double sms2;
    private double bonus;

    public String getStatus() {
        return status;
    }

    public Double getTotal() {
        return total;
    }

    public double getSms1() {
        return sms1;
    }

    public double getSms2() {
        return sms2;
    }

    public double getBonus() {
        return bonus;
    }
}
