/*
 * Serializable string key/value pair whose fields start as empty strings rather than null.
 */
package com.obvanex.appcloud.core.appui.beans;

import java.io.Serializable;

public final class KeyValueHolder implements Serializable {

	private String key = "";
	private String value = "";
	public final String getKey() {
		return key;
	}
	public final void setKey(String key) {
		this.key = key;
	}
	public final void setValue(String value) {
		this.value = value;
	}
	public final String getValue() {
		return value;
	}
	
}
