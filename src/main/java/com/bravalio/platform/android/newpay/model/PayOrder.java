package com.bravalio.platform.android.newpay.model;

/**
 * An order that the game's pay screen hands in.
 */
public class PayOrder {
	private final String serverId;
	private final String giftbagId;
	/** Sent as platform_type: alipay, wechat, bank or web. */
	private final String payType;
	private String orderSn = "";

	public PayOrder(String serverId, String giftbagId, String payType) {
		this.serverId = serverId;
		this.giftbagId = giftbagId;
		this.payType = payType;
	}

	public String getServerId() {
		return serverId;
	}

	public String getGiftbagId() {
		return giftbagId;
	}

	public String getPayType() {
		return payType;
	}

	public String getOrderSn() {
		return orderSn;
	}

	public void setOrderSn(String orderSn) {
		this.orderSn = orderSn;
	}
}
