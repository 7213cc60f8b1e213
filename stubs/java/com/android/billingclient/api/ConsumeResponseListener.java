/* Stand-in for the Play Billing Library's listener of the same name; see BillingClient. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(int responseCode, String purchaseToken);
}
