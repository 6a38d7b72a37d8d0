/*
 * Extends Handset so Gson writes the inherited SIM fields and these three in one flat JSON object.
 */
package net.norrelia.app.rest.dto;

import net.norrelia.app.pojo.Handset;

/**
 * The handset's SIM data with the numbers stored for its slots.
 */
public class HeartbeatRequest extends Handset {
    private String sim1_MSISDN;
    private String sim2_MSISDN;
    private String connectedNetworkType;

    /**
     * Copies every Handset field, and a null handset leaves them at their defaults; the MSISDNs
     * and network type are set afterwards through the setters.
     */
    public HeartbeatRequest(Handset handset) {
        super(handset);
    }

    public String getSim1_MSISDN() {
        return sim1_MSISDN;
    }

    public String getSim2_MSISDN() {
        return sim2_MSISDN;
    }

    public void setSim1_MSISDN(String sim1_MSISDN) {
        this.sim1_MSISDN = sim1_MSISDN;
    }

    public void setSim2_MSISDN(String sim2_MSISDN) {
        this.sim2_MSISDN = sim2_MSISDN;
    }

    public void setConnectedNetworkType(String connectedNetworkType) {
        this.connectedNetworkType = connectedNetworkType;
    }
}
