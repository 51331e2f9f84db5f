package com.fenvidex.sharemyprayer;

/**
 * One row of a prayer list, filled from a Prayers entry. Testimony is the string flag "true" for
 * answered prayers and "false" for active ones.
 */
public class PrayerListItem {

    private String mUniqueId;
    private String mPrayer;
    private String mUsername;
    private Object mTimestamp;
    private String mUserId;
    private String mTestimony;

    public PrayerListItem() {}

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.mUniqueId = uniqueId;
    }

    public String getPrayer() {
        return mPrayer;
    }

    public void setPrayer(String prayer) {
        this.mPrayer = prayer;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public void setTimestamp(Object timestamp) {
        this.mTimestamp = timestamp;
    }

    // The database hands whole numbers back as Long: the stored time in epoch ms.
    public long getCreatedTimestampLong() {
        return ((Number) mTimestamp).longValue();
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getTestimony() {
        return mTestimony;
    }

    public void setTestimony(String testimony) {
        this.mTestimony = testimony;
    }

}
