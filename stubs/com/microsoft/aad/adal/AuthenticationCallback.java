/*
 * Stand-in for the ADAL sign-in library (com.microsoft.aad.adal), which is not served in a
 * version that fits this tree. Written from the calls in SSOManager and Settings alone; it talks
 * to no identity service.
 */
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
