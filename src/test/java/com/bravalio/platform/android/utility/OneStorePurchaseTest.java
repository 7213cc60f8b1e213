/*
 * Checks OneStorePurchase against the test server: a paid purchase completes the order and is
 * recorded in onestore_order, a refused completion is recorded as failed, an unknown giftbag opens
 * no purchase screen, and queryPurchase completes a purchase whose completion failed earlier.
 * orderRow joins order_status and is_sandbox as "status,sandbox"; for example, "2,1" is a
 * completed sandbox order.
 */
package com.bravalio.platform.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.PlatformTestBase;
import com.onestore.iap.api.PurchaseClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OneStorePurchaseTest extends PlatformTestBase {

	/** The store's purchase screen that doOneStorePurchase starts for the giftbag. */
	private ShadowActivity.IntentForResult startPurchase(OneStorePurchase purchase, String giftbagId) {
		purchase.doOneStorePurchase("s1", giftbagId);
		// The screen starts only after the order is created on a background thread, so the test
		// waits before taking its intent.
		waitFor("purchase screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private String orderRow(String orderSn) {
		return dbValue("SELECT order_status || ',' || is_sandbox FROM onestore_order WHERE order_sn = ?", orderSn);
	}

	@Test
	public void purchaseIsCompletedAndRecordedThenTeardownDisconnects() {
		// A non-empty purchaseExtra marks the order as sandbox, hence the expected is_sandbox of
		// 1.
		Constant.purchaseExtra = "sandbox";
		OneStorePurchase purchase = new OneStorePurchase(activity);
		ShadowActivity.IntentForResult screen = startPurchase(purchase, "1001");
		String orderSn = server.lastOrderSn();
		assertEquals("com.bravalio.gems60", screen.intent.getStringExtra(PurchaseClient.EXTRA_PRODUCT_ID));
		// The order sn travels as the developer payload, tying the store purchase to the platform
		// order.
		assertEquals(orderSn, screen.intent.getStringExtra(PurchaseClient.EXTRA_DEVELOPER_PAYLOAD));

		purchase.onActivityResult(screen.requestCode, Activity.RESULT_OK, PurchaseClient.paidAnswer(screen.intent));
		waitFor("recorded order", () -> "2,1".equals(orderRow(orderSn)));
		assertTrue(server.isPaid(orderSn));

		purchase.onDestory();
		// Teardown is expected to disconnect the store client, seen through its log line.
		assertTrue(logged("one store disconnected"));
	}

	@Test
	public void refusedCompletionIsRecordedAsFailed() {
		// The server does not know this order sn, so completion fails with status 1, and sandbox
		// is 0 because purchaseExtra was reset to empty.
		new OneStorePurchase(activity).completeOneStoreOrder("no-such-order", "p1", "com.bravalio.gems60");
		waitFor("failed order", () -> "1,0".equals(orderRow("no-such-order")));
		waitFor("offerFailed toast", () -> "发放商品失败，请联系客服".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unknownGiftbagStartsNoFlow() {
		new OneStorePurchase(activity).doOneStorePurchase("s1", "9999");
		waitFor("refusal toast", () -> "礼包不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void openPurchasesAreCompletedAtStartUp() {
		OneStorePurchase purchase = new OneStorePurchase(activity);
		ShadowActivity.IntentForResult screen = startPurchase(purchase, "1002");
		String orderSn = server.lastOrderSn();
		// Nothing is expected to answer on port 1, so completion fails and no row is written.
		Constant.platformURL = "http://127.0.0.1:1/";
		purchase.onActivityResult(screen.requestCode, Activity.RESULT_OK, PurchaseClient.paidAnswer(screen.intent));
		waitFor("unreachable server", () -> ShadowToast.getTextOfLatestToast() != null);
		assertNull(orderRow(orderSn));

		Constant.platformURL = server.url();
		// A new instance's queryPurchase finds the purchase still open and completes it, recorded
		// as "2,0".
		new OneStorePurchase(activity).queryPurchase();
		waitFor("recorded order", () -> "2,0".equals(orderRow(orderSn)));
		assertTrue(server.isPaid(orderSn));
	}
}
