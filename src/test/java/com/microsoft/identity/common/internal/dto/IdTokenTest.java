/*
 * Checks IdToken's equals and hashCode: tokens built alike are equal with equal hashes, changing
 * any one of realm, authority or client id makes them unequal, and a null realm differs from an
 * empty one.
 */
package com.microsoft.identity.common.internal.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class IdTokenTest {

	/**
	 * Sets only these three values, so any difference between two tokens lies in them.
	 */
	private static IdToken token(String realm, String authority, String clientId) {
		IdToken token = new IdToken();
		token.setRealm(realm);
		token.setAuthority(authority);
		token.setClientId(clientId);
		return token;
	}

	@Test
	public void equalityCoversRealmAuthorityAndInheritedFields() {
		IdToken token = token("realm", "https://login/", "client");
		assertEquals(token, token("realm", "https://login/", "client"));
		assertEquals(token.hashCode(), token("realm", "https://login/", "client").hashCode());

		assertNotEquals(token, token("other", "https://login/", "client"));
		assertNotEquals(token, token("realm", "https://other/", "client"));
		assertNotEquals(token, token("realm", "https://login/", "other"));

		assertEquals(token(null, "a", "c"), token(null, "a", "c"));
		// Both orders are asserted so equals stays symmetric when one side is null.
		assertNotEquals(token(null, "a", "c"), token("", "a", "c"));
		assertNotEquals(token("", "a", "c"), token(null, "a", "c"));
	}
}
