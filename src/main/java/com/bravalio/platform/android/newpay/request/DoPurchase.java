/*
 * Starts in-app payments for several channels and, for Alipay and WeChat, polls the server until
 * the order is confirmed or three checks fail. Every order-based channel follows the same pattern:
 * show a loading dialog on the UI thread, ask PurchaseRequest.initialPayOrder to create the order,
 * dismiss the dialog in the callback, then act on the JSON reply's error_code and data fields. One
 * static loadingDialog is shared by all methods, so a later call replaces the dialog an earlier
 * one may still dismiss. WeChat payment needs initWXPay before doWechatPay, and its result check
 * runs later through checkWXOrder, which reads the order number and listener that doWechatPay left
 * in static fields.
 */
package com.bravalio.platform.android.newpay.request;

import android.app.Dialog;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.newpay.horizontal.PayResultWindow;
import com.bravalio.platform.android.newpay.model.PayOrder;
import com.bravalio.platform.android.newpay.model.PayResult;
import com.bravalio.platform.android.newpay.model.PurchaseConstant;
import com.bravalio.platform.android.newpay.model.PurchaseUtils;
import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.GooglePlayOrderCallback;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.weixin.WeixinFunction;

import org.json.JSONObject;

import java.util.Map;

public class DoPurchase {
	/**
	 * WeChat API handle and one reusable payment request, both set by initWXPay and left null if
	 * it fails; doWechatPay overwrites the request's fields on every call.
	 */
	private static IWXAPI api ;
	private static PayReq req ;
	
	/**
	 * Package-private and shared by every method here; each flow except doBankPurchase creates a
	 * new one before showing it, and every show or dismiss first checks for null and isShowing.
	 */
	static Dialog loadingDialog;
	
