package com.bravalio.platform.android;

import android.app.Activity;

import com.bravalio.platform.android.model.User;

/**
 * Values the game sets before it calls the library.
 */
public class Constant {
	public static Activity activity;
	public static Activity purchaseActivity;
	public static User CURRENT_USER;
	/** The WeChat order that checkWXOrder polls. */
	public static String WxOrderId = "";
	public static String OneStoreBase64PublicKey = "";
	public static String OneStoreAppId = "";
	public static String packageName = "";
	/** Extra purchase data; a non-empty value marks ONE store orders as sandbox. */
	public static String purchaseExtra = "";
	/** The platform's order server. */
	public static String platformURL = "";
	public static int channelID;
}
