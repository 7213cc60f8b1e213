/*
 * Inserts one row per call into extra_order through a new helper on Constant.activity, which must
 * be set first; synchronized serializes concurrent callers.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravalio.platform.android.Constant;

/**
 * Records the orders placed on the platform in the extra_order table.
 */
public class ExtraOrderDBManager {
	public static synchronized void insertExtraOrder(String orderSn) {
		XinydDBHelper helper = new XinydDBHelper(Constant.activity);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("order_sn", orderSn);
			db.insert("extra_order", null, values);
		} finally {
			// Closing in finally releases the database even when the insert throws.
			helper.close();
		}
	}
}
