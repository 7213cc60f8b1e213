/* Stand-in for ONE store's PurchaseData; see PurchaseClient. */
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only three fields are kept here; ONE store's PurchaseData also carries order id, purchase time,
 * state and signature.
 */
public class PurchaseData {
	private final String purchaseId;
	private final String productId;
	private final String developerPayload;

	PurchaseData(String purchaseId, String productId, String developerPayload) {
		this.purchaseId = purchaseId;
		this.productId = productId;
		this.developerPayload = developerPayload;
	}

	PurchaseData(String json) {
		JSONObject o;
		try {
			o = new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		purchaseId = o.optString("purchaseId");
		productId = o.optString("productId");
		developerPayload = o.optString("developerPayload");
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public String getProductId() {
		return productId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		try {
			return new JSONObject().put("purchaseId", purchaseId).put("productId", productId)
					.put("developerPayload", developerPayload).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
