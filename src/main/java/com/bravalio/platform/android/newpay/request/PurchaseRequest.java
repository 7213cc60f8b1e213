package com.bravalio.platform.android.newpay.request;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.newpay.model.PayOrder;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The platform requests of the pay screen's flows.
 */
public class PurchaseRequest {
	public interface OnInitialPayOrderListener {
		void onComplete(String res);
	}

	/**
	 * Creates the platform order off the UI thread and hands the reply to the listener on the UI
	 * thread. A failed request arrives as a reply whose error_code is -1.
	 */
	public static void initialPayOrder(final PayOrder payOrder, final OnInitialPayOrderListener listener) {
		new Thread(new Runnable() {
			public void run() {
				XinydUtils.initialUniqueOrder(payOrder.getServerId(), payOrder.getGiftbagId(), payOrder.getPayType(),
						new XinydUtils.OnInitialUniqueOrderListener() {
							public void onSuccess(String result) {
								complete(listener, result);
							}

							public void onFailed(String errorMsg) {
								HashMap<String, Object> reply = new HashMap<String, Object>();
								reply.put("error_code", -1);
								reply.put("error_msg", errorMsg == null ? XinydUtils.getWords("networkError") : errorMsg);
								complete(listener, new JSONObject(reply).toString());
							}
						});
			}
		}).start();
	}

	private static void complete(final OnInitialPayOrderListener listener, final String res) {
		Constant.activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onComplete(res);
			}
		});
	}

	/**
	 * The query_order_status reply for the order. It blocks, so the polls call it from their own
	 * threads.
	 */
	public static String queryOrderStatus(String orderSn) throws Exception {
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("order_sn", orderSn);
		return XinydUtils.makeRequest(Constant.platformURL, payload, "query_order_status");
	}
}
