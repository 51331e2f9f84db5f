/*
 * Holds one report on a prayer: the reporting user's id, the prayer id, the reason given and a
 * timestamp, filled by the four-argument constructor or left null by the empty one.
 */
package com.fenvidex.sharemyprayer;

public class Reports {

    public String prayerId;
    public String userId;
    public String reason;
    public Object timestamp;

    public Reports() {}

    public Reports(String userId, String prayerId, String reason, Object timestamp) {
        this.userId = userId;
        this.prayerId = prayerId;
        this.reason = reason;
        this.timestamp = timestamp;
    }

    public String getPrayerId() {
        return prayerId;
    }

    public String getUserId() {
        return userId;
    }

    public String getReason() {
        return reason;
    }

    public Object getTimestamp() {
        return timestamp;
    }


}
