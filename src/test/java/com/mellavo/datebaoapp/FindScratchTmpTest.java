package com.mellavo.datebaoapp;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.junit.Test;

import java.util.concurrent.Callable;

public class FindScratchTmpTest extends AppTest {
	@Test
	public void t() throws Exception {
		final String[] out = new String[1];
		new HttpUtils().send(HttpRequest.HttpMethod.GET, "https://m.sample.example/api2/util/topicCommontList?tid=12&page=1", new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> r) { out[0] = "OK " + r.result; }
			@Override
			public void onFailure(HttpException e, String m) { out[0] = "FAIL " + m; e.printStackTrace(System.out); }
		});
		waitFor(new Callable<Boolean>() { public Boolean call() { return out[0] != null; } });
		System.out.println("RESULT " + out[0]);
	}
}
