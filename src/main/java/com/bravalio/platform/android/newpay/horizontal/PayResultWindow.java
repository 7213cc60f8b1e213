/*
 * Builds a non-cancellable result dialog whose layout and views are found by resource name at
 * runtime, so the app must ship pay_result, tv_pay_result and btn_pay_result_ok. A success shows
 * the pay_success string and a failure shows the caller's message. Only the OK button closes it,
 * and then the listener, when set, is told through onOpened.
 */
package com.bravalio.platform.android.newpay.horizontal;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.bravalio.platform.android.newpay.model.PurchaseUtils;
import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;

/**
 * Tells the player how a payment ended. Its button closes it and hands control back to the pay
 * window through the listener.
 */
public class PayResultWindow {
	private final Activity activity;
	private final String message;
	private final boolean success;
	private final VerticalPayWindow.OnControlWindowListener listener;

	public PayResultWindow(Activity activity, String message, boolean success,
			VerticalPayWindow.OnControlWindowListener listener) {
		this.activity = activity;
		this.message = message;
		this.success = success;
		this.listener = listener;
	}

	public void showWindow() {
		String pkg = activity.getPackageName();
		View view = View.inflate(activity, activity.getResources().getIdentifier("pay_result", "layout", pkg), null);
		TextView text = view.findViewById(activity.getResources().getIdentifier("tv_pay_result", "id", pkg));
		// The message is not read on success, so it only matters for failures.
		text.setText(success ? PurchaseUtils.getWords("pay_success") : message);
		final Dialog dialog = new Dialog(activity);
		dialog.setCancelable(false);
		dialog.setContentView(view);
		view.findViewById(activity.getResources().getIdentifier("btn_pay_result_ok", "id", pkg))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Dismissed first, so the dialog is already gone when onOpened runs.
						dialog.dismiss();
						if (listener != null) {
							listener.onOpened();
						}
					}
				});
		dialog.show();
	}
}
