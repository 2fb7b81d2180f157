/*
 * Gson data model for an ID token credential that adds an authority and a realm to the base
 * Credential fields, serialised under the keys authority and realm. equals and hashCode extend the
 * base versions with these two fields.
 */
package com.microsoft.identity.common.internal.dto;

import com.google.gson.annotations.SerializedName;

/**
 * ID token credential Data model.
 */
public class IdToken extends Credential {

    /**
     * Various serialized names of the ID Token
     */
    public static class SerializedNames extends Credential.SerializedNames {
        public static final String AUTHORITY = "authority";
        public static final String REALM = "realm";
    }

    /**
     * The authority corresponding to the realm.
     */
    @SerializedName(SerializedNames.AUTHORITY)
    private String mAuthority;

    /**
     * Contains the miniscule portion of the issuer Uri that is deemed to represent the realm.
     */
    @SerializedName(SerializedNames.REALM)
    private String mRealm;

    public String getAuthority() {
        return mAuthority;
    }

    public void setAuthority(String authority) {
        mAuthority = authority;
    }

    public String getRealm() {
        return mRealm;
    }

    public void setRealm(String realm) {
        mRealm = realm;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality requires the exact same runtime class, equal base fields, and equal realm and
        // authority, with two nulls counting as equal.
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }

        IdToken idToken = (IdToken) obj;

        if (mRealm != null ? !mRealm.equals(idToken.mRealm) : idToken.mRealm != null) {
            return false;
        }
        return mAuthority != null ? mAuthority.equals(idToken.mAuthority) : idToken.mAuthority == null;
    }

    @Override
    public int hashCode() {
        // Starts from the base hash and mixes in realm, then authority, with factor 31, using 0
        // for null, so equal objects get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (mRealm != null ? mRealm.hashCode() : 0);
        result = 31 * result + (mAuthority != null ? mAuthority.hashCode() : 0);
        return result;
    }
}
