/*
 * Stand-in for the ADAL sign-in library (com.microsoft.aad.adal), which is not served in a
 * version that fits this tree. Written from the calls in SSOManager and Settings alone; it talks
 * to no identity service.
 */
package com.microsoft.aad.adal;

/**
 * When the sign-in prompt would be shown. The stand-in shows none.
 */
public enum PromptBehavior {
    Auto,
    Always
}
