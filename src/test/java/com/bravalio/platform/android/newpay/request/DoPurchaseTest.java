/*
 * Drives each DoPurchase pay flow against the test platform server and checks what it leaves
 * behind: the created order, extra_order rows, toasts, dialogs and how often the pay window's
 * listener fires. The shared listener counts onOpened calls in opened, so assertions compare that
 * count step by step. payNotify sends pay_notify for an order, after which the tests expect it to
 * count as paid, and unreachableURL makes later platform requests fail.
 */
package com.bravalio.platform.android.newpay.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.android.billingclient.api.BillingClient;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.PlatformTestBase;
import com.bravalio.platform.android.newpay.model.PayOrder;
import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.weixin.WeixinFunction;
import com.bravalio.platform.server.PlatformServer;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DoPurchaseTest extends PlatformTestBase {
	private final AtomicInteger opened = new AtomicInteger();
	private final VerticalPayWindow.OnControlWindowListener listener = new VerticalPayWindow.OnControlWindowListener() {
		public void onOpened() {
			opened.incrementAndGet();
		}
	};

	/** Each test starts as a new game process: no dialog left from an earlier flow. */
	@Before
	public void noDialogFromEarlierFlows() {
		// DoPurchase.loadingDialog is static, so a dialog left by an earlier test would otherwise
		// carry into this one.
		DoPurchase.loadingDialog = null;
	}

	private static void payNotify(String orderSn) throws Exception {
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("order_sn", orderSn);
		XinydUtils.makeRequest(Constant.platformURL, payload, "pay_notify");
	}

	/** The address of a port that nothing listens on, as when the platform can't be reached. */
	private static String unreachableURL() throws Exception {
		// The socket closes on return, so nothing listens on the returned port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://localhost:" + socket.getLocalPort() + "/";
		}
	}

	private String extraOrder(String orderSn) {
		return dbValue("SELECT order_sn FROM extra_order WHERE order_sn = ?", orderSn);
	}

	@Test
	public void bankOrderIsCreatedAndRecorded() {
		final PayOrder order = new PayOrder("s1", "1001", "bank");
		DoPurchase.doBankPurchase(order);
		// The order sn is filled in asynchronously, so the test waits for it before reading the
		// database.
		waitFor("order sn", () -> !order.getOrderSn().isEmpty());
		assertEquals(server.lastOrderSn(), order.getOrderSn());
		assertEquals(order.getOrderSn(), extraOrder(order.getOrderSn()));

		// The server refuses giftbag 9999, so this flow is expected to end in the refusal toast.
		DoPurchase.doBankPurchase(new PayOrder("s1", "9999", "bank"));
		waitFor("refusal toast", () -> "礼包不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void webPayCreatesOrderAndClosesDialog() {
		DoPurchase.doWebPay("web", new PayOrder("s1", "1002", "web"), listener);
		// The loading dialog is already showing when doWebPay returns.
		assertEquals("加载中…", dialogText("tv_loading_msg"));
		waitFor("order logged", () -> server.lastOrderSn() != null && logged("orderSn: " + server.lastOrderSn()));
		assertNull(dialogText("tv_loading_msg"));
	}

	@Test
	public void aliPayPaidShowsSuccessAndCancelledStartsNoPoll() throws Exception {
		// Cleared so the wait sees only this flow's payV2 call; payNext lets just the next payment
		// succeed, as the cancelled 6001 run below shows.
		PayTask.lastOrderInfo = null;
		PayTask.payNext();
		DoPurchase.doAliPay(new PayOrder("s1", "1001", "alipay"), listener);
		waitFor("PayTask", () -> PayTask.lastOrderInfo != null);
		String orderSn = server.lastOrderSn();
		// The order info starts with out_trade_no set to the platform order sn, tying the Alipay
		// payment to that order.
		assertTrue(PayTask.lastOrderInfo.startsWith("out_trade_no=" + orderSn + "&"));
		payNotify(orderSn);
		waitFor("success window", () -> "支付成功".equals(dialogText("tv_pay_result")));
		ShadowDialog.getLatestDialog().findViewById(activity.getResources()
				.getIdentifier("btn_pay_result_ok", "id", activity.getPackageName())).performClick();
		// Only pressing OK on the result window fires the listener.
		assertEquals(1, opened.get());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		DoPurchase.doAliPay(new PayOrder("s1", "1002", "alipay"), listener);
		// Without payNext the payment is cancelled with status 6001; the flow closes its dialog
		// and does not fire the listener, so opened stays 1.
		waitFor("cancelled PayTask", () -> logged("resultStatus: 6001"));
		waitFor("dialog closed", () -> dialogText("tv_loading_msg") == null);
		assertEquals(1, opened.get());

		// Paid, but the platform is lost once the order is made: each status query fails.
		String made = server.lastOrderSn();
		PayTask.payNext();
		DoPurchase.doAliPay(new PayOrder("s1", "1003", "alipay"), listener);
		// Waits up to about 20 seconds (2000 × 10 ms) for a new order sn, then cuts the platform
		// off before the status polls run.
		for (int i = 0; i < 2000 && made.equals(server.lastOrderSn()); i++) {
			Thread.sleep(10);
		}
		Constant.platformURL = unreachableURL();
		waitFor("failed poll report", () -> opened.get() == 2);
		// A failed poll ends like an unpaid one: the listener fires and the not-found toast shows.
		assertEquals("未查询到充值结果，请稍后查看", ShadowToast.getTextOfLatestToast());
		assertNull(dialogText("tv_loading_msg"));
	}

	@Test
	public void weChatPayNeedsWeChatThenSendsTheServersPayRequest() {
		WeixinFunction.APP_ID = "wx-game";
		WXAPIFactory.setWeChatInstalled(false);
		Constant.WxOrderId = "";
		WXAPIFactory.lastRequest = null;
		DoPurchase.initWXPay();
		DoPurchase.doWechatPay(new PayOrder("s1", "1001", "wechat"), listener);
		// Without WeChat installed the flow stops at the install toast and leaves WxOrderId empty.
		waitFor("install toast", () -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", Constant.WxOrderId);

		WXAPIFactory.setWeChatInstalled(true);
		DoPurchase.doWechatPay(new PayOrder("s1", "1001", "wechat"), listener);
		waitFor("pay request", () -> WXAPIFactory.lastRequest != null);
		PayReq req = WXAPIFactory.lastRequest;
		assertEquals(server.lastOrderSn(), Constant.WxOrderId);
		assertEquals(Constant.WxOrderId, extraOrder(Constant.WxOrderId));
		// The PayReq comes from the server's reply; the sign is checked by recomputing it with
		// PlatformServer.md5 over the fields in alphabetical order plus WECHAT_KEY.
		assertEquals("wx" + Constant.WxOrderId, req.prepayId);
		assertEquals("stub-partner", req.partnerId);
		assertEquals(PlatformServer.md5("noncestr=" + req.nonceStr + "&package=" + req.packageValue + "&partnerid="
				+ req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp + "&key="
				+ PlatformServer.WECHAT_KEY), req.sign);
	}

	@Test
	public void checkWXOrderReportsUnpaidAfterThreePollsThenPaid() throws Exception {
		WeixinFunction.APP_ID = "wx-game";
		WXAPIFactory.setWeChatInstalled(true);
		DoPurchase.initWXPay();
		DoPurchase.doWechatPay(new PayOrder("s1", "1003", "wechat"), listener);
		// Waits until WxOrderId holds the order just created, since checkWXOrder polls that id.
		waitFor("order", () -> server.lastOrderSn() != null && server.lastOrderSn().equals(Constant.WxOrderId));

		DoPurchase.checkWXOrder();
		// The order is not paid yet, so the polls end by firing the listener once with the
		// not-found toast.
		waitFor("unpaid report", () -> opened.get() == 1);
		assertEquals("未查询到充值结果，请稍后查看", ShadowToast.getTextOfLatestToast());

		payNotify(Constant.WxOrderId);
		// After payNotify the poll finds the order paid and shows the success window instead.
		DoPurchase.checkWXOrder();
		waitFor("success window", () -> "支付成功".equals(dialogText("tv_pay_result")));

		Constant.platformURL = unreachableURL();
		DoPurchase.checkWXOrder();
		waitFor("failed poll report", () -> opened.get() == 2);
		assertNull(dialogText("tv_loading_msg"));
	}

	@Test
	public void googlePurchaseIsCompletedAndConsumedOnlyWhenPaid() {
		// consumedTokens and launchedSkus are shared across tests, so they are compared with sizes
		// taken at the start.
		final int consumed = BillingClient.consumedTokens.size();
		BillingClient.payNextPurchase();
		DoPurchase.doGooglePurchase(new PayOrder("s1", "1001", "google"));
		waitFor("consumed purchase", () -> BillingClient.consumedTokens.size() == consumed + 1);
		// Consumption is awaited first because the billing code consumes only after the platform
		// completes the order.
		assertTrue(server.isPaid(server.lastOrderSn()));
		assertEquals("com.bravalio.gems60", BillingClient.launchedSkus.get(BillingClient.launchedSkus.size() - 1));
		assertNull(dialogText("tv_loading_msg"));

		// Without payNextPurchase the purchase is cancelled: the cancel toast shows, the order
		// stays unpaid and nothing more is consumed.
		DoPurchase.doGooglePurchase(new PayOrder("s1", "1002", "google"));
		waitFor("cancel toast", () -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.isPaid(server.lastOrderSn()));
		assertEquals(consumed + 1, BillingClient.consumedTokens.size());

		final int launched = BillingClient.launchedSkus.size();
		DoPurchase.doGooglePurchase(new PayOrder("s1", "9999", "google"));
		waitFor("refusal toast", () -> "礼包不存在".equals(ShadowToast.getTextOfLatestToast()));
		// A refused giftbag stops before the billing flow, so no sku is launched.
		assertEquals(launched, BillingClient.launchedSkus.size());
	}
}
