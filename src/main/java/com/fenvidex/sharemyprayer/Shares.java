/*
 * Holds one share record: a user id, a prayer id and a timestamp, set by the three-argument
 * constructor or left null by the empty one.
 */
package com.fenvidex.sharemyprayer;

public class Shares {

    public String prayerId;
    public String userId;
    public Object timestamp;

    public Shares() {}

    public Shares(String userId, String prayerId, Object timestamp) {
        this.userId = userId;
        this.prayerId = prayerId;
        this.timestamp = timestamp;
    }

    public String getPrayerId() {
        return prayerId;
    }

    public String getUserId() {
        return userId;
    }

    public Object getTimestamp() {
        return timestamp;
    }


}
