/* Stand-in for the Play Billing Library's listener of the same name; see BillingClient. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(int responseCode);

	void onBillingServiceDisconnected();
}
