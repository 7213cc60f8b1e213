/*
 * Holds the platform user's id, which order payloads send as pay_user_id.
 */
package com.bravalio.platform.android.model;

/**
 * The signed-in platform user.
 */
public class User {
	private final String userId;

	public User(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
