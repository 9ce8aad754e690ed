// Stand-in for xUtils 2 (not served by any registry): RequestParams, request headers and a form body
// (application/x-www-form-urlencoded, or multipart/form-data once a file is added).
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final List<String[]> headers = new ArrayList<String[]>();
	private final List<String[]> bodyParams = new ArrayList<String[]>();
	private final List<Object[]> fileParams = new ArrayList<Object[]>();

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value, "add" });
	}

	public void setHeader(String name, String value) {
		headers.add(new String[] { name, value, "set" });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		fileParams.add(new Object[] { name, file });
	}

	/** Used by HttpUtils: puts the headers on the connection and, when withBody, writes the body. */
	public void writeTo(HttpURLConnection conn, boolean withBody) throws IOException {
		// This method has no counterpart in xUtils, whose RequestParams hands HttpClient a form or
		// multipart entity; here the headers and the body are written straight onto the
		// HttpURLConnection.
		for (String[] header : headers) {
			if (header[2].equals("set")) {
				conn.setRequestProperty(header[0], header[1]);
			} else {
				conn.addRequestProperty(header[0], header[1]);
			}
		}
		if (!withBody || (bodyParams.isEmpty() && fileParams.isEmpty())) {
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (fileParams.isEmpty()) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			StringBuilder sb = new StringBuilder();
			for (String[] param : bodyParams) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(param[0], "UTF-8"));
				if (param[1] != null) {
					sb.append('=').append(URLEncoder.encode(param[1], "UTF-8"));
				}
			}
			body.write(sb.toString().getBytes("UTF-8"));
		} else {
			String boundary = "----xUtilsStandIn" + System.nanoTime();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			for (String[] param : bodyParams) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0]
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
						+ (param[1] == null ? "" : param[1]) + "\r\n").getBytes("UTF-8"));
			}
			for (Object[] param : fileParams) {
				File file = (File) param[1];
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0]
						+ "\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						body.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				body.write("\r\n".getBytes("UTF-8"));
			}
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(body.size());
		OutputStream out = conn.getOutputStream();
		try {
			body.writeTo(out);
		} finally {
			out.close();
		}
	}
}
