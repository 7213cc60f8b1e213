/*
 * Handles the server's reply to an order request: on error_code 0 it reads the product id and
 * order number from data and starts a GooglePlayInitThread; otherwise it shows the server's error
 * text or a localized fallback.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.Constant;

import org.json.JSONObject;

public class GooglePlayOrderCallback implements XinydUtils.OnInitialUniqueOrderListener {
    /**
     * 请求成功
     *
     * @param result json 格式的下单结果，data 中包含 third_product_id 与 order_sn
     */
    @Override
    public void onSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // A reply with no error_code defaults to -1, so it counts as a failure and never
            // starts a purchase.
            int errorCode = json.optInt("error_code", -1);
            if (errorCode == 0) {
                // start purchase thread
                JSONObject data = json.getJSONObject("data");
                String sku = data.optString("third_product_id", "");
                String orderId = data.optString("order_sn", "");
                new GooglePlayInitThread(sku, orderId).start();
            } else {
                XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg", XinydUtils.getWords("getpaymentFailed")));
            }
        } catch (Exception e) {
            // Malformed JSON or a missing data object ends here, and the user sees the generic
            // failure text.
            e.printStackTrace();
            XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("getpaymentFailed"));
        }
    }

    /**
     * 失败
     *
     * @param errorMsg
     */
    @Override
    public void onFailed(String errorMsg) {
        XinydToastUtil.showMessage(Constant.activity, errorMsg);
    }
}
