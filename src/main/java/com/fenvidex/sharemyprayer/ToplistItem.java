/*
 * Row model for the leaderboard list, holding a username, score, user ID and a rank where 1 is the
 * highest score, as computed in ToplistActivity.
 */
package com.fenvidex.sharemyprayer;

public class ToplistItem {
    private String mUsername;
    private int mScore;
    private int mRank;
    private String mUserId;



    /**
     * An empty constructor plus setters allow creation before any fields are known; the
     * four-argument constructor fills them all at once.
     */
    public ToplistItem(){}

    public ToplistItem(String username, int score, int rank, String userid){
        mUsername = username;
        mScore = score;
        mRank = rank;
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
    
  public int getRank() {
    return mRank;
  }


  public void setRank(int rank) {
    this.mRank = rank;
  }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userid) {
        this.mUserId = userid;
    }


}
