/*
 * Stand-in for the ADAL sign-in library (com.microsoft.aad.adal), which is not served in a
 * version that fits this tree. Written from the calls in SSOManager and Settings alone; it talks
 * to no identity service.
 */
package com.microsoft.aad.adal;

/**
 * Global broker settings. The stand-in keeps them but uses no broker.
 */
public enum AuthenticationSettings {
    INSTANCE;

    private String brokerSignature;
    private String brokerPackageName;
    private boolean useBroker;

    public void setBrokerSignature(String brokerSignature) {
        this.brokerSignature = brokerSignature;
    }

    public void setBrokerPackageName(String brokerPackageName) {
        this.brokerPackageName = brokerPackageName;
    }

    public void setUseBroker(boolean useBroker) {
        this.useBroker = useBroker;
    }
}
