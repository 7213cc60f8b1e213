/*
 * Gives each Robolectric test a new Activity wired into Constant the way a game sets it, with the
 * platform server started once per class and its URL as platformURL. Tests start flows that run on
 * background threads, then call waitFor to run the main looper until a condition holds, and read
 * results through the log, database and dialog helpers.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.bravalio.platform.android.model.User;
import com.bravalio.platform.android.utility.XinydDBHelper;
import com.bravalio.platform.server.PlatformServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/**
 * A game Activity set up as the README shows, against the platform server stand-in.
 */
public abstract class PlatformTestBase {
	protected static PlatformServer server;
	protected Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = PlatformServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpGame() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Constant.activity = activity;
		Constant.purchaseActivity = activity;
		Constant.CURRENT_USER = new User("10001");
		Constant.packageName = "com.example.game";
		// Constant's fields are static, so this reset keeps a sandbox extra set by one test from
		// marking the next test's orders.
		Constant.purchaseExtra = "";
		// Tests that point platformURL elsewhere are undone here before the next test.
		Constant.platformURL = server.url();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Idling runs the tasks that background threads posted to the main looper, such as
			// toasts and listener calls; without it those never run and the condition may never
			// hold.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
	}

	protected String dbValue(String sql, String... args) {
		XinydDBHelper helper = new XinydDBHelper(activity);
		try (Cursor c = helper.getReadableDatabase().rawQuery(sql, args)) {
			// Null when no row matches, so tests can assert that nothing was recorded.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			helper.close();
		}
	}

	/** The text of that view in the dialog shown last, or null. */
	protected String dialogText(String viewId) {
		// A latest dialog that has been dismissed counts as no dialog.
		if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
			return null;
		}
		TextView view = ShadowDialog.getLatestDialog().findViewById(
				activity.getResources().getIdentifier(viewId, "id", activity.getPackageName()));
		return view == null ? null : view.getText().toString();
	}
}
