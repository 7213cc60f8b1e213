/*
 * Stand-in for the Play Billing Library's BillingClient (com.android.billingclient.api), which is
 * served only from Google's Maven repository, and for the Google Play billing service behind it.
 * It has only the members XinydGoogleUtils calls. It connects at once and answers every purchase
 * flow as cancelled by the user, unless a test's own call to payNextPurchase() lets the next one
 * be bought. It keeps the skus launched and the purchase tokens consumed, for tests to read.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
	public static final class BillingResponse {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	public static final List<String> launchedSkus = new CopyOnWriteArrayList<String>();
	public static final List<String> consumedTokens = new CopyOnWriteArrayList<String>();
	private static volatile boolean payNext;

	/** For tests only: the next purchase flow is bought instead of cancelled. */
	public static void payNextPurchase() {
		payNext = true;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		main.post(new Runnable() {
			public void run() {
				stateListener.onBillingSetupFinished(BillingResponse.OK);
			}
		});
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		launchedSkus.add(params.getSku());
		final Purchase purchase = payNext ? new Purchase(params.getSku(), UUID.randomUUID().toString()) : null;
		payNext = false;
		main.post(new Runnable() {
			public void run() {
				if (purchase != null) {
					listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
				} else {
					listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
				}
			}
		});
		return BillingResponse.OK;
	}

	public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
		consumedTokens.add(purchaseToken);
		main.post(new Runnable() {
			public void run() {
				consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
			}
		});
	}
}
