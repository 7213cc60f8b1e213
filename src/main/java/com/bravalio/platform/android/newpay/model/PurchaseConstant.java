package com.bravalio.platform.android.newpay.model;

import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;

public class PurchaseConstant {
	/** The pay window's listener of the last WeChat payment, which checkWXOrder reports to. */
	public static VerticalPayWindow.OnControlWindowListener mOnControlWindowListener;
}
