package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bravalio.platform.android.model.OneStoreOrder;

/**
 * Keeps the outcome of each ONE store purchase in the onestore_order table.
 */
public class OneStoreOrderDBManager {
	/**
	 * Writes the order, replacing the row that has the same order_sn.
	 */
	public static synchronized void updateOneStoreOrder(Context context, OneStoreOrder order) {
		XinydDBHelper helper = new XinydDBHelper(context);
		try {
			ContentValues values = new ContentValues();
			values.put("user_id", order.userId);
			values.put("order_sn", order.orderSn);
			values.put("purchase_id", order.purchaseId);
			values.put("product_id", order.productId);
			values.put("order_status", order.orderStatus);
			values.put("is_sandbox", order.isSandbox);
			helper.getWritableDatabase().insertWithOnConflict("onestore_order", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			helper.close();
		}
	}
}
