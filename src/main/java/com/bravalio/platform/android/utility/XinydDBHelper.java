/*
 * Opens the local SQLite database at version 14 and defines its tables for users, third-party
 * logins, payment and store orders, resource versions, time records, feedback and requested
 * permissions. A new install gets every table from onCreate, unless debug mode is 3. An existing
 * install goes through onUpgrade, which adds the tables that later versions introduced. Each table
 * an upgrade step adds also appears in onCreate with the same columns, so both paths lead to one
 * schema.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class XinydDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "XinydDBHelper";
	private static final String DATABASE_NAME = "Xinyd.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. A new table
	 * needs both a CREATE here in onCreate and a matching version check in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 14;

	public XinydDBHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only for a database with no stored version. Every statement uses IF NOT EXISTS, so
	 * existing tables don't cause failures. user_id is unique in user and tp_user, and order_sn is
	 * unique in pay_order and onestore_order, so a second insert with the same key is rejected
	 * unless the caller replaces it. In debug mode 3 the database is still stamped with the
	 * current version, so later opens skip onCreate and these tables are not created then either.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 调试模式为3时不创建表
		if (3 != XinydDebug.getDebugMode()) {
			XinydDebug.log(TAG, "创建用户表", Log.ERROR);

            /*
             * 用户表
             * last_login 记录最后一次登录时间
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS user"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "user_id TEXT UNIQUE," + "session TEXT,"
					+ "unique_flag TEXT," + "current_user_type INTEGER,"
					+ "is_visiable INTEGER,"
					+ "last_login INTEGER)");

			/*
             * 创建第三方用户信息表
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS tp_user"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "user_id TEXT UNIQUE," + "user_type INTEGER,"
					+ "tp_user_id TEXT," + "tp_user_data TEXT,"
					+ "reserve TEXT)");

			/*
             * 创建用户登录类型表
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS user_type"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "user_id TEXT," + "user_type INTEGER,"
					+ "tp_user_id TEXT," + "tp_user_data TEXT,"
					+ "reserve TEXT)");

			/*
             * 创建支付订单表
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS pay_order"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "user_id TEXT ," + "order_sn TEXT UNIQUE,"
					+ "order_status INTEGER," + "product_id INTEGER,"
					+ "purchase_data TEXT," + "trade_seq TEXT,"
					+ "extras TEXT)");

			/*
             * 创建下单表,用来存放已下订单
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS extra_order"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "order_sn TEXT)");

			/*
             * 创建下载资源版本对应表 name => 下载名称 version => 版本
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS versions("
					+ "name TEXT PRIMARY KEY," + "version TEXT)");
			/*
             *
             * 双币支付列表
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS token_list"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "product_class TEXT," + "product_name TEXT,"
					+ "pay_amount DOUBLE," + "display_price TEXT,"
					+ "payment_id INTEGER," + "currency_name TEXT,"
					+ "product_id INTEGER," + "extra TEXT,"
					+ "total_pay DOUBLE," + "charge_id INTEGER,"
					+ "double_info TEXT," + "product_tips TEXT)");

            /*
             * AMAZON 订单表
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS amazon_order"
					+ "(receipt_id TEXT PRIMARY KEY NOT NULL,"
					+ "user_id TEXT NOT NULL," + "market_place TEXT,"
					+ "order_sn TEXT," + "status INTEGER)");

            /*
             * 时间记录
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS time_record"
					+ "(name TEXT PRIMARY KEY NOT NULL,"
					+ "time TEXT NOT NULL)");

            /*
             * 补单
             *
             */
			db.execSQL("CREATE TABLE IF NOT EXISTS missingorder"
					+ "(tradeseq TEXT PRIMARY KEY NOT NULL,"
					+ "originaljson TEXT NOT NULL," + "ordersn TEXT NOT NULL)");
			/*
			 * 反馈记录
			 */
			db.execSQL("CREATE TABLE IF NOT EXISTS feedback"
					+ "(feed_back_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "type TEXT NOT NULL," + "body TEXT NOT NULL,"
					+ "time TEXT NOT NULL)");

			/*
			 * 用户申请过的权限
			 */
			db.execSQL("CREATE TABLE IF NOT EXISTS permission_status"
					+ "(permission_name TEXT NOT NULL PRIMARY KEY,"
					+ "is_requested INTEGER NOT NULL)");

			/*
			 * onestore 订单表
			 */
			db.execSQL("CREATE TABLE IF NOT EXISTS onestore_order"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "user_id TEXT ," + "order_sn TEXT UNIQUE,"
					+ "purchase_id TEXT," + "product_id TEXT,"
					+ "order_status INTEGER," + "is_sandbox INTEGER)");
		}
	}

	/**
	 * Each step runs when oldVersion is at or below the version before the change and newVersion
	 * is past it, so one call runs, in order, every step an install has missed. For example, going
	 * from 5 to 14 runs the amazon_order, time_record, missingorder, feedback, permission_status,
	 * user_type and onestore_order steps, while 13 to 14 runs only the onestore_order step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version-1 database enters this step, which adds versions and token_list.
		if (oldVersion == 1 && newVersion > 1) {
			// Exceptions are swallowed, so a failing statement does not stop the later steps from
			// running.
			try {
                /*
                 * 作用--创建下载资源版本对应表
                 * name => 下载名称 version => 版本
                 */
				db.execSQL("CREATE TABLE IF NOT EXISTS versions("
						+ "name TEXT PRIMARY KEY," + "version TEXT)");

                /*
                 * 作用--双币支付列表
                 */
				db.execSQL("CREATE TABLE IF NOT EXISTS token_list"
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "product_class TEXT," + "product_name TEXT,"
						+ "pay_amount DOUBLE," + "display_price TEXT,"
						+ "payment_id INTEGER," + "currency_name TEXT,"
						+ "product_id INTEGER," + "extra TEXT,"
						+ "total_pay DOUBLE," + "charge_id INTEGER,"
						+ "double_info TEXT," + "product_tips TEXT)");
			} catch (Exception e) {

			}

		}

		if (oldVersion <= 2 && newVersion > 2) {
			try {

				// Dropping token_list discards any rows it held. For a version-1 database this
				// replaces the table the step above has just created.
				db.execSQL("DROP TABLE token_list;");

                /*
                 * 作用--双币支付列表
                 */
				db.execSQL("CREATE TABLE IF NOT EXISTS token_list"
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "product_class TEXT," + "product_name TEXT,"
						+ "pay_amount DOUBLE," + "display_price TEXT,"
						+ "payment_id INTEGER," + "currency_name TEXT,"
						+ "product_id INTEGER," + "extra TEXT,"
						+ "total_pay DOUBLE," + "charge_id INTEGER,"
						+ "double_info TEXT," + "product_tips TEXT)");
			} catch (Exception e) {

			}

		}

		if (oldVersion <= 5 && newVersion > 5) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS amazon_order"
						+ "(receipt_id TEXT PRIMARY KEY NOT NULL,"
						+ "user_id TEXT NOT NULL," + "market_place TEXT,"
						+ "order_sn TEXT," + "status INTEGER)");
			} catch (Exception e) {

			}
		}

        /*
         * 时间记录
         */
		if (oldVersion <= 6 && newVersion > 6) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS time_record"
						+ "(name TEXT PRIMARY KEY NOT NULL,"
						+ "time TEXT NOT NULL)");
			} catch (Exception e) {

			}
		}

        /* 补单记录 */
		if (oldVersion <= 7 && newVersion > 7) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS missingorder"
						+ "(tradeseq TEXT PRIMARY KEY NOT NULL,"
						+ "originaljson TEXT NOT NULL,"
						+ "ordersn TEXT NOT NULL)");
			} catch (Exception e) {

			}
		}

		if (oldVersion <= 8 && newVersion > 8) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS feedback"
						+ "(feed_back_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "type TEXT NOT NULL," + "body TEXT NOT NULL,"
						+ "time TEXT NOT NULL)");
			} catch (Exception e) {

			}
		}

		if (oldVersion <= 9 && newVersion > 9) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS permission_status"
						+ "(permission_name TEXT NOT NULL PRIMARY KEY,"
						+ "is_requested INTEGER NOT NULL)");
			} catch (Exception e) {

			}
		}

		if (oldVersion <= 10 && newVersion > 10) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS user_type"
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "user_id TEXT," + "user_type INTEGER,"
						+ "tp_user_id TEXT," + "tp_user_data TEXT,"
						+ "reserve TEXT)");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Adds the ONE store order table; its unique order_sn keeps at most one row per server
		// order.
		if (oldVersion <= 13 && newVersion > 13) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS onestore_order"
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "user_id TEXT ," + "order_sn TEXT UNIQUE,"
						+ "purchase_id TEXT," + "product_id TEXT,"
						+ "order_status INTEGER," + "is_sandbox INTEGER)");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
