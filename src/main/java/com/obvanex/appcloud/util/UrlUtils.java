/*
 * String helpers for URLs. They split a URL at "?" into a lowercased base and a parameter map,
 * compare two URLs by those parts, and pull out a domain or an IP:port.
 */
package com.obvanex.appcloud.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL地址相关处理
 */
public final class UrlUtils {	

    /**
     * 获取URL基地址
     */
    public static String getBaseUrl(String url) {
    	// Lowercases the whole URL, query included, so every comparison ignores case; a null url
    	// throws.
    	String newUrl = url.trim().toLowerCase();
        String[] list = newUrl.split("[?]");
        
        String baseUrl = null;
        if (newUrl.length() > 0 && list.length > 0 && list[0] != null) {
        	baseUrl = list[0];
        }
        return baseUrl;
    }
    
    /**
     * 解析URL地址的参数列表
     */
    public static Map<String, String> parseParams(String url) {
    	String newUrl = url.trim().toLowerCase();
        String[] list = newUrl.split("[?]");
        
        String params = null;
        // Only the text between the first and second "?" is parsed: "a?x=1?y=2" yields just x
        // mapped to "1".
        if (newUrl.length() > 1 && list.length > 1 && list[1] != null) {
        	params = list[1];
        }
        
        Map<String, String> hashMap = new HashMap<String, String>();
        
        if (params != null) {
            list = params.split("[&]");
            
            for (String u : list) {
            	// "k=v=w" keeps only v, and a bare "k" maps to "".
            	String[] _list = u.split("[=]");
            	
            	if (_list.length > 1) {
            		hashMap.put(_list[0], _list[1]);
            	} else {
            		if (_list[0] != "") {
            			hashMap.put(_list[0], "");
            		}
            	}
            }
        }
        
        return hashMap;
    }
    
    /**
     * 判断两个字符串的URL地址的「实际内容」是否相同
     */
    public static boolean isSameUrl(String url1, String url2) {
    	if (url1 == null || url2 == null)
    		return false;
    	
    	if (url1.length() == 0 || url2.length() == 0)
    		return false;
    		
    	if (!getBaseUrl(url1).equals(getBaseUrl(url2)))
    		return false;
    	
    	Map<String, String> hashMap1 = parseParams(url1);
    	Map<String, String> hashMap2 = parseParams(url2);
    	
    	// Only keys present in both maps are compared, so "p?a=1" and "p?a=1&b=2" count as the
    	// same.
    	for(Iterator iterator = hashMap1.entrySet().iterator(); iterator.hasNext(); ){
    		Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
    		
    		String key = entry.getKey();
    		String value = entry.getValue();

    		if (hashMap2.containsKey(key)) {
    			if (!hashMap2.get(key).equals(value))
    				return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * 获取URL的主域名部分，取不到时再尝试 IP:端口 形式
     * 如：http://xyz.abc.com/... => abc.com
     */
    public static String extractDomain(String url) {
    	String result = null;
    	
    	try {
	        Pattern p=Pattern.compile(
	        	"(?<=http://|\\.)[^.]*?\\.(com|cn|net|org|biz|info|cc|tv)", 
	        	Pattern.CASE_INSENSITIVE
	        );
	        Matcher m=p.matcher(url);
	        // When find fails, group throws IllegalStateException; the catch leaves result null,
	        // which triggers the IP fallback below.
	        m.find();
	        result = m.group();      
    	} catch(Exception error) {
    		
    	}
    	
    	if(result == null) {
    		try {
	            Pattern p=Pattern.compile(
	            	"(?<=http://|\\.)([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)\\:([0-9]+)", 
	            	Pattern.CASE_INSENSITIVE);
	            Matcher m=p.matcher(url);
	            m.find();
	            result = m.group();     
    		} catch(Exception error) {
    			
	        }
    	}
    	
    	return result;
    }
    
    /**
     * 判断字符串是否不为空（非null且长度>0）
     */
    public static boolean isNotEmpty(String text) {
    	return text != null && text.length() > 0;
    }
  
}
