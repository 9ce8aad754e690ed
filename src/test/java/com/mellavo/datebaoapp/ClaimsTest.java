/*
 * Covers the claims web page, withdrawals, withdrawal records, referral products and referral
 * statistics for a seeded agent account. Each test seeds a login with loginAs, builds the screen
 * and drives it through clicks, dialogs, JavaScript interfaces or the pull list. It waits with
 * waitFor for the backend's answer, then checks both the views and the RecommendApi area of the
 * backend. Some tests replace a backend route with answer and restore it by building that area
 * again.
 */
package com.mellavo.datebaoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import stub.Backend;
import stub.RecommendApi;

/** Claims centre, withdrawals, withdrawal records, referral rewards and their statistics. */
public class ClaimsTest extends AppTest {
	/**
	 * The seeded number that every test here logs in as; the backend holds its agent data.
	 */
	private static final String AGENT = "13800000002";

	@Test
	public void claimsPageLoadsWithSessionAndUploadsPhoto() throws Exception {
		loginAs(AGENT);
		final LiPeiActivity a = Robolectric.buildActivity(LiPeiActivity.class).setup().get();
		final WebView web = (WebView) a.findViewById(R.id.lipei_activity_web);
		final String page = "http://m.claimsapp.example/claims/index";
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.equals(shadowOf(web).getLastLoadedUrl());
			}
		});
		a.findViewById(R.id.title_right).performClick();
		assertEquals(LipeiHelpActivity2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The cookies that loginAs put into preferences must reach the WebView cookie store for
		// the page, along with a SERVERID.
		String cookie = CookieManager.getInstance().getCookie(page);
		assertTrue(cookie, cookie.contains("laravel_session=t") && cookie.contains("PHPSESSID=t")
				&& cookie.contains("SERVERID="));

		// The page gives the order and asks for a photo; the gallery returns one.
		byte[] photo = new byte[3000];
		// 3000 bytes of one known value are written to a file, so that the upload can be compared
		// byte for byte at the end.
		Arrays.fill(photo, (byte) 7);
		File file = new File(a.getCacheDir(), "claim.jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(photo);
		out.close();
		((LiPeiActivity.JSInterfaceForOrderId) shadowOf(web).getJavascriptInterface("orderid")).getOrderId("88");
		((LiPeiActivity.JSInterfaceForImage) shadowOf(web).getJavascriptInterface("android")).uploadImage();
		// The order id set just before tells the app which order the photo belongs to. uploadImage
		// asks for a picture through startActivityForResult, and the test answers that request
		// with the file's uri.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Once the upload is done, the app calls the page's androidSenddate function.
				return "javascript:androidSenddate()".equals(shadowOf(web).getLastLoadedUrl());
			}
		});
		// The page then fetches the uploaded image's address through the send interface; the
		// backend must list that address under order 88.
		String image = ((LiPeiActivity.JSInterfaceForBack) shadowOf(web).getJavascriptInterface("send")).sendData();
		assertEquals(Arrays.asList(image), backend.area(RecommendApi.class).orderImages.get("88"));
		InputStream in = new URL(image).openStream();
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Downloading that address must give back exactly the photo bytes.
		for (int n; (n = in.read(buf)) > 0;) {
			served.write(buf, 0, n);
		}
		in.close();
		assertArrayEquals(photo, served.toByteArray());
	}

	@Test
	public void photoThatCannotBeReadOrSentIsReported() throws Exception {
		loginAs(AGENT);
		LiPeiActivity a = Robolectric.buildActivity(LiPeiActivity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.lipei_activity_web);
		((LiPeiActivity.JSInterfaceForOrderId) shadowOf(web).getJavascriptInterface("orderid")).getOrderId("88");
		LiPeiActivity.JSInterfaceForImage gallery =
				(LiPeiActivity.JSInterfaceForImage) shadowOf(web).getJavascriptInterface("android");
		gallery.uploadImage();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// An http uri is not a readable local file, so the app refuses it at once with a toast and
		// leaves no dialog showing.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://m.claimsapp.example/a.jpg")));
		assertEquals("图片读取失败，请重新选择", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		File empty = new File(a.getCacheDir(), "empty.jpg");
		// A zero-byte file can be read but is empty; the app reports it after a wait and again
		// leaves no dialog showing.
		assertTrue(empty.createNewFile());
		gallery.uploadImage();
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
		waitForToast("请选择图片");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void afterLogInTheClaimsPageReturnsToThePageBeforeTheLogin() throws Exception {
		loginAs(AGENT);
		LiPeiActivity a = Robolectric.buildActivity(LiPeiActivity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.lipei_activity_web);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String detail = "http://m.claimsapp.example/claims/detail/88";
		// Feeding page starts by hand builds the app's page history: the index, a detail page,
		// then the login page.
		client.onPageStarted(web, "http://m.claimsapp.example/claims/index", null);
		client.onPageStarted(web, detail, null);
		client.onPageStarted(web, "http://m.claimsapp.example/account/login", null);
		loginAs(AGENT);
		for (String action : new String[] { "login", "register_login" }) {
			// Loading a blank page first makes each check see a fresh load.
			web.loadUrl("about:blank");
			// Both the login and the register_login broadcasts must send the web view back to the
			// detail page seen before the login page.
			app().sendBroadcast(new Intent(action));
			ShadowLooper.idleMainLooper();
			assertEquals(detail, shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void withdrawalSavesBankAndMovesBalanceThenNothingLeftIsRefused() throws Exception {
		loginAs(AGENT);
		TiXian a = Robolectric.buildActivity(TiXian.class).setup().get();
		final TextView count = (TextView) a.findViewById(R.id.tixian_rl_count);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the balance that the screen loads from the backend.
				return "300".equals(count.getText().toString());
			}
		});
		a.findViewById(R.id.tixian_kaihuhang).performClick();
		ListView banks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_bank_list);
		// Picks the third bank in the dialog's list.
		banks.performItemClick(null, 2, 2);
		((EditText) a.findViewById(R.id.tixian_name_content)).setText(" ");
		((EditText) a.findViewById(R.id.tixian_tele_content)).setText("13800000002");
		((EditText) a.findViewById(R.id.tixian_cardID_content)).setText("6222020200112233445");
		a.findViewById(R.id.tixian_btn).performClick();
		// A name made only of a space counts as missing.
		waitForToast("银行信息不完整");
		((EditText) a.findViewById(R.id.tixian_name_content)).setText("张三");
		a.findViewById(R.id.tixian_btn).performClick();
		final View sugg = a.findViewById(R.id.tixian_suggestion);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The suggestion view appears once the withdrawal has succeeded.
				return sugg.getVisibility() == View.VISIBLE;
			}
		});
		RecommendApi.Agent agent = backend.area(RecommendApi.class).agents.get(AGENT);
		assertEquals("中国银行", agent.bank.get("bank"));
		assertEquals("6222020200112233445", agent.bank.get("bank_card_no"));
		// The whole balance moved into a new first record of 300.
		assertEquals(0, agent.cash);
		assertEquals(300, agent.records.get(0).get("money"));

		// A later visit: the saved details are shown and nothing is left to withdraw.
		loginAs(AGENT);
		TiXian b = Robolectric.buildActivity(TiXian.class).setup().get();
		final EditText name = (EditText) b.findViewById(R.id.tixian_name_content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// On a later visit the saved name is shown and its field is disabled.
				return "张三".equals(name.getText().toString()) && !name.isEnabled();
			}
		});
		b.findViewById(R.id.tixian_btn).performClick();
		waitForToast("暂无可提现金额");
		// The refused attempt leaves the record list at 13 entries.
		assertEquals(13, agent.records.size());
	}

	@Test
	public void recordsListPages() throws Exception {
		loginAs(AGENT);
		TiXianJiLu a = Robolectric.buildActivity(TiXianJiLu.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.jilu_list);
		final ListView rows = list.getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The count must be above 1 because the wrapping adapter also counts the pull
				// header row.
				return rows.getAdapter() != null && rows.getAdapter().getCount() > 1;
			}
		});
		// ListView wraps the app's adapter in one that adds its header row; the app's own rows are
		// read through getWrappedAdapter.
		final HeaderViewListAdapter adapter = (HeaderViewListAdapter) rows.getAdapter();
		assertEquals(10, adapter.getWrappedAdapter().getCount());
		View first = adapter.getWrappedAdapter().getView(0, null, rows);
		assertEquals("提现50元", ((TextView) first.findViewById(R.id.jilu_item_count)).getText().toString());

		// A refused page is asked for again by the next pull.
		answer("/api2/recommend/get_cash_record_list", Backend.fail(3, "服务繁忙"));
		// This pull gets the failure reply. settle lets that reply arrive, and onRefreshComplete
		// clears the refreshing state so that setRefreshing can run again.
		list.setRefreshing();
		settle();
		list.onRefreshComplete();
		// Building the area again drops the failure route.
		new RecommendApi(backend);
		// Without emptying the GET cache, the next request could read an earlier reply.
		clearHttpCache();
		list.setRefreshing();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The first 10 rows plus 2 more; the failed pull added none.
				return adapter.getWrappedAdapter().getCount() == 12;
			}
		});
		// The records path must be absent from the backend's cleartext record.
		assertTrue(!backend.cleartext.contains("/api2/recommend/get_cash_record_list"));
		View last = adapter.getWrappedAdapter().getView(11, null, rows);
		assertEquals("2016-05-06 10:11:00", ((TextView) last.findViewById(R.id.jilu_item_date)).getText().toString());
	}

	@Test
	public void referralProductsListAndShare() throws Exception {
		loginAs(AGENT);
		TuiJianYouJiang a = Robolectric.buildActivity(TuiJianYouJiang.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.jiang_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// The backend offers two referral products.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("综合意外险", ((TextView) row.findViewById(R.id.jiang_item_name)).getText().toString());
		assertEquals("￥20", ((TextView) row.findViewById(R.id.jiang_item_qian)).getText().toString());
		assertEquals("每人限购1份", ((TextView) row.findViewById(R.id.jiang_item_limit)).getText().toString());

		row.findViewById(R.id.jiang_item_btn).performClick();
		// The share button ends with the success toast for the WEIXIN channel.
		waitForToast("WEIXIN 分享成功啦");

		// Clicking the row opens the product detail screen with that product's page url.
		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://m.app.example/product/detail?id=11", detail.getStringExtra("url"));
	}

	@Test
	public void statisticsForOneProductBetweenTwoDates() throws Exception {
		loginAs(AGENT);
		final StatisticsActivity a = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The product list lands in the activity's tuijianBeans field, which is read by
				// reflection because no view shows it before the dialog opens.
				return ReflectionHelpers.getField(a, "tuijianBeans") != null;
			}
		});
		a.findViewById(R.id.statistics_product_name).performClick();
		ListView products = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.tuijian_pop_listview);
		products.performItemClick(null, 0, 0);
		pickDate(a, R.id.statistics_date_start, 1);
		pickDate(a, R.id.statistics_date_end, 3);
		assertEquals("综合意外险", ((TextView) a.findViewById(R.id.statistics_product_name)).getText().toString());
		// The start date is shown without zero padding.
		assertEquals("2016-5-1", ((TextView) a.findViewById(R.id.statistics_date_start)).getText().toString());

		a.findViewById(R.id.statistics_btn).performClick();
		final ListView list = (ListView) a.findViewById(R.id.statistics_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// The query returns two rows; the second carries the figures for the third day picked.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2016-05-03", ((TextView) row.findViewById(R.id.statistics_item_date)).getText().toString());
		assertEquals("20", ((TextView) row.findViewById(R.id.statistics_item_brokerage)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.statistics_item_count_valid)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.statistics_item_count_invalid)).getText().toString());
	}

	/** Opens the date picker behind the view and sets a day of May 2016. */
	private static void pickDate(Activity a, int view, int day) {
		a.findViewById(view).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months come from the Calendar constants; the positive button then applies the date.
		picker.updateDate(2016, Calendar.MAY, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the dialog posted, so the view shows the date before the next check.
		ShadowLooper.idleMainLooper();
	}
}
