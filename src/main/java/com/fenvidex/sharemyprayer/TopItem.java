/*
 * Data holder for one toplist database entry, with a username, a score and a user ID.
 */
package com.fenvidex.sharemyprayer;

public class TopItem {
    private String mUsername;
    private int mScore;
    private String mUserId;

    /**
     * The empty constructor and the getter/setter pairs let the Firebase database mapper in
     * ToplistActivity build instances through getValue(TopItem.class).
     */
    public TopItem(){}

    public TopItem(int score, String userid, String username){
        mUsername = username;
        mScore = score;
        mUserId = userid;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public int getScore() {
        return mScore;
    }

    public void setScore(int score) {
        this.mScore = score;
    }
    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userid) {
        this.mUserId = userid;
    }


}
