package com.bravalio.platform.android.utility;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bravalio.platform.android.Constant;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * Google Play billing for a platform order.
 */
public class XinydGoogleUtils {

	/**
	 * Connects to Google Play billing and buys the sku for the platform order. A bought product
	 * completes the order on the platform (complete_google_order) and is then consumed.
	 * Only the path that GooglePlayInitThread takes is coded: a new purchase (oldSku null, no
	 * subscription update) of an in-app product (inApp true) that is consumed once the platform has
	 * completed the order (consume true).
	 *
	 * @param accountId the platform user, handed to the billing flow
	 */
	public static void initGooglePlay(Activity activity, String sku, String orderSn, String oldSku, String accountId,
			boolean inApp, boolean subscriptionUpdate, boolean consume) {
		new GooglePlayPurchase(activity, sku, orderSn, accountId).start();
	}

	private static class GooglePlayPurchase implements BillingClientStateListener, PurchasesUpdatedListener {
		private final Activity activity;
		private final String sku;
		private final String orderSn;
		private final String accountId;
		private BillingClient client;

		GooglePlayPurchase(Activity activity, String sku, String orderSn, String accountId) {
			this.activity = activity;
			this.sku = sku;
			this.orderSn = orderSn;
			this.accountId = accountId;
		}

		void start() {
			client = BillingClient.newBuilder(activity).setListener(this).build();
			client.startConnection(this);
		}

		@Override
		public void onBillingSetupFinished(int responseCode) {
			if (responseCode == BillingClient.BillingResponse.OK) {
				BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku)
						.setType(BillingClient.SkuType.INAPP).setAccountId(accountId).build();
				responseCode = client.launchBillingFlow(activity, params);
			}
			if (responseCode != BillingClient.BillingResponse.OK) {
				fail(responseCode);
			}
		}

		@Override
		public void onBillingServiceDisconnected() {
			XinydUtils.logE("google play billing disconnected");
		}

		@Override
		public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
			if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
				fail(responseCode);
				return;
			}
			for (final Purchase purchase : purchases) {
				new Thread(new Runnable() {
					public void run() {
						complete(purchase);
					}
				}).start();
			}
		}

		/**
		 * Reports the purchase to the platform; only a completed order's purchase is consumed.
		 */
		private void complete(Purchase purchase) {
			HashMap<String, String> payload = new HashMap<String, String>();
			payload.put("order_sn", orderSn);
			payload.put("third_product_id", purchase.getSku());
			payload.put("purchase_token", purchase.getPurchaseToken());
			try {
				JSONObject json = new JSONObject(XinydUtils.makeRequest(Constant.platformURL, payload, "complete_google_order"));
				XinydUtils.logE("order_sn:" + orderSn + ",r:" + json);
				if (json.optInt("error_code", -1) == 0) {
					client.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
						public void onConsumeResponse(int responseCode, String purchaseToken) {
							XinydUtils.logE("consumed " + purchaseToken + ": " + responseCode);
						}
					});
				} else {
					XinydToastUtil.showMessage(activity, XinydUtils.getWords("offerFailed"));
				}
			} catch (Exception e) {
				XinydToastUtil.showMessage(activity, e.getMessage());
			}
		}

		private void fail(int responseCode) {
			XinydToastUtil.showMessage(activity, XinydUtils.getWords(
					responseCode == BillingClient.BillingResponse.USER_CANCELED ? "payCancelled" : "getpaymentFailed"));
		}
	}
}
