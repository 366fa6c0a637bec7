/*
 * Stand-in for Oltu JOSE JWS 1.0.1's SignatureMethodRSAImpl, which no registry here serves.
 * It only verifies: RS256 (SHA256withRSA) over header + "." + payload, both unpadded base64url
 * as JWS.validate hands them in, against the token's unpadded base64url signature.
 */
package org.apache.oltu.jose.jws.signature.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

import org.apache.oltu.jose.jws.signature.SignatureMethod;
import org.apache.oltu.jose.jws.signature.SigningKey;

public class SignatureMethodRSAImpl implements SignatureMethod<SigningKey, PublicKey> {

	private final String algorithm;

	public SignatureMethodRSAImpl(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public String calculate(String header, String payload, SigningKey signingKey) {
		throw new UnsupportedOperationException("This stand-in only verifies signatures");
	}

	@Override
	public boolean verify(String signature, String header, String payload, PublicKey verifyingKey) {
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(verifyingKey.getPublicKey());
			verifier.update((header + "." + payload).getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getUrlDecoder().decode(signature));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}
}
