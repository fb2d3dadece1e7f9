package com.evvinor.soundAlert.backendless;

/**
 * Plain data holder marking a user object id that bought the full version.
 */
public class ProUsers {
    String userObjectId;

    public String getuserObjectId() {return userObjectId;}

    public void setuserObjectId(String userObjectId) {
        this.userObjectId = userObjectId;
    }
}
