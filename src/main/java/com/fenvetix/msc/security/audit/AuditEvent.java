/*
 * Holds one audit record: a user, a key, a value and a creation time in epoch milliseconds,
 * printed by toString as one comma-separated line.
 */
package com.fenvetix.msc.security.audit;

/**
 * Audit Event information entity.
 *
 */
public class AuditEvent {

    private String user;
    /**
     * Set when the object is built, so it records creation time rather than write time.
     */
    private long timestamp = System.currentTimeMillis();
    private String key;
    private String value;

    public AuditEvent(String user, String key, String value) {
        this.key = key;
        this.value =value;
        this.user = user;
    }

    /**
     * Leaves user null, which toString prints as "null".
     */
    public AuditEvent(String key, String value) {
        this.key = key;
        this.value =value;
    }

    @Override
    public String toString() {
        String s = "user:" + user + "," + "time:" + timestamp + ",key" + key
        + ",value:" +value;
        return s;
    }
}
