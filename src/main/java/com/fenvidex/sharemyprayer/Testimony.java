package com.fenvidex.sharemyprayer;

/**
 * An answered prayer's testimony, stored under testimonies_new/<prayer id> and queried by its
 * prayerId child.
 */
public class Testimony {

    public String userId;
    public String prayerId;
    public String testimony;
    public Object timestamp;

    public Testimony() {}

    public Testimony(String userId, String prayerId, String testimony, Object timestamp) {
        this.userId = userId;
        this.prayerId = prayerId;
        this.testimony = testimony;
        this.timestamp = timestamp;
    }

    public String getTestimony() {
        return testimony;
    }

}
