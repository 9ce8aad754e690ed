/*
 * Robolectric tests for MainActivity's home tab, the splash screen before it, the selling tab's
 * web view and the activity's lifetime behaviour. startMain builds MainActivity and waits until
 * the group-buy RecyclerView has rows, which marks that the home data has loaded. Other tests set
 * values in the stub HomeApi, read private fields through ReflectionHelpers, or send key events
 * straight to onKeyDown. Selling_Fragment.webview is a static field that the back-key tests read
 * or clear.
 */
package com.mellavo.datebaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.fragment.Selling_Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stub.HomeApi;

public class HomeTest extends AppTest {

	private static MainActivity startMain() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final RecyclerView recycler = (RecyclerView) main.findViewById(R.id.home_recycler_pindan);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Children appear only after the group-buy reply has been bound, so this waits for
				// the home data.
				return recycler.getChildCount() > 0;
			}
		});
		return main;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsHomeWithBannersAndGroupBuy() throws Exception {
		SparkActivity spark = Robolectric.buildActivity(SparkActivity.class).setup().get();
		// Runs two seconds of main-looper time so the splash screen's delayed start of
		// MainActivity fires.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(spark).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(spark.isFinishing());

		MainActivity main = startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.home_mviewpager);
		assertEquals("春季出行保障", text(pager, R.id.item_viewpager_title));
		assertEquals("旅行意外险低至5元", text(pager, R.id.item_viewpager_desc));
		RecyclerView recycler = (RecyclerView) main.findViewById(R.id.home_recycler_pindan);
		assertEquals(2, recycler.getChildCount());
		assertEquals("综合意外险", text(recycler.getChildAt(0), R.id.home_recycler_item_name));
		assertEquals("8.5折", text(recycler.getChildAt(0), R.id.home_recycler_item_dazhe));
		assertEquals("孝敬父母", text(main.getWindow().getDecorView(), R.id.home_age_old_txt));
		assertNotNull(((ImageView) main.findViewById(R.id.home_newuser)).getDrawable());
		assertNotNull(((ImageView) main.findViewById(R.id.home_palace)).getDrawable());
		// The banner's picture comes from the server.
		final ImageView banner = (ImageView) pager.findViewById(R.id.item_viewpager_img);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return banner.getDrawable() != null;
			}
		});
	}

	@Test
	public void sellingTabShowsItsPageAndBackWalksItsHistory() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.main_selling).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Selling_Fragment.webview.isShown());
		assertTrue(!main.findViewById(R.id.home_mviewpager).isShown());
		assertEquals("http://m.insurer.example/product/index", shadowOf(Selling_Fragment.webview).getLastLoadedUrl());

		// Two history entries make the web view able to go back, so a back key is taken as web
		// navigation.
		shadowOf(Selling_Fragment.webview).pushEntryToHistory("http://m.insurer.example/product/index");
		shadowOf(Selling_Fragment.webview).pushEntryToHistory("http://m.insurer.example/product/detail?id=101");
		// A non-back key must not move the web history.
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0, shadowOf(Selling_Fragment.webview).getGoBackInvocations());
		// Back goes one page back in the web view and leaves the activity open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(Selling_Fragment.webview).getGoBackInvocations());
		assertTrue(!main.isFinishing());
	}

	@Test
	public void bannerTapOpensItsPage() throws Exception {
		MainActivity main = startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.home_mviewpager);
		// The first page of the banner pager opens its link in WebViewActivity.
		pager.getChildAt(0).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("http://m.insurer.example/activity/spring", shadowOf(web.mWebView).getLastLoadedUrl());
		// ViewPager keeps only the current page and its neighbours attached by default, so after
		// six steps no more than 3 children may remain, which shows pages that fall out of that
		// window are removed.
		for (int i = 0; i < 6; i++) {
			pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		}
		assertTrue(pager.getChildCount() <= 3);
	}

	@Test
	public void newerVersionOnServerIsNoticed() throws Exception {
		// With the stub reporting version 2.5.0 at level 1, the activity's private isUpdate field
		// must turn true.
		backend.area(HomeApi.class).level = 1;
		backend.area(HomeApi.class).versionNumber = "2.5.0";
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ReflectionHelpers.getField(main, "isUpdate");
			}
		});
	}

	@Test
	public void screensLeftBeforeTheirRepliesIgnoreThem() throws Exception {
		loginAs("13800000001");
		// Each screen is destroyed before its replies come back; settle then lets those replies
		// arrive, and the test passes only if none of them fails against a finished screen.
		for (int tab : new int[] { R.id.main_home, R.id.main_mine }) {
			Intent intent = new Intent(app(), MainActivity.class).putExtra("type", tab);
			Robolectric.buildActivity(MainActivity.class, intent).setup().destroy();
		}
		Robolectric.buildActivity(ExclusiveActivity.class).setup().destroy();
		settle();
	}

	@Test
	public void stepPollingEndsWithTheActivity() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After a second the step poll has message 2 queued on delayHandler; destroying the
		// activity must remove it.
		Handler polling = ReflectionHelpers.getField(c.get(), "delayHandler");
		assertTrue(polling.hasMessages(2));
		c.destroy();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(polling.hasMessages(2));
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		// The static web view is cleared, so back is not taken as web history navigation by a view
		// left from another test.
		Selling_Fragment.webview = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only shows a toast; a second back finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}
}
