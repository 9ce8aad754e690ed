/*
 * Robolectric tests of a policy's detail screen, its download, e-mail and cancel dialogs, the
 * policy card picture, and the payment and payment-result web pages, against the stub backend of
 * AppTest. policy() logs a user in and has the PolicyApi stub issue an order; openDetail reaches
 * the detail screen through SuccessActivity's button, as a user would, and waits until the
 * holder's name is filled in. Tests then click buttons, read dialogs and toasts through
 * Robolectric shadows, and check what the stub recorded on the order, such as the mails sent or
 * the cancelled flag and reason.
 */
package com.mellavo.datebaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import com.google.gson.JsonArray;

import stub.Backend;
import stub.PolicyApi;

/**
 * A policy's detail, downloads, e-mail and cancel; the policy card; payment and its result.
 * (The policy calls go over https: Conscrypt off, set in robolectric.properties.)
 */
public class PolicyTest extends AppTest {
	/**
	 * The ID numbers hold the birth dates the detail screen shows: 19900101 becomes 1990-01-01 and
	 * 20150308 becomes 2015-03-08.
	 */
	private static final String USER = "13800000001";
	private static final String ADULT_ID = "110101199001011234";
	private static final String CHILD_ID = "110101201503082345";

	/** Logs the user in and gives him a free policy: a guardian holding it for his child. */
	private static PolicyApi.Order policy() {
		loginAs(USER);
		// After user and product 102 come the holder's name, ID and mobile, then the insured's
		// name and ID, which the detail test reads back field by field.
		return backend.area(PolicyApi.class).take(backend.users.get(USER), "102", "王五", ADULT_ID, "13900000001",
				"王小宝", CHILD_ID);
	}

