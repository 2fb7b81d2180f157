/*
 * Stand-in for the ADAL sign-in library (com.microsoft.aad.adal), which is not served in a
 * version that fits this tree. Written from the calls in SSOManager and Settings alone; it talks
 * to no identity service.
 */
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.UUID;

/**
 * Answers every token request at once, on the main looper, with a success: a new token made for
 * the request ("standin-" + clientId + "-" + a random UUID) that expires an hour later. No prompt
 * is shown and no service is asked, so the authority and the other request values are not used.
 */
public class AuthenticationContext {

    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
    }

    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
            PromptBehavior prompt, AuthenticationCallback<AuthenticationResult> callback) {
        acquireToken(activity, resource, clientId, redirectUri, "", prompt, "", callback);
    }

    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
            String loginHint, PromptBehavior prompt, String extraQueryParameters,
            final AuthenticationCallback<AuthenticationResult> callback) {
        final AuthenticationResult result = new AuthenticationResult(
                "standin-" + clientId + "-" + UUID.randomUUID(),
                AuthenticationResult.AuthenticationStatus.Succeeded,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * The stand-in starts no sign-in activity, so there is no result to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
