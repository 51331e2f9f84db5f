/*
 * Holds one prayer post: the author's user id and display name, the prayer text, a unique id and a
 * timestamp. The empty constructor leaves all fields null; the full constructor takes them in the
 * order userId, username, prayer, uniqueId, timestamp.
 */
package com.fenvidex.sharemyprayer;

public class Prayers {

    public String username;
    public String userId;
    public String prayer;
    public Object timestamp;
    public String uniqueId;

    public Prayers() {}

    public Prayers(String userId, String username, String prayer, String uniqueId, Object timestamp) {
        this.username = username;
        this.prayer = prayer;
        this.userId = userId;
        this.timestamp = timestamp;
        this.uniqueId = uniqueId;
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public String getPrayer() {
        return prayer;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public String getUniqueId() {
        return uniqueId;
    }

}
