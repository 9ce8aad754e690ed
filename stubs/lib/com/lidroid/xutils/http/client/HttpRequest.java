// Stand-in for xUtils 2 (not served by any registry): HttpRequest, here only its HttpMethod enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
