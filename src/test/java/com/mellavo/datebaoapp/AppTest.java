package com.mellavo.datebaoapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import com.lidroid.xutils.HttpUtils;
import com.mellavo.datebaoapp.steps.StepService;

import stub.Backend;

/** Base of the tests: the backend stand-in runs, fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start();
	}

	@Before
	public void resetBackend() throws Exception {
		backend.reset();
		clearHttpCache();
	}

	/** The xUtils cache of GET replies is static: empties it, so no request reads an earlier reply. */
	protected static void clearHttpCache() {
		new HttpUtils().configHttpCacheSize(0).configHttpCacheSize(100 * 1024);
	}

	/** MainActivity binds the step service; Robolectric hands it the service's own binder only when told. */
	@Before
	public void bindStepService() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), StepService.class), Robolectric.setupService(StepService.class).onBind(null));
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (the app's requests answer off it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Lets the requests under way answer (the stand-in answers within a few milliseconds). */
	protected static void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The stand-in answers the path with this reply until its area is made again. */
	protected static void answer(String path, final Object reply) {
		backend.route(path, new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				return reply;
			}
		});
	}

	/** Logs the seeded user in on the server and stores the session as LoginActivity does. */
	protected static Map<String, Object> loginAs(String mobile) {
		Backend.User u = backend.users.get(mobile);
		Map<String, Object> data = backend.login(u);
		SharedPreferences.Editor e = app().getSharedPreferences("mellavo", Context.MODE_PRIVATE).edit();
		e.putString("sid", (String) data.get("sid"));
		e.putString("wapsid", (String) data.get("wapsid"));
		e.putInt("uid", u.uid);
		e.putString("nickname", u.nickname);
		e.putString("headimgurl", u.headimgurl);
		e.putString("phonenum", u.mobile);
		e.putString("pwd", u.password);
		e.commit();
		app().getSharedPreferences("logintype", Context.MODE_PRIVATE).edit().putInt("times", 0).commit();
		app().getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit().putString("SERVERID", "stub0").commit();
		app().getSharedPreferences("appcookie", Context.MODE_PRIVATE).edit().putString("laravel_session", "laravel_session=t")
				.putString("PHPSESSID", "PHPSESSID=t").commit();
		return data;
	}
}
