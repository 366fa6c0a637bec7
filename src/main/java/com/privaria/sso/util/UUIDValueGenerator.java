package com.privaria.sso.util;

import java.util.UUID;

public class UUIDValueGenerator {

	public static String generateValue() {
		return UUID.randomUUID().toString();
	}
}
