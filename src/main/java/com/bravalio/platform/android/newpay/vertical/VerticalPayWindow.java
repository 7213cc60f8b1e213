package com.bravalio.platform.android.newpay.vertical;

/**
 * The game's pay window. Only its listener is used here.
 */
public class VerticalPayWindow {
	/**
	 * Hands control back to the pay window once a payment flow ends.
	 */
	public interface OnControlWindowListener {
		void onOpened();
	}
}
