/*
 * Serializable holder for a result code and description; only the code can be read back.
 */
package com.fenberen.imuapp.model;

import java.io.Serializable;

/**
 * 返回码对象
 */
public class ResultMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int resultCode;
	private String resultDesc;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}
}
