package com.bravalio.platform.android.utility;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class XinydUtils {
	private static final String TAG = "Xinyd";

	/**
	 * Reply of the unique-order request.
	 */
	public interface OnInitialUniqueOrderListener {
		void onSuccess(String result);

		void onFailed(String errorMsg);
	}

	/**
	 * The string resource of that name.
	 */
	public static String getWords(String key) {
		Context context = Constant.activity;
		return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
	}

	public static void logE(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * A dialog from the layout of that name, with the message in its tv_loading_msg view. It is not
	 * shown yet.
	 */
	public static Dialog createLoadingDialog(Context context, String message, String layoutName) {
		View view = View.inflate(context, context.getResources().getIdentifier(layoutName, "layout",
				context.getPackageName()), null);
		TextView text = view.findViewById(context.getResources().getIdentifier("tv_loading_msg", "id",
				context.getPackageName()));
		text.setText(message);
		Dialog dialog = new Dialog(context);
		dialog.setCancelable(false);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * The payload of the unique-order request (initial_platform_unique_order) for every pay type.
	 */
	public static HashMap<String, String> uniqueOrderPayload(String serverId, String giftbagId, String platformType) {
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("os_type", "android");
		payload.put("pay_user_id", Constant.CURRENT_USER.getUserId());
		payload.put("server_id", serverId);
		payload.put("platform_type", platformType);
		payload.put("giftbag_id", giftbagId);
		payload.put("package_name", Constant.packageName);
		JSONObject gameData = new JSONObject();
		try {
			gameData.put("sdk_id", String.valueOf(Constant.channelID));
			// sdk_id is always sent, as a string. extra is added only when
			// purchaseExtra is non-empty.
			if (!TextUtils.isEmpty(Constant.purchaseExtra)) {
				gameData.put("extra", Constant.purchaseExtra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		payload.put("extra_data", gameData.toString());
		return payload;
	}

	/**
	 * Creates the platform order (initial_platform_unique_order) on the calling thread and hands the
	 * reply to the listener; a failed request reaches onFailed with its message.
	 */
	public static void initialUniqueOrder(String serverId, String giftbagId, String platformType,
			OnInitialUniqueOrderListener listener) {
		String res;
		try {
			HashMap<String, String> payload = uniqueOrderPayload(serverId, giftbagId, platformType);
			res = makeRequest(Constant.platformURL, payload, "initial_platform_unique_order");
		} catch (Exception e) {
			e.printStackTrace();
			listener.onFailed(e.getMessage());
			return;
		}
		listener.onSuccess(res);
	}

	/**
	 * Calls the platform server: an HTTP POST of the payload and method, form-encoded in UTF-8.
	 *
	 * @return the reply text
	 * @throws IOException when the server can't be reached or answers with an HTTP error
	 */
	public static String makeRequest(String url, HashMap<String, String> payload, String method) throws IOException {
		HashMap<String, String> fields = new HashMap<String, String>(payload);
		fields.put("method", method);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			String value = field.getValue() == null ? "" : field.getValue();
			body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
