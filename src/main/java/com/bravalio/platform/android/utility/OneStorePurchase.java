/*
 * Drives in-app purchases through the ONE store client. The constructor connects a PurchaseClient
 * and posts a billing-support check. doOneStorePurchase asks the platform server for an order on a
 * worker thread, and buy then launches the store flow on the UI thread with the server order
 * number as payload. Each successful purchase, from the flow or from queryPurchase's pending list,
 * goes to completeOneStoreOrder, which reports it to the server on another thread and saves the
 * outcome locally. The host activity must forward onActivityResult and call onDestory to release
 * the client.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.OneStoreOrder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OneStorePurchase {

    /**
     * API version passed to every PurchaseClient call in this class.
     */
    private int IAP_API_VERSION = 5;

    /**
     * Request code given to the purchase flow; onActivityResult hands a result to the client only
     * when it carries this code.
     */
    private int PURCHASE_REQUEST_CODE = 531;

    private Activity mActivity;

    /**
     * Set by the async billing check, so it stays false until the store answers with success.
     */
    private boolean isBillingSupported = false;

    private PurchaseClient mPurchaseClient;

    /**
     * Last billing-check error text; stays empty when the check succeeds.
     */
    private String billingErrorMsg = "";

    /**
     * Fallback order number used when a purchase comes back with an empty developer payload; it
     * starts empty.
     */
    private String orderSn = "";

    /**
     * Creates the client with the configured public key and calls connect before the billing check
     * is posted to the UI thread. The listener only logs connection changes, except when the store
     * client needs an update, which sends the user to install or update it.
     */
    public OneStorePurchase(Activity activity) {
        mActivity = activity;

        PurchaseClient.ServiceConnectionListener serviceConnectionListener =
                new PurchaseClient.ServiceConnectionListener() {

                    @Override
                    public void onErrorNeedUpdateException() {
                        // 将用户重定向到ONE商店，以更新ONE商店的客户端。
                        PurchaseClient.launchUpdateOrInstallFlow(activity);
                    }

                    @Override
                    public void onDisconnected() {
                        XinydUtils.logE("one store disconnected");
                    }

                    @Override
                    public void onConnected() {
                        // 连接到ONE商店后支付API可以处理购买请求
                        XinydUtils.logE("one store connected");
                    }
                };

        mPurchaseClient = new PurchaseClient(activity, Constant.OneStoreBase64PublicKey);
        mPurchaseClient.connect(serviceConnectionListener);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                checkBillingSupported();
            }
        });
    }

    /**
     * 检查ONE商店是否支持支付，失败时记录错误信息。
     */
    private void checkBillingSupported() {
        // The answer arrives asynchronously: success sets isBillingSupported, and every error path
        // only stores a message in billingErrorMsg. Read these fields after the callback has
        // fired, not right after construction.
        mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION,
                new PurchaseClient.BillingSupportedListener() {
                    @Override
                    public void onSuccess() {
                        isBillingSupported = true;
                    }

                    @Override
                    public void onError(IapResult result) {
                        billingErrorMsg = result.toString();
                    }

                    @Override
                    public void onErrorRemoteException() {
                        XinydUtils.logE("无法连接ONE store服务");
                        billingErrorMsg = "원스토어 서비스에 연결할 수 없습니다.";
                    }

                    @Override
                    public void onErrorSecurityException() {
                        XinydUtils.logE("应用状态异常下请求支付");
                        billingErrorMsg = "게임 앱 사용에 오류를 확인였습니다.";
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        XinydUtils.logE("需要更新ONE store客户端");
                        billingErrorMsg = "원스토어 클라이언트를 업데이트하여야 합니다.";
                    }
                });
    }

    /**
     * Asks the store for in-app purchases it still holds and submits each one to the server again,
     * so a purchase whose server report never finished gets another try. The error callbacks are
     * empty, so a failed query leaves those purchases for a later call.
     */
    public void queryPurchase() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseClient.QueryPurchaseListener queryPurchaseListener =
                        new PurchaseClient.QueryPurchaseListener() {
                            @Override
                            public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
                                // Results for any other product type are ignored.
                                if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                                    // 将未完成的购买提交给服务器完成订单
                                    for (PurchaseData purchaseData : purchaseDataList) {
                                        completeOneStoreOrder(purchaseData);
                                    }
                                }
                            }

                            @Override
                            public void onError(IapResult result) {

                            }

                            @Override
                            public void onErrorRemoteException() {
                            }

                            @Override
                            public void onErrorSecurityException() {

                            }

                            @Override
                            public void onErrorNeedUpdateException() {

                            }
                        };

                String productType = IapEnum.ProductType.IN_APP.getType();

                mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION,
                        productType, queryPurchaseListener);

            }
        });
    }

    /**
     * Callback for createOrder; both methods are invoked on its worker thread, not the UI thread.
     */
    private interface OnCreateOrderListener {
        void onSuccess(String result);

        void onFailed(int errorCode, String errorMsg);
    }

    /**
     * Requests a unique order for the server and gift bag off the UI thread and hands the raw
     * reply to the listener without parsing it. Any exception, including a network failure,
     * reaches onFailed with code -233 and the exception message.
     */
    private void createOrder(final String serverId, final String giftbagId, final OnCreateOrderListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    HashMap<String, String> payload = XinydUtils.uniqueOrderPayload(serverId, giftbagId, "onestore");

                    String res = XinydUtils.makeRequest(Constant.platformURL, payload, "initial_platform_unique_order");

                    XinydUtils.logE("do onestore purchase res: " + res);

                    if (listener != null)
                        listener.onSuccess(res);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null)
                        listener.onFailed(-233, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Starts the store purchase flow for one product on the UI thread. orderId goes in as the
     * developer payload, which completeOneStoreOrder reads back to match the store purchase to the
     * server order. Product name and game user id are left empty, and promotions are off.
     */
    public void buy(String orderId, String productId) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String productName = "";
                String productType = IapEnum.ProductType.IN_APP.getType();
                String gameUserId = "";
                boolean promotionApplicable = false;

                mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION,
                        mActivity, PURCHASE_REQUEST_CODE,
                        productId, productName, productType, orderId, gameUserId, promotionApplicable,
                        new PurchaseClient.PurchaseFlowListener() {
                            @Override
                            public void onSuccess(PurchaseData purchaseData) {
                                // The store has charged the user, but the server still has to
                                // confirm the purchase before the local order is marked done.
                                completeOneStoreOrder(purchaseData);
                            }

                            @Override
                            public void onError(IapResult result) {
                                XinydToastUtil.showMessage(Constant.activity, result.toString());
                            }

                            @Override
                            public void onErrorRemoteException() {
                                XinydUtils.logE("无法连接ONE store服务");
                                XinydToastUtil.showMessage(Constant.activity, "원스토어 서비스에 연결할 수 없습니다.");
                            }

                            @Override
                            public void onErrorSecurityException() {
                                XinydUtils.logE("应用状态异常下请求支付");
                                XinydToastUtil.showMessage(Constant.activity, "게임 앱 사용에 오류를 확인였습니다.");
                            }

                            @Override
                            public void onErrorNeedUpdateException() {
                                XinydUtils.logE("需要更新ONE store客户端");
                                XinydToastUtil.showMessage(Constant.activity, "원스토어 클라이언트를 업데이트하여야 합니다.");
                            }
                        });
            }
        });
    }

    /**
     * Takes the server order number from the developer payload and falls back to orderSn when the
     * payload is empty, then passes it on with the purchase and product ids.
     */
    private void completeOneStoreOrder(PurchaseData purchaseData) {
        XinydUtils.logE("purchaseData: " + purchaseData.toString());
        String orderId = TextUtils.isEmpty(purchaseData.getDeveloperPayload()) ? orderSn : purchaseData.getDeveloperPayload();
        String purchaseId = purchaseData.getPurchaseId();
        String productId = purchaseData.getProductId();

        completeOneStoreOrder(orderId, purchaseId, productId);
    }

    /**
     * Reports a purchase to the platform server on a new thread and records the outcome in the
     * local order store. Status 2 means the server answered error_code 0; status 1 means any other
     * code, plus an offerFailed toast posted to the UI thread. The last argument is 0 when
     * Constant.purchaseExtra is empty and 1 otherwise, matching the is_sandbox value sent.
     */
    public void completeOneStoreOrder(final String orderId, final String purchaseId, final String productId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> payload = new HashMap<String, String>();
                payload.put("os_type", "android");
                payload.put("appid", Constant.OneStoreAppId);
                payload.put("order_sn", orderId);
                payload.put("package_name", Constant.packageName);
                payload.put("purchase_id", purchaseId);
                payload.put("third_product_id", productId);
                // The same value sets the local sandbox flag written below.
                payload.put("is_sandbox", Constant.purchaseExtra);

                try {
                    String res = XinydUtils.makeRequest(Constant.platformURL, payload, "complete_onestore_order_new");
                    JSONObject json = new JSONObject(res);
                    // getInt throws when error_code is missing, so such a reply goes to the catch
                    // and nothing is saved locally.
                    int retcode = json.getInt("error_code");
                    XinydUtils.logE("order_sn:" + orderId + ",r:" + res);
                    if (retcode != 0) {
                        OneStoreOrder order = new OneStoreOrder(Constant.CURRENT_USER.getUserId(), orderId, purchaseId, productId, 1, TextUtils.isEmpty(Constant.purchaseExtra) ? 0 : 1);
                        OneStoreOrderDBManager.updateOneStoreOrder(mActivity, order);
                        Constant.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("offerFailed"));
                            }
                        });
                    } else {
                        OneStoreOrder order = new OneStoreOrder(Constant.CURRENT_USER.getUserId(), orderId, purchaseId, productId, 2, TextUtils.isEmpty(Constant.purchaseExtra) ? 0 : 1);
                        OneStoreOrderDBManager.updateOneStoreOrder(mActivity, order);
                    }
                } catch (Exception e) {
                    // After a failed request or an unparsable reply no order row is written; only
                    // the exception message is shown.
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Entry point for a purchase: creates the server order, and on error_code 0 passes its
     * order_sn and third_product_id to buy. A missing error_code counts as -1 and shows the
     * server's error_msg, or a fixed fallback text when that is absent.
     */
    public void doOneStorePurchase(String serverId, String giftbagId) {
        createOrder(serverId, giftbagId, new OnCreateOrderListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int errorCode = json.optInt("error_code", -1);
                    if (errorCode == 0) {
                        JSONObject data = json.getJSONObject("data");
                        String productId = data.optString("third_product_id", "");
                        String orderId = data.optString("order_sn", "");

                        buy(orderId, productId);
                    } else {
                        XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg", "創建訂單失敗"));
                    }
                } catch (Exception e) {
                    // Malformed reply JSON or a missing data object ends here, and buy is not
                    // called.
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                XinydToastUtil.showMessage(Constant.activity, errorMsg);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results for other request codes are dropped here and never reach
        // the client.
        if (requestCode == PURCHASE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mPurchaseClient.handlePurchaseData(data);
        }
    }

    public void onDestory() {
        // Skips terminate when no client exists.
        if (mPurchaseClient != null) {
            mPurchaseClient.terminate();
        }
    }
}
