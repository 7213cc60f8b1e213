/*
 * Background thread that starts the Google Play purchase for one server-issued product and order
 * number, reading the current activity and user id only when it runs.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.Constant;

class GooglePlayInitThread extends Thread {
   private final String sku;
   private final String orderId;

GooglePlayInitThread(String sku, String orderId) {
   this.sku = sku;
   this.orderId = orderId;
}

public void run() {
    XinydGoogleUtils.initGooglePlay(Constant.activity, sku, orderId, null, Constant.CURRENT_USER.getUserId(), true, false, true);
   }
}
