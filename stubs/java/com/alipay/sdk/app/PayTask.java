/*
 * Stand-in for Alipay's Android SDK PayTask (com.alipay.sdk.app), which the registries here don't
 * serve; the Alipay app and service are not on these machines. It has only the members DoPurchase
 * calls. payV2 answers as if the user cancelled ("6001"), unless a test's own call to payNext()
 * lets the next payment succeed ("9000"). It keeps the last order string it was given.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	public static volatile String lastOrderInfo;
	private static volatile boolean payNext;

	/** For tests only: the next payV2 succeeds. */
	public static void payNext() {
		payNext = true;
	}

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		lastOrderInfo = orderInfo;
		boolean paid = payNext;
		payNext = false;
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", paid ? "9000" : "6001");
		result.put("result", paid ? orderInfo : "");
		result.put("memo", paid ? "" : "用户中途取消");
		return result;
	}
}
