// Stand-in for xUtils 2 (not served by any registry): ResponseInfo, the result and the response's header lines.
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ResponseInfo<T> {

	public T result;
	private final Header[] headers;

	public ResponseInfo(Header[] headers, T result) {
		this.headers = headers;
		this.result = result;
	}

	public Header[] getAllHeaders() {
		return headers;
	}

	public Header[] getHeaders(String name) {
		List<Header> list = new ArrayList<Header>();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				list.add(header);
			}
		}
		return list.toArray(new Header[list.size()]);
	}
}