	/** Opens the policy's detail from the success screen, as the app does, and waits for it to load. */
	private static PolicyDetailActivity openDetail(PolicyApi.Order o) throws Exception {
		Intent intent = new Intent(app(), SuccessActivity.class).putExtra("id", String.valueOf(o.id));
		SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class, intent).setup().get();
		success.findViewById(R.id.success_detail).performClick();
		// The started intent itself builds the detail activity, so the extras SuccessActivity put
		// on it, id and from=success, reach the screen unchanged.
		Intent next = shadowOf(success).getNextStartedActivity();
		assertEquals(PolicyDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("success", next.getStringExtra("from"));
		final PolicyDetailActivity a = Robolectric.buildActivity(PolicyDetailActivity.class, next).setup().get();
		// An empty holder name means the detail request has not answered yet.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !text(a, R.id.policydetail_applicant_name).isEmpty();
			}
		});
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search for a file by name under dir; returns the first match, or null when
	 * nothing matches or dir is missing or unreadable, since listFiles then returns null.
	 */
	private static File find(File dir, String name) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				File found = f.isDirectory() ? find(f, name) : (f.getName().equals(name) ? f : null);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void detailShowsHolderAndInsuredFromTheServer() throws Exception {
		PolicyApi.Order o = policy();
		PolicyDetailActivity a = openDetail(o);
		assertEquals(String.valueOf(o.id), text(a, R.id.policydetail_orderID));
		assertEquals("康宁重大疾病保险(体验版)", text(a, R.id.policydetail_policyname));
		assertEquals("保障中", text(a, R.id.policydetail_policystatus));
		assertEquals("王五", text(a, R.id.policydetail_applicant_name));
		assertEquals("男", text(a, R.id.policydetail_applicant_sex));
		assertEquals("身份证" + ADULT_ID, text(a, R.id.policydetail_applicant_ID));
		assertEquals("1990-01-01", text(a, R.id.policydetail_applicant_date));
		assertEquals("13900000001", text(a, R.id.policydetail_applicant_mobile));
		assertEquals("王小宝", text(a, R.id.policydetail_recognizee_name));
		assertEquals("女", text(a, R.id.policydetail_recognizee_sex));
		assertEquals("2015-03-08", text(a, R.id.policydetail_recognizee_date));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tuibao).getVisibility());

		// Opened from the success screen, the title's back button must start SuccessActivity again
		// with the same order id.
		a.findViewById(R.id.policydetail_title_left).performClick();
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(SuccessActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(String.valueOf(o.id), back.getStringExtra("id"));
	}

	@Test
	public void detailDialogClosesWhenTheRequestFailsOrNoTermsAreThere() throws Exception {
		PolicyApi.Order o = policy();
		// With an empty terms array the terms button has nothing to show, so the dialog it opened
		// must already be closed.
		o.product.add("terms", new JsonArray());
		PolicyDetailActivity a = openDetail(o);
		a.findViewById(R.id.policydetail_terms).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Every detail request now throws on the backend; clearing the HTTP cache keeps a cached
		// answer from hiding the failure.
		backend.prefixRoute("/api2/personal/policydetail/", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) throws Exception {
				throw new Exception("down");
			}
		});
		clearHttpCache();
		Intent intent = new Intent(app(), PolicyDetailActivity.class).putExtra("id", String.valueOf(o.id))
				.putExtra("from", "policy");
		Robolectric.buildActivity(PolicyDetailActivity.class, intent).setup();
		waitForToast("网络连接错误");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void downloadSavesThePolicyFile() throws Exception {
		PolicyApi.Order o = policy();
		PolicyDetailActivity a = openDetail(o);
		a.findViewById(R.id.policydetail_ele_policy).performClick();
		waitForToast("下载成功,已保存到您手机存储的示例保PDF文件夹下");
		// The file may sit in a subfolder, so the whole folder is searched; more than 2048 bytes
		// and the insured's name in its text show a real document was written.
		File file = find(new File(Environment.getExternalStorageDirectory(), "示例保PDF"), "示例保电子保单.pdf");
		assertTrue(file.length() > 2048);
		String doc = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(doc.contains("被保险人：王小宝"));
	}

	@Test
	public void emailToABadAddressIsRefusedAndToAGoodOneRecorded() throws Exception {
		PolicyApi.Order o = policy();
		PolicyDetailActivity a = openDetail(o);
		a.findViewById(R.id.policydetail_send).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText email = (EditText) dialog.findViewById(R.id.sendmail_edit);
		// An address ending in @ is refused on the device with a toast; that nothing was sent
		// shows in the single mail recorded later.
		email.setText("wangwu@");
		dialog.findViewById(R.id.sendmail_sure).performClick();
		assertEquals("请输入正确的邮箱", ShadowToast.getTextOfLatestToast());

		email.setText("wangwu@example.com");
		dialog.findViewById(R.id.sendmail_sure).performClick();
		waitForToast("电子保单已发送至wangwu@example.com");
		PolicyApi policies = backend.area(PolicyApi.class);
		assertEquals(1, policies.mails.size());
		assertEquals("wangwu@example.com", policies.mails.get(0).email);
		assertEquals(o.id, policies.mails.get(0).orderId);
	}

	@Test
	public void cancelNeedsAProperReasonAndEndsThePolicy() throws Exception {
		PolicyApi.Order o = policy();
		PolicyDetailActivity a = openDetail(o);
		a.findViewById(R.id.tuibao).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText reason = (EditText) dialog.findViewById(R.id.send_tuibao_edt);
		// A reason under the length limit is refused before any request, so the order stays not
		// cancelled.
		reason.setText("不想要了");
		dialog.findViewById(R.id.send_tuibo_sure).performClick();
		assertEquals("填写内容请超过10个字，谢谢您的合作", ShadowToast.getTextOfLatestToast());
		assertFalse(o.cancelled);

		reason.setText("已经在别处买了同类的保险产品");
		dialog.findViewById(R.id.send_tuibo_sure).performClick();
		waitForToast("退保成功");
		assertTrue(o.cancelled);
		assertEquals("已经在别处买了同类的保险产品", o.reason);
		// After a successful cancel the cancel button is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.tuibao).getVisibility());
	}

	@Test
	public void cardIsSavedAsAPicture() throws Exception {
		final PolicyApi.Order o = policy();
		// External storage must report mounted for the save to attempt a write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(app(), PolicyCardActivity.class).putExtra("id", String.valueOf(o.id));
		final PolicyCardActivity a = Robolectric.buildActivity(PolicyCardActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(a, R.id.card_recognizee_name).equals("王小宝");
			}
		});
		assertEquals("康宁人寿保险股份有限公司", text(a, R.id.card_policy_company));
		// A folder in the picture's place: nothing is written, and no success is shown.
		final File png = new File(Environment.getExternalStorageDirectory(), o.id + ".png");
		// A directory now sits at the picture's path, so writing the file there fails.
		assertTrue(png.mkdirs());
		a.findViewById(R.id.card_save).performClick();
		// The media scanner broadcast is sent even on this failing save, so the wait uses it as
		// the sign that the attempt has ended.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Intent i : shadowOf(a.getApplication()).getBroadcastIntents()) {
					if ("android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(i.getAction())) {
						return true;
					}
				}
				return false;
			}
		});
		// The short sleep and main-looper idle let any toast posted after the broadcast appear
		// before checking that no success toast was shown.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertFalse("保存成功,图片已保存到您的sd卡下".equals(ShadowToast.getTextOfLatestToast()));
		// With the directory removed the second save can write the file; the poll ends once it has
		// content.
		assertTrue(png.delete());
		a.findViewById(R.id.card_save).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return png.length() > 0;
			}
		});
	}

	/** Opens the payment page of policy 20001 and waits until its WebView has loaded a URL. */
	private static WebView openPayPage() throws Exception {
		Intent intent = new Intent(app(), PayActivity.class).putExtra("id", "20001");
		PayActivity a = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		final WebView web = (WebView) a.findViewById(R.id.pay_web);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		return web;
	}

	@Test
	public void paymentPageLoadsWithTheSessionCookies() throws Exception {
		Map<String, Object> login = loginAs(USER);
		WebView web = openPayPage();
		// The URL joins the log-in wapsid with client_type, pk_campaign and client_version in this
		// order; SERVERID=stub is a cookie the backend sets.
		String url = "https://m.policyhub.example/order/newedit/20001?wapsid=" + login.get("wapsid")
				+ "&client_type=ios&pk_campaign=from_android&client_version=2.3";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		String cookies = CookieManager.getInstance().getCookie(url);
		assertTrue(cookies, cookies.contains("laravel_session=t"));
		assertTrue(cookies, cookies.contains("PHPSESSID=t"));
		assertTrue(cookies, cookies.contains("SERVERID=stub"));
	}

	@Test
	public void paymentPageAfterASilentReLogInUsesTheNewSession() throws Exception {
		// The session is ended before the page opens, so the screen must log in again silently
		// first.
		backend.logout((String) loginAs(USER).get("sid"));
		WebView web = openPayPage();
		String wapsid = app().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("wapsid", "");
		assertTrue(backend.wapSessions.containsKey(wapsid));
		String url = shadowOf(web).getLastLoadedUrl();
		// Requiring the & after the wapsid stops a longer value that merely starts with it from
		// passing.
		assertTrue(url, url.contains("wapsid=" + wapsid + "&"));
		// The laravel_session saved in the appcookie preferences must be the cookie set for the
		// page.
		String session = app().getSharedPreferences("appcookie", Context.MODE_PRIVATE).getString("laravel_session", "");
		assertTrue(CookieManager.getInstance().getCookie(url).contains(session));
		assertFalse(backend.cleartext.contains("/api2/account/auth"));
	}

	@Test
	public void resultPageSharesThroughItsBridge() throws Exception {
		// SuccessPayActivity reads its URL from this static field, so it is set before the
		// activity is built.
		MellavoApplication.success_url = "http://m.insure.example/pay/success/20001";
		SuccessPayActivity a = Robolectric.buildActivity(SuccessPayActivity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.success_web);
		assertEquals("http://m.insure.example/pay/success/20001", shadowOf(web).getLastLoadedUrl());
		// The bridge registered under success is called directly, as the page's script would;
		// idling the main looper then runs what the call posted before the popup is read.
		SuccessPayActivity.JSInterfaceForSuccess bridge =
				(SuccessPayActivity.JSInterfaceForSuccess) shadowOf(web).getJavascriptInterface("success");
		bridge.pindanShare("http://m.insure.example/pindan/7", "一起拼单", "拼单更优惠", "http://m.insure.example/static/p.png");
		ShadowLooper.idleMainLooper();
		// pop is a private field, read by reflection.
		PopupWindow pop = ReflectionHelpers.getField(a, "pop");
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.pop_sina).performClick();
		waitForToast("分享成功啦");
	}
}
