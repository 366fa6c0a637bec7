package com.privaria.sso.util;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Scanner;

public class SSOPublicKeyUtil {

	/** Reads the SSO server's RSA public key from sso-public-key.pem on the classpath. */
	public static PublicKey getPublicKey() {
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sso-public-key.pem")) {
			String pem = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
			String base64 = pem.replaceAll("-----[A-Z ]+-----", "");
			byte[] der = Base64.getMimeDecoder().decode(base64);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		} catch (Exception e) {
			throw new IllegalStateException("Failed to load the SSO public key", e);
		}
	}
}
