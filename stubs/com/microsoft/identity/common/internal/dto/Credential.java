/*
 * Stand-in for Credential of Microsoft's identity common library, which is not served in a
 * version that fits the tree's IdToken: only what IdToken needs (the serialized names it extends,
 * the shared credential fields and their field-wise equals/hashCode).
 */
package com.microsoft.identity.common.internal.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the credential data models.
 */
public abstract class Credential {

    /**
     * Serialized names of the fields every credential has.
     */
    public static class SerializedNames {
        public static final String CLIENT_ID = "client_id";
        public static final String CREDENTIAL_TYPE = "credential_type";
        public static final String ENVIRONMENT = "environment";
        public static final String SECRET = "secret";
        public static final String HOME_ACCOUNT_ID = "home_account_id";
        public static final String CACHED_AT = "cached_at";
    }

    @SerializedName(SerializedNames.CLIENT_ID)
    private String mClientId;

    @SerializedName(SerializedNames.CREDENTIAL_TYPE)
    private String mCredentialType;

    @SerializedName(SerializedNames.ENVIRONMENT)
    private String mEnvironment;

    @SerializedName(SerializedNames.SECRET)
    private String mSecret;

    @SerializedName(SerializedNames.HOME_ACCOUNT_ID)
    private String mHomeAccountId;

    @SerializedName(SerializedNames.CACHED_AT)
    private String mCachedAt;

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Credential credential = (Credential) obj;

        return equal(mClientId, credential.mClientId)
                && equal(mCredentialType, credential.mCredentialType)
                && equal(mEnvironment, credential.mEnvironment)
                && equal(mSecret, credential.mSecret)
                && equal(mHomeAccountId, credential.mHomeAccountId)
                && equal(mCachedAt, credential.mCachedAt);
    }

    private static boolean equal(String a, String b) {
        return a != null ? a.equals(b) : b == null;
    }

    @Override
    public int hashCode() {
        int result = mClientId != null ? mClientId.hashCode() : 0;
        result = 31 * result + (mCredentialType != null ? mCredentialType.hashCode() : 0);
        result = 31 * result + (mEnvironment != null ? mEnvironment.hashCode() : 0);
        result = 31 * result + (mSecret != null ? mSecret.hashCode() : 0);
        result = 31 * result + (mHomeAccountId != null ? mHomeAccountId.hashCode() : 0);
        result = 31 * result + (mCachedAt != null ? mCachedAt.hashCode() : 0);
        return result;
    }
}
