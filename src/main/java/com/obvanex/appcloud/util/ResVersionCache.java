/*
 * Keeps a URL-to-version map for cached resources, saved as a JSON array in the resList file under
 * the app cache folder. The singleton loads that file on first access. putVersion and getVersion
 * work only in memory, and save must be called to write changes back. AppConfig.activity must be
 * set before the first getInstance call, because load reads it.
 */
package com.obvanex.appcloud.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResVersionCache {	
    /**
     * A concurrent map, so save can iterate while other threads put entries; a null url or version
     * throws.
     */
    private Map<String, String> versions = new ConcurrentHashMap<String, String>();
    String urlKey="res_url";
    String modifiedKey="last_modified";  
    private static ResVersionCache instance;
	public static ResVersionCache getInstance() {
		if(instance==null){
			instance = new ResVersionCache();
		}
		return instance;
	}
	
	private ResVersionCache(){
		load();
	}
    public void putVersion(String url,String version){
		// Skips the write when the stored value already equals the new one.
		if(versions.containsKey(url)&&versions.get(url).equals(version)
				){
			return;
		}
		versions.put(url, version);
    }
    
    public String getVersion(String url){
    	if(versions.containsKey(url)){
    		return versions.get(url);
    	}
    	// Unknown URLs report "0", the same default that load uses for a missing last_modified.
    	return "0";
    }
    
    private void load(){
    	versions.clear();
        String json = FileUtil.readFileInDir(CacheDirs.getCacheDir(AppConfig.activity, ""), "resList");     
        // A missing or malformed file leaves the map empty or partly filled, and the error is
        // swallowed.
        try {
        	JSONArray jsons = new JSONArray(json);
        	for(int i=0;i<jsons.length();i++){
        		JSONObject obj = JsonUtil.getJSONObjectAt(jsons, i);
            	if(obj!=null){
                    String url = JsonUtil.getString(obj, urlKey,null);
                    String lastmdy = JsonUtil.getString(obj, modifiedKey,"0");
                    // Entries with no URL or an empty one are dropped.
                    if(url!=null&&url.length()>0){
                    	versions.put(url, lastmdy);	
                    }
            	}   
        	}
		} catch (Exception e) {	
		}    
    }
    
    public void save(){
        Map.Entry<String,String> entry;
        JSONObject json;
        JSONArray jsons;
        if(versions==null){
        	return;
        }
        Iterator<Map.Entry<String, String>> iterator = versions.entrySet().iterator();
        jsons = new JSONArray();
        while(iterator.hasNext()){
        	entry = iterator.next();
        	String url = entry.getKey();
        	String lastmdy = entry.getValue();
        	json = new JSONObject();
        	try {
				json.putOpt(urlKey, url);
				json.putOpt(modifiedKey, lastmdy);
				jsons.put(json);
			} catch (Exception e1) {}
        }
        // Rewrites the whole file with the current map.
        FileUtil.writeStringToFile(CacheDirs.getCacheDir(AppConfig.activity, ""), "resList",jsons.toString());
    }
	
}
