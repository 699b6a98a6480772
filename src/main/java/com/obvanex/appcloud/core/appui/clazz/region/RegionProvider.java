/*
 * Loads a bundled JSON asset of regions once, at construction, and answers name lists for three
 * levels: provinces, the cities of a province and the counties of a city. Each level is a JSON
 * array of objects with a "name" and a "sub" array of children. A province whose "type" is 0 has
 * no city level: it stands in as its own single city, and its "sub" holds the counties directly.
 * The getters build a new list on each call and read only the tree parsed in the constructor.
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import android.content.Context;

import com.obvanex.appcloud.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegionProvider {

	/**
	 * Top-level array of province objects; getProvinceNames checks it for null, while the other
	 * getters hand it straight to JsonUtil.
	 */
	private JSONArray regionTree = null;

	public RegionProvider(Context context) {
		String json = null;
		try {
			InputStream is = context.getAssets().open("region_china.json");
			// The buffer is sized by available() and filled by a single read() call, so the whole
			// asset is taken as one block.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			// Decodes the bytes with the platform default charset.
			json = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		regionTree = JsonUtil.parseArray(json);
	}

	public List<String> getProvinceNames() {
		List<String> names = new ArrayList<String>();
		if (regionTree != null) {
			for (int i = 0; i < regionTree.length(); i++) {
				names.add(JsonUtil.getString(JsonUtil.getJSONObjectItem(regionTree, i), "name", ""));
			}
		}
		return names;
	}

	public List<String> getCityNames(int provinceIndex) {
		List<String> names = new ArrayList<String>();
		JSONObject province = JsonUtil.getJSONObjectItem(regionTree, provinceIndex);
		// 处理市的类型: type 为 0 时省本身即作为唯一的市
		int cityType = JsonUtil.getInt(province,"type",1);
		if(0 == cityType){
			names.add(JsonUtil.getString(province, "name",""));
		}else{
			JSONArray cities = JsonUtil.getJSONArray(province, "sub", null);
			if (cities != null) {
				for (int i = 0; i < cities.length(); i++) {
					names.add(JsonUtil.getString(JsonUtil.getJSONObjectItem(cities, i), "name", ""));
				}
			}
		}
		return names;
	}

	// 处理市的类型: type 为 0 时省的 sub 直接为区县列表
	public List<String> getCountyNames(int provinceIndex, int cityIndex) {
		List<String> names = new ArrayList<String>();
		JSONObject province = JsonUtil.getJSONObjectItem(regionTree, provinceIndex);
		JSONArray counties = null;
		// For a type 0 province cityIndex is ignored; getCityNames showed this province as one
		// city at index 0, and its own "sub" supplies the counties.
		int cityType = JsonUtil.getInt(province,"type",1);
		if(0 == cityType){
			counties = JsonUtil.getJSONArray(province, "sub", null);
		}else{
			JSONArray cities = JsonUtil.getJSONArray(province, "sub", null);
			// Province "sub" holds cities here, and the chosen city's "sub" holds its counties.
			JSONObject city = JsonUtil.getJSONObjectItem(cities, cityIndex);
			counties = JsonUtil.getJSONArray(city, "sub", null);
		}
		if (counties != null) {
			for (int i = 0; i < counties.length(); i++) {
				names.add(JsonUtil.getString(JsonUtil.getJSONObjectItem(counties, i), "name", ""));
			}
		}
		return names;
	}
}
