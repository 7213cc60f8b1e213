/*
 * Forwards string lookups to XinydUtils.getWords, which reads Constant.activity's resources.
 */
package com.bravalio.platform.android.newpay.model;

import com.bravalio.platform.android.utility.XinydUtils;

public class PurchaseUtils {
	public static String getWords(String key) {
		return XinydUtils.getWords(key);
	}
}
