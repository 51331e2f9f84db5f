/*
 * Pairs a user ID with an fcmToken string in public fields that are also exposed through getters,
 * and offers an empty constructor alongside the two-argument one.
 */
package com.fenvidex.sharemyprayer;

public class Users {
  public String userId;
  public String fcmToken;

  public Users(){
  }

  public Users(String userid, String fcmtoken){
    userId = userid;
    fcmToken = fcmtoken;
  }

  public String getFcmToken() {
    return fcmToken;
  }

  public String getUserId() {
    return userId;
  }

}
