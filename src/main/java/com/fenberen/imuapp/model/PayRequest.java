/*
 * A serializable bag of billing fields. Apart from the nested identifier, every value is kept as a
 * String, including quantity, amount and timestamp, so nothing is parsed or checked here. Because
 * the class is Serializable, each field type must be serializable too; IdentifiedData is. The
 * signature is stored as given, and no field is derived from another.
 */
package com.fenberen.imuapp.model;

import java.io.Serializable;

/**
 * 计费请求，由支付页通过partner4java读取
 */
public class PayRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nested device identifier; its type code tells whether the data is an IMSI or an IMEI.
	 */
	private IdentifiedData identifiedData;
	private String operate;
	private String mobileNum;
	private String songId;
	private String songDescription;
	private String productId;
	private String cpId;
	private String orderId;
	private String timestamp;
	/**
	 * Stored exactly as supplied; this class neither computes nor verifies it.
	 */
	private String sig;
	private String subProduct;
	private String productQuantity;
	/**
	 * A String, so formatting and units are left to whoever fills and reads it.
	 */
	private String consumedAmount;
	private String portType;
	private String subPortType;

	public IdentifiedData getIdentifiedData() {
		return identifiedData;
	}

	public void setIdentifiedData(IdentifiedData identifiedData) {
		this.identifiedData = identifiedData;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public String getMobileNum() {
		return mobileNum;
	}

	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}

	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public String getSongDescription() {
		return songDescription;
	}

	public void setSongDescription(String songDescription) {
		this.songDescription = songDescription;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getCpId() {
		return cpId;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getSig() {
		return sig;
	}

	public void setSig(String sig) {
		this.sig = sig;
	}

	public String getSubProduct() {
		return subProduct;
	}

	public void setSubProduct(String subProduct) {
		this.subProduct = subProduct;
	}

	public String getProductQuantity() {
		return productQuantity;
	}

	public void setProductQuantity(String productQuantity) {
		this.productQuantity = productQuantity;
	}

	public String getConsumedAmount() {
		return consumedAmount;
	}

	public void setConsumedAmount(String consumedAmount) {
		this.consumedAmount = consumedAmount;
	}

	public String getPortType() {
		return portType;
	}

	public void setPortType(String portType) {
		this.portType = portType;
	}

	public String getSubPortType() {
		return subPortType;
	}

	public void setSubPortType(String subPortType) {
		this.subPortType = subPortType;
	}
}
