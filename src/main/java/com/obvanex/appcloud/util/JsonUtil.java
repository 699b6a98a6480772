/*
 * Provides helpers that read typed values from org.json objects and arrays, parse strings into
 * JSON, and convert arrays. Most getters start from a default and attempt the typed read. On an
 * exception they log its message at verbose level and return the default, so a missing key, a
 * wrong type or a null container gives the default instead of an exception. getBoolean and
 * getJSONObjectItem print the stack trace instead. The three parse methods differ in which
 * exceptions they catch.
 */
package com.obvanex.appcloud.util;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:json 解析,JSON对象处理方法辅助工具 不能确保解析的的对象结构
 */

public final class JsonUtil {

      private static String logTag = "JSONUtil";

      /*
       * 获取JSONObject对象的某个long属性值，取不到时返回3600
       */
      public static long getLong(JSONObject jsonObject, String key){
            // The fallback is a fixed 3600, not a parameter. It is returned for a null object, a
            // missing key or a value that cannot be read as a number.
            long value = 3600L;
            if(jsonObject!=null){
                  try{
                        value = jsonObject.getLong(key);
                  }catch(Exception e){
                        Log.v(logTag,e.getMessage());
                  }
            }
            return value;
      }
      /*
       * 将字符串解析成JSONObject对象，失败时返回null
       */
      public static JSONObject parseObject(String jsonString){
            JSONObject rs = null;
            try{
                  // Any exception is swallowed without a log, so a null result is the only sign of
                  // bad input.
                  rs=new JSONObject(jsonString);
            }catch(Exception e){

            }
            return rs;
      }
      /*
       * 将字符串解析成JSONArray对象
       */
      public static JSONArray parseArray(String jsonArrayString){
            JSONArray rs=null;
            try {
                  // JSONException and every other exception are handled the same way: the stack
                  // trace is printed and null is returned.
                  rs = new JSONArray(jsonArrayString);
            } catch (JSONException e) {
                  e.printStackTrace();
            } catch (Exception e) {
                  e.printStackTrace();
            }
            return rs;
      }
      /*
       * 将字符串解析成JSONObject对象 非安全解析
       */
      public static JSONObject parseObjectStrict(String jsonString) {
            JSONObject rs = null;
            try {
                  // Only JSONException is caught here. Other runtime exceptions reach the caller,
                  // unlike in parseObject.
                  rs = new JSONObject(jsonString);
            } catch (JSONException e) {
                  e.printStackTrace();
            }
            return rs;
      }
      /*
       * 获取JSONObject对象的某个字符串型属性值
       */
      public static String getString(JSONObject jsonObject, String key, String defaultValue){
            String value = defaultValue;
            try{
                  // org.json's getString coerces non-string values, so a number 5 comes back as
                  // "5". A missing key or a null object gives defaultValue.
                  value = (jsonObject!=null)? jsonObject.getString(key) : defaultValue;
            }catch(Exception e){
                  Log.v(logTag,e.getMessage());
            }
            return value;
      }
      /*
       * 获取JSONObject对象的某个int属性值
       */
      public static int getInt(JSONObject jsonObject, String key, int defaultValue){
            int value = defaultValue;
            try{
                  // org.json coerces numbers, truncating doubles, so 2.9 reads as 2 and the string
                  // "12" reads as 12. A missing or non-numeric value gives defaultValue.
                  value = (jsonObject!=null)? jsonObject.getInt(key) : defaultValue;
            }catch(Exception e){
                  Log.v(logTag,e.getMessage());
            }
            return value;
      }
      /*
       * 获取JSONObject对象的某个浮点数属性值
       */
      public static float getFloat(JSONObject jsonObject, String key, float defaultValue){
            float value = defaultValue;
            try{
                  // The value is read as a double and then narrowed to float, so precise values
                  // lose digits.
                  value = (jsonObject!=null)? (float)jsonObject.getDouble(key) : defaultValue;
            }catch(Exception e){
                  Log.v(logTag,e.getMessage());
            }
            return value;
      }
      /*
       * 获取JSONObject对象的某个JSONArray属性值
       */
      public static JSONArray getJSONArray(JSONObject jsonObject, String key, JSONArray defaultValue){
            JSONArray value = defaultValue;
            try{
                  // A key that holds an object rather than an array counts as a failure and gives
                  // defaultValue. getJSONArrayFromObjects handles that case.
                  value = (jsonObject!=null)? jsonObject.getJSONArray(key) : defaultValue;
            }catch(Exception e){
                  Log.v(logTag,e.getMessage());
            }
            return value;
      }
      /*
       * 获取JSONObject对象的某个JSONArray属性值,如果对象照着不到就JSONObject转换为JSONArray来操作
       */
      public static JSONArray getJSONArrayFromObjects(JSONObject jsonObject, String key){
            JSONArray value = null;
            if (jsonObject != null) {
                  try {
                        value = jsonObject.getJSONArray(key);
                  } catch (Exception e) {
                        Log.v(logTag,e.getMessage());
                  }
                  // Fallback when the key is absent or not an array: the value is treated as an
                  // object whose members are objects, and those members are collected in key
                  // iteration order.
                  if (null == value) {
                        JSONObject childObjects=  JsonUtil.getChildJSONObject(jsonObject, key);
                        // A missing or empty child object returns null rather than an empty array.
                        if ((childObjects == null) || childObjects.length() == 0) {
                              return null;
                        }
                        Iterator keyIt = childObjects.keys();
                        while (keyIt.hasNext()) {
                              // Members that are not JSON objects are skipped, and if none are
                              // objects the result stays null. Example: {"k":{"a":{"x":1},"b":3}}
                              // gives a one-element array holding {"x":1}.
                              JSONObject childObj = getChildJSONObject(childObjects, keyIt.next().toString());
                              if (childObj != null) {
                                    if (value == null) {
                                          value = new JSONArray();
                                    }
                                    try {
                                          value.put(childObj);
                                    } catch (Exception e) {
                                          Log.v(logTag,e.getMessage());
                                    }
                              }
                        }
                  }
            }
            return value;
      }
      /*
       * 获取JSONArray对象指定索引的JSONObject属性值
       */
      public static JSONObject getJSONObjectAt(JSONArray jsonArray, int index){
            JSONObject value = null;
            if(jsonArray!=null){
                  try{
                        // An index out of range or a non-object element gives null.
                        value = jsonArray.getJSONObject(index);
                  }catch(Exception e){
                        Log.v(logTag,e.getMessage());
                  }
            }
            return value;
      }
      /*
       * 获取JSONObject对象的某个JSONObject属性值
       */
      public static JSONObject getChildJSONObject(JSONObject jsonObject,String key){
            JSONObject value = null;
            if(jsonObject!=null){
                  try{
                        value = jsonObject.getJSONObject(key);
                  }catch(Exception e){
                        Log.v(logTag,e.getMessage());
                  }
            }
            return value;
      }
      /*
       * 将JSONArray对象解析成int[]对象
       */
      public static int[] toIntArray(JSONArray jsonArray){
            // A null or empty array returns null, not an empty int array.
            int[] rs=null;
            if(jsonArray!=null){
                  int size=jsonArray.length();
                  if(size>0){
                        rs=new int[size];
                        for(int i=0;i<size;i++){
                              try{
                                    // An element that cannot be read as an int leaves 0 in its
                                    // slot, so the result keeps the input length. For example,
                                    // [1,"x",3] gives {1,0,3}.
                                    rs[i]=jsonArray.getInt(i);
                              }catch(Exception e){
                                    Log.v(logTag,e.getMessage());
                              }
                        }
                  }
            }
            return rs;
      }
      /*
       * 获取JSONArray对象指定索引int属性值
       */
      public static int getIntAt(JSONArray jsonArray, int index, int defaultValue) {
            int value = defaultValue;
            if (jsonArray != null) {
                  try {
                        value =  jsonArray.getInt(index);
                  } catch (Exception e) {
                        Log.v(logTag, e.getMessage());
                  }
            }
            return value;
      }
      /*
       * 获取JSONArray对象指定索引浮点数属性值
       */
      public static float getFloatAt(JSONArray jsonArray, int index){
            // There is no default parameter. 0 is returned for a null array, a bad index or a
            // non-numeric element.
            float value = 0;
            if(jsonArray!=null){
                  try {
                        value =  (float)jsonArray.getDouble(index);
                  } catch (Exception e) {
                        Log.v(logTag, e.getMessage());
                  }
            }
            return value;
      }
      /*
       * 获取JSONArray对象中第一个字符串属性值
       */
      public static String getFirstString(JSONArray jsonArray) {
            String value = null;
            if (jsonArray != null) {
                  try {
                        // Only index 0 is read, so an empty array throws inside the try and gives
                        // null.
                        value = jsonArray.getString(0);
                  } catch (Exception e) {
                        Log.v(logTag, e.getMessage());
                  }
            }
            return value;
      }
      /*
       * 获取JSONObject对象中的boolean类型数据，如果有异常，返回默认值
       */
      public static boolean getBoolean(JSONObject jsonObject,String key,boolean defaultValue){
            boolean value;
            try {
                  // There is no null check. A null object throws NullPointerException inside the
                  // try, which is caught and gives defaultValue, just as a missing key does.
                  value = jsonObject.getBoolean(key);
            }
            catch ( Exception e) {
                  value = defaultValue;
                  e.printStackTrace();
            }
            return value;

      }

      public static JSONObject getJSONObjectItem(JSONArray jsonArray,int index){
            JSONObject object = null;
            try {
                  // get plus a cast is used instead of getJSONObject, so a non-object element
                  // throws ClassCastException. That exception is caught and null is returned, as
                  // it is for a null array or a bad index.
                  object = (JSONObject) jsonArray.get(index);
            } catch ( Exception e) {
                  e.printStackTrace();
                  return null;
            }
            return  object;

      }


}
