/*
 * Plain holder pairing a detection string with a user object id, read and written through matching
 * getters and setters.
 */
package com.evvinor.soundAlert.backendless;

public class detectionRem {
    String Detection;
    String userObjectId;

    public String getDetection() {return Detection;}

    public void setDetection(String detection) {
        Detection = detection;
    }

    public String getuserObjectId() {return userObjectId;}

    public void setuserObjectId(String userObjectId) {
        this.userObjectId = userObjectId;
    }
}
