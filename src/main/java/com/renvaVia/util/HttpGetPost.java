/*
 * Blocking HTTP helper on HttpURLConnection: each call opens a connection to the URL rewritten by
 * GlobalBuffer.toServer with token and userId headers. It sends a GET, a URL-encoded form or one
 * multipart image, then reads the whole reply as UTF-8. Any exception, including HTTP error
 * statuses raised by getInputStream, yields CONNECTION_ERROR instead of throwing, so callers must
 * compare against it. Calls block, so they must run off the main thread.
 */
package com.renvaVia.util;

import android.content.Context;

import com.renvaVia.controller.GlobalBuffer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 请求：GET、表单 POST 与文件上传，服务器不可达时返回 "connectionerror"
 */
public class HttpGetPost {

	public static final String CONNECTION_ERROR = "connectionerror";
	private static final String BOUNDARY = "----renvaViaBoundary";

	private Context context;

	public HttpGetPost(Context context) {
		this.context = context;
	}

	public String getContent(String url, int flag) {
		try {
			return read(open(url, "GET"));
		} catch (Exception e) {
			Trace.e("getContent " + e);
			return CONNECTION_ERROR;
		}
	}

	public String http_post(String url, Map<String, String> params) {
		try {
			StringBuilder body = new StringBuilder();
			// A null map sends an empty body and null values become empty strings; for example,
			// a=1 and b="x y" encode to a=1&b=x+y, in the map's iteration order.
			for (Map.Entry<String, String> entry : params == null ? new HashMap<String, String>().entrySet() : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = open(url, "POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (Exception e) {
			Trace.e("http_post " + e);
			return CONNECTION_ERROR;
		}
	}

	public String postImageFile(String url, String filePath) {
		try {
			HttpURLConnection conn = open(url, "POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			String name = filePath.substring(filePath.lastIndexOf('/') + 1);
			// Writes one part named file, with the path's last segment as filename and always
			// labelled image/jpeg, then streams the file in 4 KB chunks.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
					+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(filePath);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The closing boundary carries two trailing dashes to end the multipart body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (Exception e) {
			Trace.e("postImageFile " + e);
			return CONNECTION_ERROR;
		}
	}

	private HttpURLConnection open(String url, String method) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(GlobalBuffer.toServer(url)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod(method);
		// Output is enabled only for POST, so GET requests send no body.
		conn.setDoOutput("POST".equals(method));
		conn.setRequestProperty("token", GlobalBuffer.token);
		conn.setRequestProperty("userId", GlobalBuffer.userId);
		return conn;
	}

	private String read(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		conn.disconnect();
		// Bytes are collected first and decoded once, so multi-byte UTF-8 characters split across
		// chunks still decode correctly.
		return out.toString("UTF-8");
	}
}
