/*
 * Stand-in for the ADAL sign-in library (com.microsoft.aad.adal), which is not served in a
 * version that fits this tree. Written from the calls in SSOManager and Settings alone; it talks
 * to no identity service.
 */
package com.microsoft.aad.adal;

import java.util.Date;

/**
 * The token a request got, with its status and expiry.
 */
public class AuthenticationResult {

    public enum AuthenticationStatus {
        Succeeded
    }

    private final String accessToken;
    private final AuthenticationStatus status;
    private final Date expiresOn;

    AuthenticationResult(String accessToken, AuthenticationStatus status, Date expiresOn) {
        this.accessToken = accessToken;
        this.status = status;
        this.expiresOn = expiresOn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }
}
