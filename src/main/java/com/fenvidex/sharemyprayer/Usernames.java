package com.fenvidex.sharemyprayer;

/**
 * The name a user goes by, stored under usernames/<uid> and queried by its userId child.
 */
public class Usernames {

    public String userId;
    public String username;

    public Usernames() {}

    public Usernames(String userId, String username) {
        this.userId = userId;
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

}
