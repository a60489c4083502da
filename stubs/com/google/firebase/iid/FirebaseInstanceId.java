// Stand-in for the push service's instance id (not the service): issues this install one random token and keeps it.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/**
	 * Never null, unlike Firebase before its token exists.
	 */
	public String getToken() {
		return token;
	}
}
