/*
 * Stand-in for the WeChat OpenSDK's WXAPIFactory (com.tencent.mm.opensdk), served only as an .aar
 * that reports WeChat as not installed on these machines; the WeChat app is not here. It has only
 * the members DoPurchase calls. WeChat counts as not installed unless a test's own call to
 * setWeChatInstalled(true) says it is; the last request sent is kept for tests to read.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {
	public static volatile PayReq lastRequest;
	private static volatile boolean installed;

	/** For tests only. */
	public static void setWeChatInstalled(boolean isInstalled) {
		installed = isInstalled;
	}

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			private String registeredAppId = appId;

			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			public boolean isWXAppInstalled() {
				return installed;
			}

			public boolean sendReq(PayReq req) {
				if (!installed || registeredAppId == null || !registeredAppId.equals(req.appId)) {
					return false;
				}
				lastRequest = req;
				return true;
			}
		};
	}
}
