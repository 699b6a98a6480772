/*
 * Stand-in for the order of the BestPay payment plug-in SDK (obfuscated com.a.a.a), which no registry serves.
 * Keeps what the stand-in pay screen is handed: the order id and the amount.
 */
package com.a.a.a;

public class a_2 {
	final String orderId;
	final String txnAmount;

	public a_2(String partnerId, String partnerName, String supplyOrgCode1, String supplyOrgCode2,
			String supplyOrgCode3, String supplyOrgCode4, String productNo, String partnerOrderId, String orderId,
			String txnAmount, String rating, String goodsName, String goodsCount, String sig) {
		this.orderId = orderId;
		this.txnAmount = txnAmount;
	}
}
