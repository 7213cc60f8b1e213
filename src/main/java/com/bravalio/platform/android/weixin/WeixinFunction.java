package com.bravalio.platform.android.weixin;

public class WeixinFunction {
	/** The game's WeChat app id, set by the game like Constant's fields. */
	public static String APP_ID = "";
}
