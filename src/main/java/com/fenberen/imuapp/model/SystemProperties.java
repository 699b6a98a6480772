/*
 * Holds the system configuration returned by the server. Most fields can only be written, and only
 * the UAC, feedback and platform pay addresses can be read back. MusicApplication keeps one
 * instance and reads fbUrl through it.
 */
package com.fenberen.imuapp.model;

import java.util.ArrayList;

/**
 * 系统配置（PropertiesQuery 的返回）
 */
public class SystemProperties {

	private String apiUrl;
	private String portaitUpUrl;
	private String imServer;
	private String strRadios;
	private ArrayList<ExtRadios> extRadios;
	private String domobId;
	private String reportUrl;
	private String uacUrl;
	private String fbUrl;
	private String searchUrl;
	private String platformPayUrl;
	private ArrayList<SmsObject> platformPayFilter;

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public void setPortaitUpUrl(String portaitUpUrl) {
		this.portaitUpUrl = portaitUpUrl;
	}

	public void setImServer(String imServer) {
		this.imServer = imServer;
	}

	public void setStrRadios(String strRadios) {
		this.strRadios = strRadios;
	}

	public void setExtRadios(ArrayList<ExtRadios> extRadios) {
		this.extRadios = extRadios;
	}

	public void setDomobId(String domobId) {
		this.domobId = domobId;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public String getUacUrl() {
		return uacUrl;
	}

	public void setUacUrl(String uacUrl) {
		this.uacUrl = uacUrl;
	}

	/**
	 * Read by MusicApplication.getFbUrl, which returns null while no properties object is stored.
	 */
	public String getFbUrl() {
		return fbUrl;
	}

	public void setFbUrl(String fbUrl) {
		this.fbUrl = fbUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	public String getPlatformPayUrl() {
		return platformPayUrl;
	}

	public void setPlatformPayUrl(String platformPayUrl) {
		this.platformPayUrl = platformPayUrl;
	}

	public void setPlatformPayFilter(ArrayList<SmsObject> platformPayFilter) {
		this.platformPayFilter = platformPayFilter;
	}
}
