/* Stand-in for ONE store's IapResult; see PurchaseClient. */
package com.onestore.iap.api;

public enum IapResult {
	/**
	 * Only one result here, unlike ONE store's full enum.
	 */
	RESULT_USER_CANCELED(1, "Payment is cancelled.");

	private final int code;
	private final String description;

	IapResult(int code, String description) {
		this.code = code;
		this.description = description;
	}

	@Override
	public String toString() {
		return description + " (" + code + ")";
	}
}
