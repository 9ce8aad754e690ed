/*
 * Robolectric tests of the Mine tab of MainActivity and the screens it leads to, run against the
 * stub backend inherited from AppTest. Each test builds an activity, often after loginAs has
 * stored a session, then polls with waitFor on small Callable conditions (shows, visible, loaded)
 * until asynchronous answers have filled views or a WebView has loaded a page. Session handling is
 * tested by ending a session on the backend with logout and then reading the new sid or wapsid
 * back from the mellavo shared preferences. Web screens are judged by the last URL their WebView
 * loaded and the cookies CookieManager holds for that URL.
 */
package com.mellavo.datebaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.simple.eventbus.EventBus;

import java.util.Map;
import java.util.concurrent.Callable;

import stub.AccountApi;

/** The Mine tab, my policies, and messages, points, coupons and the policy check. */
public class MineTest extends AppTest {

	/**
	 * Starts MainActivity with the type extra set to the Mine tab's id, so it opens on that tab;
	 * setup() runs create, start and resume before the activity is returned.
	 */
	private static MainActivity mineTab() {
		Intent intent = new Intent(app(), MainActivity.class);
		intent.putExtra("type", R.id.main_mine);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Reads a view's text as a String; a ClassCastException follows if the id names a view that is
	 * not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Condition for waitFor that is true only once the view is visible and its whole text equals
	 * the given text, so a label still showing only its title without a number keeps the poll
	 * waiting.
	 */
	private static Callable<Boolean> shows(final Activity a, final int id, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View v = a.findViewById(id);
				return v.getVisibility() == View.VISIBLE && text(a, id).equals(text);
			}
		};
	}

	/**
	 * True once the view's visibility is VISIBLE; both GONE and INVISIBLE keep it false.
	 */
	private static Callable<Boolean> visible(final Activity a, final int id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	/**
	 * Uses the shadow WebView's last loaded URL: false while nothing has loaded, true once that
	 * URL starts with the prefix, so query parameters such as wapsid may follow it.
	 */
	private static Callable<Boolean> loaded(final WebView web, final String prefix) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String url = shadowOf(web).getLastLoadedUrl();
				return url != null && url.startsWith(prefix);
			}
		};
	}

	/**
	 * Class name of the next activity started by the given one; each call takes that intent off
	 * the shadow's queue, and a NullPointerException follows if nothing was started.
	 */
	private static String nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void loggedOutTabAsksForLogIn() {
		MainActivity a = mineTab();
		assertEquals("登录/注册", text(a, R.id.mine_head_login_txt));
		// The header keeps its layout's 180dp, so the avatar is whole.
		View header = (View) a.findViewById(R.id.mine_head_login).getParent();
		// 180dp converted to pixels with the screen density and rounded; at density 1.5 the header
		// must be exactly 270 px high.
		assertEquals(Math.round(180 * a.getResources().getDisplayMetrics().density), header.getHeight());
		assertEquals("积分", text(a, R.id.mine_head_jifen_txt));
		assertEquals(View.GONE, a.findViewById(R.id.mine_content_dailiren).getVisibility());
		// Tapping the coupons entry while logged out must open LoginActivity rather than the
		// coupons screen.
		a.findViewById(R.id.mine_head_youhuiquan).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(a));
	}

	@Test
	public void loggedInTabShowsUserPointsCouponsAndBadges() throws Exception {
		// The counts checked below (3 coupons, 350 points, 12 messages, 2 unpaid) are what the
		// stub backend holds for this user.
		loginAs("13800000001");
		MainActivity a = mineTab();
		assertEquals("测试用户", text(a, R.id.mine_head_login_txt));
		// Coupons come back on their own request, so the test waits for them before reading the
		// points label directly.
		waitFor(shows(a, R.id.mine_head_youhuiquan_txt, "优惠券  3"));
		assertEquals("积分  350", text(a, R.id.mine_head_jifen_txt));
		waitFor(shows(a, R.id.mine_content_msg_num, "12"));
		assertTrue(shows(a, R.id.insurance_daizhifu_txt, "2").call());
		// The order counts must not have been requested over the channel the backend records in
		// cleartext.
		assertTrue(!backend.cleartext.contains("/api2/personal/orders_count"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.mine_content_steps).getVisibility());
		// The permission check follows the points; a plain user never gets the agent row.
		settle();
		assertEquals(View.GONE, a.findViewById(R.id.mine_content_dailiren).getVisibility());
	}

	@Test
	public void agentRowOpensReferralRewards() throws Exception {
		// For this user the tab's permission check shows the agent row, so the test waits until it
		// becomes visible before tapping it.
		loginAs("13800000002");
		MainActivity a = mineTab();
		waitFor(visible(a, R.id.mine_content_dailiren));
		a.findViewById(R.id.mine_content_dailiren).performClick();
		assertEquals(TuiJianYouJiang.class.getName(), nextStarted(a));
	}

	@Test
	public void tabFollowsRefreshLogInAndLogOut() throws Exception {
		MainActivity a = mineTab();
		// The logged-out tab's own requests answer first: a late answer would log in again.
		settle();
		loginAs("13800000001");
		// The refresh event on the default EventBus makes the open tab reload with the session
		// just stored, without rebuilding the activity.
		EventBus.getDefault().post(true, "refresh");
		waitFor(shows(a, R.id.mine_content_msg_num, "12"));
		// The login and logout broadcasts carry no extras; the tab answers the first by loading
		// the user's data and the second by resetting the header to its logged-out text.
		a.sendBroadcast(new Intent("login"));
		waitFor(shows(a, R.id.mine_head_jifen_txt, "积分  350"));
		assertEquals("测试用户", text(a, R.id.mine_head_login_txt));
		a.sendBroadcast(new Intent("logout"));
		waitFor(shows(a, R.id.mine_head_login_txt, "登录/注册"));
		assertEquals("积分", text(a, R.id.mine_head_jifen_txt));
	}

	@Test
	public void deadSessionOnTabLogsInAgain() throws Exception {
		// The sid from the log-in data is ended at once on the backend, so the tab starts with a
		// session the server no longer knows.
		String sid = (String) loginAs("13800000001").get("sid");
		backend.logout(sid);
		MainActivity a = mineTab();
		waitFor(shows(a, R.id.mine_head_jifen_txt, "积分  350"));
		// The sid stored once the tab has loaded must be one the backend still holds, which shows
		// the tab logged in again and saved the new session.
		assertTrue(backend.sessions.containsKey(app().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "")));
	}

	/**
	 * All cookies are cleared first, so any laravel_session or PHPSESSID found afterwards was set
	 * by this screen for the page it loaded.
	 */
	private static void checkWebRow(Class<? extends Activity> screen, int webId, String page) throws Exception {
		CookieManager.getInstance().removeAllCookie();
		Activity a = Robolectric.buildActivity(screen).setup().get();
		WebView web = (WebView) a.findViewById(webId);
		waitFor(loaded(web, page));
		// Cookies are read for the exact URL that was loaded, so a cookie set only for another
		// host would not satisfy the check.
		String cookies = CookieManager.getInstance().getCookie(shadowOf(web).getLastLoadedUrl());
		// The failure message carries the screen's name and its cookies, to show which of the
		// several screens failed.
		assertTrue(screen.getSimpleName() + ": " + cookies,
				cookies.contains("laravel_session=t") && cookies.contains("PHPSESSID=t"));
	}

	@Test
	public void webRowsLoadTheirPagesWithTheSessionCookies() throws Exception {
		Map<String, Object> data = loginAs("13800000001");
		String wapsid = (String) data.get("wapsid");
		// The message and my-policy pages carry no wapsid and rely on cookies alone; the points,
		// coupons, health and group-order pages add the wapsid returned at log-in.
		checkWebRow(MsgActivity.class, R.id.msg_activity_web, "http://m.policyapp.example/message/list");
		checkWebRow(JifenActivity.class, R.id.jifen_activity_web,
				"http://m.insureapp.example/integral/index?client_type=ios&wapsid=" + wapsid);
		checkWebRow(CouponActivity.class, R.id.coupon_activity_web,
				"http://m.shop.example/wxpersonal/coupons?client_type=ios&wapsid=" + wapsid);
		checkWebRow(MyPolicyActivity_2.class, R.id.mypolicy_2_webview,
				"http://m.policyapp.example/wxpersonal/mypolicy");
		checkWebRow(HealthServiceActivity.class, R.id.base_web, "http://m.app.example/health/service?wapsid=" + wapsid);
		checkWebRow(PindanActivity.class, R.id.base_web, "http://m.app.example/spell/mylist?wapsid=" + wapsid);
		// The policy check screen is checked only for its fixed URL, not for cookies.
		YanZhengActivity check = Robolectric.buildActivity(YanZhengActivity.class).setup().get();
		assertEquals("http://m.insureone.example/app/baodanyanzheng",
				shadowOf((WebView) check.findViewById(R.id.yanzheng_activity_web)).getLastLoadedUrl());
	}

	@Test
	public void policiesAndPointsLoadAfterASilentReLogIn() throws Exception {
		String sid = (String) loginAs("13800000001").get("sid");
		// Each screen is opened after its session was ended, so it must log in again before
		// loading its page.
		backend.logout(sid);
		MyPolicyActivity_2 policies = Robolectric.buildActivity(MyPolicyActivity_2.class).setup().get();
		WebView web = (WebView) policies.findViewById(R.id.mypolicy_2_webview);
		waitFor(loaded(web, "http://m.policyapp.example/wxpersonal/mypolicy"));
		String sid2 = app().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		// The stored sid must have changed and be one the backend holds.
		assertNotEquals(sid, sid2);
		assertTrue(backend.sessions.containsKey(sid2));

		backend.logout(sid2);
		JifenActivity points = Robolectric.buildActivity(JifenActivity.class).setup().get();
		web = (WebView) points.findViewById(R.id.jifen_activity_web);
		waitFor(loaded(web, "http://m.insureapp.example/integral/index?"));
		String wapsid = app().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("wapsid", "");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("wapsid=" + wapsid));
		assertTrue(backend.wapSessions.containsKey(wapsid));
		// The silent re-login must not have sent /api2/account/auth in cleartext.
		assertTrue(!backend.cleartext.contains("/api2/account/auth"));
		// A WeChat account logs in again with its stored grant; the coupons page gets the new session.
		backend.area(AccountApi.class).wechat.put("union-1", backend.users.get("13800000001"));
		app().getSharedPreferences("weixin", Context.MODE_PRIVATE).edit().putString("unionid", "union-1").commit();
		app().getSharedPreferences("logintype", Context.MODE_PRIVATE).edit().putInt("times", 1).commit();
		backend.logout(app().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", ""));
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
		web = (WebView) coupons.findViewById(R.id.coupon_activity_web);
		// old is a final copy for the anonymous class; using it as the default keeps the poll
		// false while the key is missing, until the stored wapsid changes.
		final String old = wapsid;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !old.equals(app().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("wapsid", old));
			}
		});
		// Lets the page load that follows the new session finish, so the URL read below is the
		// final one.
		settle();
		wapsid = app().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("wapsid", "");
		// Unlike the coupons URL checked in the web-row test, this one ends with
		// pk_campaign=from_android.
		assertEquals("http://m.shop.example/wxpersonal/coupons?client_type=ios&wapsid=" + wapsid + "&pk_campaign=from_android",
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void weatherPageLoadsWithoutASessionAndBackGoesOnePage() throws Exception {
		Intent intent = new Intent(app(), WeatherWebActivity.class).putExtra("url", "http://m.app.example/weather");
		WeatherWebActivity a = Robolectric.buildActivity(WeatherWebActivity.class, intent).setup().get();
		// The web view is reached as the frame's first child rather than by id.
		WebView web = (WebView) ((FrameLayout) a.findViewById(R.id.weatherweb_activity_frame)).getChildAt(0);
		assertEquals("http://m.app.example/weather", shadowOf(web).getLastLoadedUrl());
		// Three history entries let the WebView go back; one back press must call goBack exactly
		// once.
		shadowOf(web).pushEntryToHistory("http://m.insurer.example/a");
		shadowOf(web).pushEntryToHistory("http://m.insurer.example/b");
		shadowOf(web).pushEntryToHistory("http://m.insurer.example/c");
		a.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	/** The page starts in the screen's web view; a union-pay return address without a query loads once. */
	private static void unionPayReturnLoadsOnce(WebView web, String url) {
		// Calls the screen's own WebViewClient directly as if the page had begun loading; the
		// client must not then load that URL itself, so the last loaded URL stays different.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		assertNotEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void unionPayReturnPagesAreNotReloaded() throws Exception {
		Activity a = Robolectric.buildActivity(MsgActivity.class).setup().get();
		unionPayReturnLoadsOnce((WebView) a.findViewById(R.id.msg_activity_web), "http://m.insurehub.example/pay/unionpayreturn");
		a = Robolectric.buildActivity(ZizhiActivity.class).setup().get();
		unionPayReturnLoadsOnce((WebView) a.findViewById(R.id.zizhi_web), "http://m.insuretwo.example/pay/unionpayreturn");
		a = Robolectric.buildActivity(StepsActivity.class).setup().get();
		unionPayReturnLoadsOnce((WebView) a.findViewById(R.id.steps_webview), "http://m.insure.example/pay/unionpayreturn");
		a = Robolectric.buildActivity(LiPeiActivity.class).setup().get();
		unionPayReturnLoadsOnce((WebView) a.findViewById(R.id.lipei_activity_web), "http://m.claimsportal.example/pay/unionpayreturn");
		// PayActivity is given an order id, and the next screen reads its page from the static
		// success_url, which must be set before it is built.
		a = Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("id", "20001")).setup().get();
		unionPayReturnLoadsOnce((WebView) a.findViewById(R.id.pay_web), "https://m.policyhub.example/pay/unionpayreturn");
		MellavoApplication.success_url = "http://m.insure.example/pay/success/20001";
		a = Robolectric.buildActivity(SuccessPayActivity.class).setup().get();
		unionPayReturnLoadsOnce((WebView) a.findViewById(R.id.success_web), "http://m.insurance.example/pay/unionpayreturn");
		a = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "http://m.insureshop.example/")).setup().get();
		unionPayReturnLoadsOnce((WebView) a.findViewById(R.id.base_web), "http://m.insureshop-cover.example/pay/unionpayreturn");
		Intent weather = new Intent().putExtra("url", "http://m.app.example/weather");
		a = Robolectric.buildActivity(WeatherWebActivity.class, weather).setup().get();
		unionPayReturnLoadsOnce((WebView) ((FrameLayout) a.findViewById(R.id.weatherweb_activity_frame)).getChildAt(0),
				"http://m.insurer.example/pay/unionpayreturn");
		// ReadActivity takes both the article URL and its id.
		Intent article = new Intent().putExtra("url", "http://m.portal.example/find/article/8").putExtra("id", "8");
		a = Robolectric.buildActivity(ReadActivity.class, article).setup().get();
		unionPayReturnLoadsOnce((WebView) a.findViewById(R.id.read_web), "http://m.insure-site.example/pay/unionpayreturn");
	}
}
