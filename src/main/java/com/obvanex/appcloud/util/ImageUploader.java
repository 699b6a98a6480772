/*
 * Sends one file as a single multipart form part named file, streaming it in 8 KB chunks, then
 * reads the whole reply as UTF-8. A non-200 status or an IOException gives an empty string, and
 * any opened connection is disconnected in finally.
 */
package com.obvanex.appcloud.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以multipart/form-data方式POST上传图片文件
 */
public final class ImageUploader {
	/**
	 * Fixed once when the class loads and shared by every upload.
	 */
	private static final String BOUNDARY = "----AppcloudImageUpload" + System.currentTimeMillis();

	/**
	 * 上传文件，返回服务器的应答；失败时返回""
	 */
	public static String uploadFile(File file, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + BOUNDARY + "\r\n");
			// The file's own name is sent as the part's filename.
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
			// The part is labelled image/jpeg whatever the file holds.
			out.writeBytes("Content-Type: image/jpeg\r\n\r\n");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			try {
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			// The closing boundary ends with "--", which terminates the body.
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			// Closing the stream finishes the request body before the status is read.
			out.close();

			// Reads the status line of the server's reply.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.i("ImageUploader", "upload failed code: " + code);
				return "";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((read = is.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			is.close();
			return body.toString("utf-8");
		} catch (IOException e) {
			Log.i("ImageUploader", "upload error: " + e.getMessage());
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
