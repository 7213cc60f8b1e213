/*
 * Checks which tables XinydDBHelper leaves in its database: every listed table on a new install,
 * onestore_order added to a version 13 database, and none of the listed tables in debug mode 3.
 */
package com.bravalio.platform.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class XinydDBHelperTest {
	private static final List<String> TABLES = Arrays.asList("user", "tp_user", "user_type", "pay_order",
			"extra_order", "versions", "token_list", "amazon_order", "time_record", "missingorder", "feedback",
			"permission_status", "onestore_order");
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The debug mode is a static field, so without this reset a mode 3 set by one test could carry
	 * into the tests that follow.
	 */
	@After
	public void resetDebugMode() {
		XinydDebug.setDebugMode(0);
	}

	private Set<String> tablesOfXinydDb() {
		XinydDBHelper helper = new XinydDBHelper(context);
		Set<String> names = new HashSet<String>();
		// sqlite_master may also list SQLite's and Android's own tables, so the tests use
		// containsAll or retainAll rather than checking the set for equality.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		helper.close();
		return names;
	}

	@Test
	public void newInstallGetsEveryTable() {
		assertTrue(tablesOfXinydDb().containsAll(TABLES));
	}

	@Test
	public void upgradeFromVersion13GainsOnestoreOrder() {
		// Builds a version 13 database that holds only extra_order, under the name the test
		// expects the helper to open.
		SQLiteDatabase old = context.openOrCreateDatabase("Xinyd.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE extra_order(_id INTEGER PRIMARY KEY AUTOINCREMENT, order_sn TEXT)");
		old.setVersion(13);
		old.close();

		Set<String> tables = tablesOfXinydDb();
		assertTrue(tables.contains("onestore_order"));
		assertTrue(tables.contains("extra_order"));
		// The upgrade must not bring in the tables that a new install creates, such as user_type.
		assertEquals(false, tables.contains("user_type"));
	}

	@Test
	public void debugMode3CreatesNoTable() {
		XinydDebug.setDebugMode(3);
		Set<String> tables = tablesOfXinydDb();
		tables.retainAll(TABLES);
		assertEquals(new HashSet<String>(), tables);
	}
}
