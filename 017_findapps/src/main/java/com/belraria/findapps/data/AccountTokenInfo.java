/*
 * A serializable holder for a token, device id, email and carrier. The constructor sets all four
 * fields, and each field has a plain getter and setter with no checks, so any of them may be null.
 */
package com.belraria.findapps.data;

import java.io.Serializable;

/**
 * The user's account credentials sent with the app catalog calls.
 */
public class AccountTokenInfo implements Serializable {

    /**
     * Fixed serialization version, so instances serialized before a later field change can still
     * be read back.
     */
    private static final long serialVersionUID = 1L;
    private String token;
    private String deviceId;
    private String email;
    private String carrier;

    public AccountTokenInfo(String token, String deviceId, String email, String carrier) {
        super();
        this.token = token;
        this.deviceId = deviceId;
        this.email = email;
        this.carrier = carrier;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }
}
