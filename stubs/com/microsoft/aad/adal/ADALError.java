/*
 * Stand-in for the ADAL sign-in library (com.microsoft.aad.adal), which is not served in a
 * version that fits this tree. Written from the calls in SSOManager and Settings alone; it talks
 * to no identity service.
 */
package com.microsoft.aad.adal;

/**
 * Error codes passed to Logger.ILogger. The stand-in never fails, so it has none.
 */
public enum ADALError {
    ;

    public String getDescription() {
        return name();
    }
}
