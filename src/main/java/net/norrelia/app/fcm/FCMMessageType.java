/*
 * Names the messaging topics; each constant carries its topic string, which Gson uses through
 * @SerializedName and toString returns, so a constant can stand directly for its topic name.
 */
package net.norrelia.app.fcm;

import com.google.gson.annotations.SerializedName;

public enum FCMMessageType {
    @SerializedName("monitoring_heartbeat")
    TOPIC_MONITORING_HEARTBEAT("monitoring_heartbeat"),
    @SerializedName("new_app_version")
    TOPIC_NEW_APP_VERSION("new_app_version"),
    @SerializedName("monitoring_heartbeat_test")
    TOPIC_MONITORING_HEARTBEAT_TEST("monitoring_heartbeat_test"),
    @SerializedName("new_app_version_test")
    TOPIC_NEW_APP_VERSION_TEST("new_app_version_test");

    private String value;

    FCMMessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Unlike the lookups in the enums package this match ignores case, so "NEW_APP_VERSION"
     * resolves to TOPIC_NEW_APP_VERSION, while null or an unknown string gives null.
     */
    public static FCMMessageType fromString(String s) {
        if (s != null) {
            FCMMessageType[] values = FCMMessageType.values();
            for (FCMMessageType value : values) {
                if (s.equalsIgnoreCase(value.getValue())) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
