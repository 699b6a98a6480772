/*
 * Pairs a device identifier string with its type code; it is Serializable, so it can be nested
 * inside PayRequest.
 */
package com.fenberen.imuapp.model;

import java.io.Serializable;

/**
 * 终端标识：2 IMSI，3 IMEI
 */
public class IdentifiedData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String data;
	private int dataType;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
}
