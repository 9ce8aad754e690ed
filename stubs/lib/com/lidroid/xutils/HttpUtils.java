// Stand-in for xUtils 2 (not served by any registry): HttpUtils, a small HTTP client over HttpURLConnection.
// Requests run on background threads; callbacks come on the main thread. GET replies are kept in a small
// in-memory cache shared by all instances (keyed by url, default expiry 60 s as in xUtils; expiry 0: no caching).
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

public class HttpUtils {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	// url -> {expiry time (Long), body (String)}, least recently used first
	private static final LinkedHashMap<String, Object[]> CACHE = new LinkedHashMap<String, Object[]>(16, 0.75f, true);
	private static long sDefaultExpiry = 60 * 1000;
	private static int sCacheSize = 100 * 1024;

	private int connTimeout = 15 * 1000;
	private int soTimeout = 15 * 1000;
	private long currentExpiry = sDefaultExpiry;

	public HttpUtils configTimeout(int timeout) {
		connTimeout = timeout;
		return this;
	}

	public HttpUtils configSoTimeout(int timeout) {
		soTimeout = timeout;
		return this;
	}

	public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
		currentExpiry = expiry;
		return this;
	}

	public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
		sDefaultExpiry = expiry;
		currentExpiry = expiry;
		return this;
	}

	public HttpUtils configHttpCacheSize(int size) {
		synchronized (CACHE) {
			sCacheSize = size;
			trimCache();
		}
		return this;
	}

	/**
	 * Returns nothing in this stub, so a caller gets no handle to cancel the request, unlike
	 * xUtils, whose send returns an HttpHandler.
	 */
	public <T> void send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		start(method, url, null, null, callBack);
	}

	public <T> void send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		start(method, url, params, null, callBack);
	}

	/**
	 * Takes no resume or rename options and returns nothing here, while xUtils offers download
	 * overloads with those options and returns an HttpHandler.
	 */
	public void download(String url, String target, RequestParams params, RequestCallBack<File> callBack) {
		start(HttpMethod.GET, url, params, target, callBack);
	}

	private <T> void start(final HttpMethod method, final String url, final RequestParams params,
			final String target, final RequestCallBack<T> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final int connTimeout = this.connTimeout;
		final int soTimeout = this.soTimeout;
		final long expiry = this.currentExpiry;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onStart();
					}
				});
				try {
					// No progress is ever reported in this stub: onStart, then one of onSuccess or
					// onFailure, is all a callback sees, whereas xUtils also calls onLoading while
					// sending and receiving.
					final ResponseInfo<T> info = execute(method, url, params, target, connTimeout, soTimeout, expiry);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(info);
						}
					});
				} catch (final HttpException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e), e.getMessage());
						}
					});
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> ResponseInfo<T> execute(HttpMethod method, String url, RequestParams params, String target,
			int connTimeout, int soTimeout, long expiry) throws IOException, HttpException {
		boolean cached = target == null && method == HttpMethod.GET && expiry > 0;
		if (cached) {
			synchronized (CACHE) {
				Object[] entry = CACHE.get(url);
				if (entry != null && (Long) entry[0] > System.currentTimeMillis()) {
					return new ResponseInfo<T>(new Header[0], (T) entry[1]);
				}
			}
		}
		String location = url;
		for (int hop = 0;; hop++) {
			// Each hop opens a plain HttpURLConnection here, where xUtils sends its requests
			// through Apache HttpClient.
			HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(connTimeout);
			conn.setReadTimeout(soTimeout);
			conn.setRequestMethod(method.name());
			if (params != null) {
				params.writeTo(conn, method == HttpMethod.POST);
			}
			int code = conn.getResponseCode();
			String next = conn.getHeaderField("Location");
			if (code >= 300 && code < 400 && next != null && hop < 10) {
				location = new URL(new URL(location), next).toString();
				if (code != 307 && code != 308) {
					method = HttpMethod.GET;
				}
				conn.disconnect();
				continue;
			}
			List<Header> headers = new ArrayList<Header>();
			for (int i = 0; conn.getHeaderField(i) != null; i++) {
				if (conn.getHeaderFieldKey(i) != null) {
					headers.add(new BasicHeader(conn.getHeaderFieldKey(i), conn.getHeaderField(i)));
				}
			}
			if (code >= 300) {
				String reason = conn.getResponseMessage();
				conn.disconnect();
				throw new HttpException(code, reason);
			}
			Header[] all = headers.toArray(new Header[headers.size()]);
			InputStream in = conn.getInputStream();
			try {
				if (target != null) {
					File file = new File(target);
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					OutputStream out = new FileOutputStream(file);
					try {
						copy(in, out);
					} finally {
						out.close();
					}
					return new ResponseInfo<T>(all, (T) file);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				String body = out.toString("UTF-8");
				if (cached && body.length() > 0) {
					synchronized (CACHE) {
						CACHE.put(url, new Object[] { System.currentTimeMillis() + expiry, body });
						trimCache();
					}
				}
				return new ResponseInfo<T>(all, (T) body);
			} finally {
				in.close();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	// drops the least recently used bodies until the cached text fits the cache size (in chars)
	private static void trimCache() {
		int total = 0;
		for (Object[] entry : CACHE.values()) {
			total += ((String) entry[1]).length();
		}
		Iterator<Map.Entry<String, Object[]>> it = CACHE.entrySet().iterator();
		while (total > sCacheSize && it.hasNext()) {
			total -= ((String) it.next().getValue()[1]).length();
			it.remove();
		}
	}
}
