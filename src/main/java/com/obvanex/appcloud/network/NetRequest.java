/*
 * Posts an entity to a URL with a new DefaultHttpClient per call, a 10-second connect timeout and
 * no Expect: 100-continue handshake. The response entity is returned for a 200, and also for a 403
 * whose Auth-Error header is 2002, 2003 or 2004. Every other status and every caught exception
 * yields null.
 */
package com.obvanex.appcloud.network;

import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class NetRequest {
    public static HttpEntity post(String url, HttpEntity httpEntity) {
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        HttpEntity responseEntity = null;
        try {
            HttpParams params = defaultHttpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            defaultHttpClient.setParams(params);
            HttpPost httpPost = new HttpPost(url);
            httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            httpPost.setEntity(httpEntity);
            HttpResponse response = defaultHttpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.i("temp", "states ==" + statusCode);
            if (statusCode == 200) {
                return response.getEntity();
            }
            if (statusCode == 403) {
                // A missing header becomes an empty string, which matches none of the three
                // values.
                Header authError = response.getFirstHeader("Auth-Error");
                String value = authError == null ? "" : authError.getValue();
                if (value.equals("2002") || value.equals("2003") || value.equals("2004")) {
                    Log.i("temp", "403  ==" + value + "   出现过期时, 再去申请accstoken");
                    return response.getEntity();
                }
                // Any response not handed back has its request aborted, which releases its
                // connection.
                httpPost.abort();
            } else {
                httpPost.abort();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ConnectionPoolTimeoutException e) {
            Log.i("temp", "states  ConnectionPoolTimeoutException");
        } catch (IOException e) {
            Log.i("temp", "NETRequest  ===>");
            e.printStackTrace();
        }
        return responseEntity;
    }
}