	public static void doGooglePurchase(PayOrder payOrder) {
		loadingDialog = XinydUtils.createLoadingDialog(Constant.activity,
				XinydUtils.getWords("loading"), "pay_loading");
		Constant.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show(); 
				}
			}
		});
		
		// Dismissal is posted to the UI thread only after initialUniqueOrder returns on this
		// worker thread, so the dialog stays up for as long as that call runs; the order outcome
		// itself goes to the GooglePlayOrderCallback.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				XinydUtils.initialUniqueOrder(payOrder.getServerId(), payOrder.getGiftbagId(), "google",
						new GooglePlayOrderCallback());
				Constant.activity.runOnUiThread(new Runnable() {
					public void run() {
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Creates no dialog of its own: it shows whatever loadingDialog the last flow left, or nothing
	 * when that is null. On success the order number is read from the top level of the reply, not
	 * from a data object, then stored on payOrder and recorded with ExtraOrderDBManager; an empty
	 * order_sn is skipped without a message.
	 */
	public static void doBankPurchase(final PayOrder payOrder) {
		Constant.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show(); 
				}
			}
		});
		
		PurchaseRequest.initialPayOrder(payOrder, new PurchaseRequest.OnInitialPayOrderListener() {
			
			@Override
			public void onComplete(String res) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject json = new JSONObject(res);
					// A missing error_code reads as -1, so a reply without it takes the error
					// branch and toasts error_msg, which is empty text when that key is absent
					// too.
					int errorCode = json.optInt("error_code", -1);
					if (errorCode == 0) {
						String orderSn = json.optString("order_sn", "");
						if (!TextUtils.isEmpty(orderSn)) {
							payOrder.setOrderSn(orderSn);
							ExtraOrderDBManager.insertExtraOrder(orderSn);
						} 
					} else {
						XinydToastUtil.showMessage(Constant.activity,
								json.optString("error_msg"));
					}
				} catch (Exception e) {
					// Any parse failure, such as a non-JSON reply, ends in the generic
					// networkError toast.
					e.printStackTrace();
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
				}
			}
		});
	}
	
	/**
	 * Only creates the order and logs the order number found under data; nothing is opened for the
	 * user. If data is missing, optJSONObject returns null and the resulting NullPointerException
	 * lands in the catch, showing the networkError toast.
	 */
	public static void doWebPay(String payName, final PayOrder payOrder, final VerticalPayWindow.OnControlWindowListener listener) {
		loadingDialog = XinydUtils.createLoadingDialog(Constant.activity,
				XinydUtils.getWords("loading"), "pay_loading");
		Constant.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show(); 
				}
			}
		});
		
		PurchaseRequest.initialPayOrder(payOrder, new PurchaseRequest.OnInitialPayOrderListener() {
			
			@Override
			public void onComplete(String res) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject json = new JSONObject(res);
					int errorCode = json.optInt("error_code", -1);
					if (errorCode == 0) {
						JSONObject data = json.optJSONObject("data");
						String orderSn = data.optString("order_sn", "");
						XinydUtils.logE("orderSn: "+orderSn);
					} else {
						XinydToastUtil.showMessage(Constant.activity,
								json.optString("error_msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
				}
			}
		});
	}
	
	/**
	 * Creates the order, hands data.initial_res to the Alipay SDK, and only when the SDK reports
	 * status 9000 starts polling the server for the order; any other status ends the flow with no
	 * message to the user.
	 */
	public static void doAliPay(final PayOrder payOrder, final VerticalPayWindow.OnControlWindowListener listener) {
		loadingDialog = XinydUtils.createLoadingDialog(Constant.activity,
				XinydUtils.getWords("loading"), "pay_loading");
		Constant.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show(); 
				}
			}
		});
		
		PurchaseRequest.initialPayOrder(payOrder, new PurchaseRequest.OnInitialPayOrderListener() {
			
			@Override
			public void onComplete(String res) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject json = new JSONObject(res);
					int errorCode = json.optInt("error_code", -1);
					if (errorCode == 0) {
						JSONObject data = json.optJSONObject("data");
						final String initialRes = data.optString("initial_res");
						final String orderSn = data.optString("order_sn", "");
						
						// payV2 waits until the user finishes or leaves the Alipay screen, so it
						// runs on its own thread instead of blocking the order callback.
						Thread aliPayThread = new Thread(new Runnable() {
							public void run() {
								
								PayTask alipay = new PayTask(Constant.activity);
								Map<String, String> result = alipay
										.payV2(initialRes, true);
								PayResult payResult = new PayResult(result);
								

								String resultInfo = payResult.getResult();// 同步返回需要验证的信息
								String resultStatus = payResult.getResultStatus();

								

								// 判断resultStatus 为9000则代表支付成功
								XinydUtils.logE("resultStatus: "+resultStatus+",resultInfo: "+resultInfo);
								XinydUtils.logE("memo ----> "+payResult.getMemo());
								if (resultStatus.equals("9000")) {
									// The query dialog is created inside this posted runnable, and
									// the query thread's dismissals are also posted to the UI
									// thread; because the main thread runs them in posting order,
									// every dismissal sees this new dialog rather than the earlier
									// loading one.
									Constant.activity.runOnUiThread(new Runnable() {
										public void run() {
											loadingDialog = XinydUtils.createLoadingDialog(Constant.activity,
													PurchaseUtils.getWords("recharge_search"), "pay_loading");
											if (loadingDialog != null && !loadingDialog.isShowing()) {
												loadingDialog.show(); 
											}
										}
									});
									
									Thread queryThread = new Thread(new Runnable() {
										public void run() {
											// Up to three status queries, with a 5000 ms sleep
											// after each of the first two, so a pending order
											// waits about 10 s plus request time. On the third
											// attempt (i == 2) the loop stops, shows errorMsg and
											// calls onOpened. An exception moves straight to the
											// next attempt with no sleep, and on the third attempt
											// reports the same way.
											for (int i = 0; i < 3; i++) {
												try {
													String res = PurchaseRequest.queryOrderStatus(orderSn);
													JSONObject json = new JSONObject(res);
													int errorCode = json.optInt("error_code", -1);
													// error_msg falls back to the localized
													// search_recharge_failed text when the server sends
													// none or an empty one, so the toast always has a
													// message.
													final String errorMsg;
													if (TextUtils.isEmpty(json.optString("error_msg", ""))) {
														errorMsg = PurchaseUtils.getWords("search_recharge_failed");
													} else {
														errorMsg = json.optString("error_msg", "");
													}
													if (errorCode == 0) {
														JSONObject data = json.optJSONObject("data");
														boolean orderStatus = data.optBoolean("order_status",false);
														final String giftbagName = data.optString("giftbag_name","");
														// A paid order still counts as failed when
														// giftbag_name is empty: the result window then
														// shows errorMsg with the failure flag, while a
														// named gift bag opens the success window with no
														// message. Both windows receive the caller's
														// listener.
														if (orderStatus) {
															Constant.activity.runOnUiThread(new Runnable() {
																public void run() {
																	if (loadingDialog != null && loadingDialog.isShowing()) {
																		loadingDialog.dismiss();
																	}
																	if (TextUtils.isEmpty(giftbagName)) {
																		PayResultWindow prw = new PayResultWindow(Constant.activity, errorMsg, false, listener);
																		prw.showWindow();
																	} else {
																		PayResultWindow prw = new PayResultWindow(Constant.activity, "", true, listener);
																		prw.showWindow();
																	}
																}
															});
															return;
														} else {
															// A reply saying the order is not yet paid is
															// retried exactly like an error reply; only the
															// third one gives up.
															if (i==2) {
																Constant.activity.runOnUiThread(new Runnable() {
																	public void run() {
																		if (loadingDialog != null && loadingDialog.isShowing()) {
																			loadingDialog.dismiss();
																		}
																		XinydToastUtil.showMessage(Constant.activity, errorMsg);
																		if (listener != null) {
																			listener.onOpened();
																		}
																	}
																});
																return;
															} else {
																Thread.sleep(5000);
															}
														}
													} else {
														if (i==2) {
															Constant.activity.runOnUiThread(new Runnable() {
																public void run() {
																	if (loadingDialog != null && loadingDialog.isShowing()) {
																		loadingDialog.dismiss();
																	}
																	XinydToastUtil.showMessage(Constant.activity, errorMsg);
																	if (listener != null) {
																		listener.onOpened();
																	}
																}
															});
															return;
														} else {
															Thread.sleep(5000);
														}
													}
												} catch (Exception e) {
													// Unlike the reply branches, this path toasts
													// search_recharge_failed, since no server message
													// was read. No return is needed on the last pass
													// because the loop ends after i == 2.
													e.printStackTrace();
													if (i==2) {
														Constant.activity.runOnUiThread(new Runnable() {
															public void run() {
																if (loadingDialog != null && loadingDialog.isShowing()) {
																	loadingDialog.dismiss();
																}
																XinydToastUtil.showMessage(Constant.activity, PurchaseUtils.getWords("search_recharge_failed"));
																if (listener != null) {
																	listener.onOpened();
																}
															}
														});
													}
												}
											}
										}
									});
									queryThread.start();
								}
							}
						});
						aliPayThread.start();
						

						
					} else {
						XinydToastUtil.showMessage(Constant.activity,
								json.optString("error_msg"));
					}
				} catch (Exception e) {
					// No stack trace is printed here; a malformed reply or a missing data object
					// only shows the networkError toast.
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
				}
			}
		});
		
		
	}
	
	/**
	 * The Class.forName probe makes the method stop before touching the WeChat SDK when its
	 * classes are absent; the catch then leaves api and req null.
	 */
	public static void initWXPay() {
		try {
			Class.forName("com.tencent.mm.opensdk.modelpay.PayReq");
			api = WXAPIFactory.createWXAPI(Constant.activity, null);
			
			// 将该app注册到微信
			api.registerApp(WeixinFunction.APP_ID);
			
			req = new PayReq();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requires a successful initWXPay, since api and req are used without a null check. The
	 * listener goes to PurchaseConstant.mOnControlWindowListener rather than into this callback
	 * because the payment outcome is checked later by checkWXOrder, which reports to that stored
	 * listener.
	 */
	public static void doWechatPay(PayOrder payOrder, final VerticalPayWindow.OnControlWindowListener listener) {
		if (!api.isWXAppInstalled()) {
			XinydToastUtil.showMessage(Constant.activity, "请先安装微信");
		} else {
			PurchaseConstant.mOnControlWindowListener = listener;
			loadingDialog = XinydUtils.createLoadingDialog(Constant.activity,
					XinydUtils.getWords("loading"), "pay_loading");
			Constant.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (loadingDialog != null && !loadingDialog.isShowing()) {
						loadingDialog.show(); 
					}
				}
			});
			
			PurchaseRequest.initialPayOrder(payOrder, new PurchaseRequest.OnInitialPayOrderListener() {
				
				@Override
				public void onComplete(String res) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					try {
						JSONObject json = new JSONObject(res);
						int errorCode = json.optInt("error_code", -1);
						if (errorCode == 0) {
							JSONObject data = json.optJSONObject("data");
							String orderSn = data.optString("order_sn", "");
							// The order number is kept in Constant.WxOrderId for checkWXOrder and
							// recorded with ExtraOrderDBManager before the prepay id is checked,
							// so it is saved even when the payment can't be launched.
							Constant.WxOrderId = orderSn;
							ExtraOrderDBManager.insertExtraOrder(Constant.WxOrderId);
							String prepayId = data.optString("prepayid");
							XinydUtils.logE("prepayId: "+prepayId);
							if (TextUtils.isEmpty(prepayId)) {
								// This toast goes to Constant.purchaseActivity, while the other
								// messages in this class use Constant.activity.
								XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("networkError"));
							} else {
								// Every field of the shared req is rewritten here, so nothing from
								// an earlier payment carries over; packageValue is the fixed value
								// the WeChat pay API expects.
								req.appId = WeixinFunction.APP_ID;
								req.partnerId = data.optString("partnerid");
								req.prepayId = prepayId;
								req.packageValue = "Sign=WXPay";
								req.nonceStr = data.optString("noncestr");
								req.timeStamp = data.optString("timestamp");
								req.sign = data.optString("sign");
								
								// sendReq hands the signed request to the WeChat app; the payment
								// outcome is not returned here.
								api.sendReq(req);
							}
						} else {
							XinydToastUtil.showMessage(Constant.activity,
									json.optString("error_msg"));
						}
					} catch (Exception e) {
						XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
					}
				}
			});
		}
	}
	
	/**
	 * Polls the server for the last WeChat order, using Constant.WxOrderId and the listener that
	 * doWechatPay stored, so it only has an order to check after doWechatPay has created one. The
	 * dialog is made on the UI thread and later dismissed by runnables the worker posts to that
	 * same thread, in order.
	 */
	public static void checkWXOrder() {
		Constant.activity.runOnUiThread(new Runnable() {
			public void run() {
				loadingDialog = XinydUtils.createLoadingDialog(Constant.activity,
						PurchaseUtils.getWords("recharge_search"), "pay_loading");
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show(); 
				}
			}
		});
		
		Thread checkWXOrderThread = new Thread(new Runnable() {
			public void run() {
				// Same polling as the Alipay query: three attempts at most, 5000 ms apart, and the
				// last one, failed or not, reports errorMsg and calls the stored listener's onOpened.
				for (int i = 0; i < 3; i++) {
					try {
						String res = PurchaseRequest.queryOrderStatus(Constant.WxOrderId);
						JSONObject json = new JSONObject(res);
						int errorCode = json.optInt("error_code", -1);
						final String errorMsg;
						if (TextUtils.isEmpty(json.optString("error_msg", ""))) {
							errorMsg = PurchaseUtils.getWords("search_recharge_failed");
						} else {
							errorMsg = json.optString("error_msg", "");
						}
						if (errorCode == 0) {
							JSONObject data = json.optJSONObject("data");
							boolean orderStatus = data.optBoolean("order_status",false);
							final String giftbagName = data.optString("giftbag_name","");
							if (orderStatus) {
								Constant.activity.runOnUiThread(new Runnable() {
									public void run() {
										if (loadingDialog != null && loadingDialog.isShowing()) {
											loadingDialog.dismiss();
										}
										if (TextUtils.isEmpty(giftbagName)) {
											// As with Alipay, a paid order without a gift bag name
											// opens the failure window with errorMsg, and a named
											// one opens the success window.
											PayResultWindow prw = new PayResultWindow(Constant.activity, errorMsg, false, PurchaseConstant.mOnControlWindowListener);
											prw.showWindow();
										} else {
											PayResultWindow prw = new PayResultWindow(Constant.activity, "", true, PurchaseConstant.mOnControlWindowListener);
											prw.showWindow();
										}
									}
								});
								return;
							} else {
								if (i==2) {
									Constant.activity.runOnUiThread(new Runnable() {
										public void run() {
											if (loadingDialog != null && loadingDialog.isShowing()) {
												loadingDialog.dismiss();
											}
											XinydToastUtil.showMessage(Constant.activity, errorMsg);
											if (PurchaseConstant.mOnControlWindowListener != null) {
												PurchaseConstant.mOnControlWindowListener.onOpened();
											}
										}
									});
									return;
								} else {
									Thread.sleep(5000);
								}
							}
						} else {
							if (i==2) {
								Constant.activity.runOnUiThread(new Runnable() {
									public void run() {
										if (loadingDialog != null && loadingDialog.isShowing()) {
											loadingDialog.dismiss();
										}
										XinydToastUtil.showMessage(Constant.activity, errorMsg);
										if (PurchaseConstant.mOnControlWindowListener != null) {
											PurchaseConstant.mOnControlWindowListener.onOpened();
										}
									}
								});
								return;
							} else {
								Thread.sleep(5000);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The last failed attempt reports the generic search_recharge_failed text,
						// as no server message is available.
						if (i==2) {
							Constant.activity.runOnUiThread(new Runnable() {
								public void run() {
									if (loadingDialog != null && loadingDialog.isShowing()) {
										loadingDialog.dismiss();
									}
									XinydToastUtil.showMessage(Constant.activity, PurchaseUtils.getWords("search_recharge_failed"));
									if (PurchaseConstant.mOnControlWindowListener != null) {
										PurchaseConstant.mOnControlWindowListener.onOpened();
									}
								}
							});
						}
					}
				}
			}
		});
		checkWXOrderThread.start();
		
	}
}
