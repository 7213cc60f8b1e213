package com.bravalio.platform.android.model;

/**
 * A row of the onestore_order table.
 */
public class OneStoreOrder {
	public final String userId;
	public final String orderSn;
	public final String purchaseId;
	public final String productId;
	/** 2 when the server completed the order, 1 when it refused it. */
	public final int orderStatus;
	public final int isSandbox;

	public OneStoreOrder(String userId, String orderSn, String purchaseId, String productId, int orderStatus, int isSandbox) {
		this.userId = userId;
		this.orderSn = orderSn;
		this.purchaseId = purchaseId;
		this.productId = productId;
		this.orderStatus = orderStatus;
		this.isSandbox = isSandbox;
	}
}
