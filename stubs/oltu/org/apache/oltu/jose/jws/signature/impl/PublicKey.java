/*
 * Stand-in for Oltu JOSE JWS 1.0.1's PublicKey, which no registry here serves:
 * a VerifyingKey that holds an RSA public key. Only what SSOFilter calls.
 */
package org.apache.oltu.jose.jws.signature.impl;

import org.apache.oltu.jose.jws.signature.VerifyingKey;

public class PublicKey implements VerifyingKey {

	private final java.security.PublicKey publicKey;

	public PublicKey(java.security.PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public java.security.PublicKey getPublicKey() {
		return publicKey;
	}
}
