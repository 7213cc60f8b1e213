/*
 * Stand-in for ONE store's IAP client (com.onestore.iap.api), which the registries here don't
 * serve; the ONE store app is not on these machines. It has only the members OneStorePurchase
 * calls. It connects and reports billing supported. The purchase flow starts the store's purchase
 * screen for result (an Intent with the product id and the developer payload) and never pays by
 * itself: handlePurchaseData hands on a purchase only when the result Intent carries one that a
 * test's own call to paidAnswer() put there, and reports anything else as cancelled. Purchases
 * handed out so are reported by queryPurchasesAsync; nothing consumes them.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseClient {
	public static final String ACTION_PURCHASE = "com.onestore.iap.PURCHASE";
	public static final String EXTRA_PRODUCT_ID = "productId";
	public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
	public static final String EXTRA_PURCHASE_DATA = "purchaseData";

	public interface ServiceConnectionListener {
		void onConnected();

		void onDisconnected();

		void onErrorNeedUpdateException();
	}

	public interface IapListener {
		void onError(IapResult result);

		void onErrorRemoteException();

		void onErrorSecurityException();

		void onErrorNeedUpdateException();
	}

	public interface BillingSupportedListener extends IapListener {
		void onSuccess();
	}

	public interface QueryPurchaseListener extends IapListener {
		void onSuccess(List<PurchaseData> purchaseDataList, String productType);
	}

	public interface PurchaseFlowListener extends IapListener {
		void onSuccess(PurchaseData purchaseData);
	}

	/** The purchases the store holds for this device. */
	private static final List<PurchaseData> purchases = new CopyOnWriteArrayList<PurchaseData>();

	private ServiceConnectionListener connection;
	private PurchaseFlowListener flowListener;

	public PurchaseClient(Context context, String base64PublicKey) {
	}

	public void connect(ServiceConnectionListener listener) {
		connection = listener;
		listener.onConnected();
	}

	/** The stand-in never reports an outdated store, so there is nothing to update. */
	public static void launchUpdateOrInstallFlow(Activity activity) {
	}

	public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
		listener.onSuccess();
	}

	public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
		listener.onSuccess(new ArrayList<PurchaseData>(purchases), productType);
	}

	public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
			String productName, String productType, String developerPayload, String gameUserId,
			boolean promotionApplicable, PurchaseFlowListener listener) {
		flowListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT_ID, productId)
				.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
		activity.startActivityForResult(intent, requestCode);
	}

	/** For tests only: the purchase screen's answer when the user pays for what it was started with. */
	public static Intent paidAnswer(Intent purchaseScreen) {
		PurchaseData purchase = new PurchaseData(UUID.randomUUID().toString(),
				purchaseScreen.getStringExtra(EXTRA_PRODUCT_ID), purchaseScreen.getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
		return new Intent().putExtra(EXTRA_PURCHASE_DATA, purchase.toString());
	}

	public void handlePurchaseData(Intent data) {
		String json = data == null ? null : data.getStringExtra(EXTRA_PURCHASE_DATA);
		if (json == null) {
			flowListener.onError(IapResult.RESULT_USER_CANCELED);
			return;
		}
		PurchaseData purchase = new PurchaseData(json);
		purchases.add(purchase);
		flowListener.onSuccess(purchase);
	}

	public void terminate() {
		if (connection != null) {
			connection.onDisconnected();
			connection = null;
		}
	}
}
