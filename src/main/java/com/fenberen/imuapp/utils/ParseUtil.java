/*
 * Builds a payment order object from a response whose "BestPayOrder" field holds a JSON object
 * encoded as a string. Every listed key must be present; a missing key or inner JSON that cannot
 * be parsed is printed and yields null instead of an exception.
 */
package com.fenberen.imuapp.utils;

import com.a.a.a.a_2;

import org.json.JSONObject;

public class ParseUtil {
	public static a_2 parseOrderInfo (JSONObject jobj) {
		a_2 parseOrderObj = null;
        try {
           String bestPayOrder = jobj.getString("BestPayOrder");
           JSONObject jobject = new JSONObject(bestPayOrder);
           String productNo = jobject.getString("productNo");
           String partnerName = jobject.getString("partnerName");
           String txnaMount = jobject.getString("txnaMount");
           String supplyOrgCode4 = jobject.getString("supplyOrgCode4");
           String partnerOrderId = jobject.getString("partnerOrderId");
           String partnerId = jobject.getString("partnerId");
           String goodsCount = jobject.getString("goodsCount");
           String rating = jobject.getString("rating");
           String goodsName = jobject.getString("goodsName");
           String orderId = jobject.getString("orderId");
           String sig = jobject.getString("sig");
           // Arguments are positional: three empty strings fill the slots between partnerName and
           // supplyOrgCode4, so the order of values here must match the a_2 constructor.
           parseOrderObj = new a_2(partnerId, partnerName,
            		"", "", "",
            		supplyOrgCode4, productNo, partnerOrderId,
            		orderId, txnaMount, rating,
            		goodsName, goodsCount, sig);         
        } catch (Exception e) {
           e.printStackTrace();
           return null;
        }
        return parseOrderObj;
     }
}
