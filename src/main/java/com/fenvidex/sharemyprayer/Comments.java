/*
 * Holds one comment record: the writer's user id and display name, the comment text, the prayer it
 * belongs to and a timestamp. The empty constructor leaves every field null.
 */
package com.fenvidex.sharemyprayer;

public class Comments {

    public String username;
    public String userId;
    public String comment;
    public Object timestamp;
    public String prayerId;

    public Comments() {}

    /**
     * Arguments come in the order userId, username, comment, prayerId, timestamp, which differs
     * from the field order.
     */
    public Comments(String userId, String username, String comment, String prayerId, Object timestamp) {
        this.username = username;
        this.comment = comment;
        this.userId = userId;
        this.timestamp = timestamp;
        this.prayerId = prayerId;
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public String getComment() {
        return comment;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public String getPrayerId() {
        return prayerId;
    }

}
