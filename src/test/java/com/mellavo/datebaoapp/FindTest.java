/*
 * Robolectric tests for the Find tab's article feed and the ReadActivity that shows one article,
 * run against the stub backend's FindApi data. The helpers start MainActivity on the Find tab or
 * open an article directly, then wait for asynchronous loads through waitFor from AppTest. Tests
 * either read the stored articles through article() or change them before the screen starts, so an
 * assertion can compare the screen with the backend state. Several tests also check that a request
 * path never appears in backend.cleartext.
 */
package com.mellavo.datebaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavo.datebaoapp.fragment.Find;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stub.Backend;
import stub.FindApi;

/** The Find tab's feed, reading an article. */
public class FindTest extends AppTest {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the TextView under parent shows exactly the given text, for counts that fill in
	 * only after a reply arrives.
	 */
	private static void waitForText(final View parent, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(text(parent, id));
			}
		});
	}

	/**
	 * ListView.getCount includes the header views added to the feed, so they are subtracted to
	 * count article rows only; with 5 articles the condition holds when getCount is 5 plus the
	 * header count.
	 */
	private static void waitForRows(final ListView list, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() - list.getHeaderViewsCount() == rows;
			}
		});
	}

	/**
	 * Reads the article as the stub backend stores it, so tests can check counts changed on the
	 * server, not just on screen.
	 */
	private static FindApi.Article article(String id) {
		return backend.area(FindApi.class).articles.get(id);
	}

	/**
	 * Builds the same extras the feed puts in its launch intent (url, id, title), so an article
	 * can be opened without going through the feed.
	 */
	private static ActivityController<ReadActivity> read(String id) {
		Intent intent = new Intent(app(), ReadActivity.class);
		intent.putExtra("url", "http://m.portal.example/find/article/" + id);
		intent.putExtra("id", id);
		intent.putExtra("title", "精品内容");
		return Robolectric.buildActivity(ReadActivity.class, intent).setup();
	}

	/**
	 * The type extra opens MainActivity on the tab whose fragment the tests later look up under
	 * the tag free.
	 */
	private static MainActivity startFind() throws Exception {
		Intent start = new Intent(app(), MainActivity.class);
		start.putExtra("type", R.id.main_free);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		// Runs main-looper work posted up to 400 ms ahead, so delayed startup steps of the tab run
		// before the wait for rows.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		waitForRows((ListView) main.findViewById(R.id.find_list), 5);
		return main;
	}

	@Test
	public void feedShowsArticlesAndPullUpBringsOlderOnes() throws Exception {
		MainActivity main = startFind();
		// The article-list request must not show up among the backend's cleartext paths.
		assertFalse(backend.cleartext.contains("/api2/find/ajaxArticleListById"));
		ListView list = (ListView) main.findViewById(R.id.find_list);
		assertEquals("精品内容", text(list, R.id.find_header_3_txt));
		assertEquals(2, ((ListView) list.findViewById(R.id.find_header_1_1_list)).getCount());
		// getView takes raw adapter positions, which count the header views, so 3 and 10 here are
		// offset by those headers.
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("年轻人需要什么保险", text(row, R.id.find_list_item_line_txt_1));
		assertEquals("25", text(row, R.id.find_list_item_dianzan));
		assertEquals("7", text(row, R.id.find_list_item_pinglun));

		Find find = (Find) main.getSupportFragmentManager().findFragmentByTag("free");
		// A pull-up asks for older articles; the feed grows from 5 to 8 rows, and the last of them
		// is read at position 10.
		find.onPullUpToRefresh((PullToRefreshScrollView) main.findViewById(R.id.find_scrollview));
		waitForRows(list, 8);
		assertEquals("买保险前必读的五件事", text(list.getAdapter().getView(10, null, list), R.id.find_list_item_line_txt_1));
	}

	private static Find openFind() {
		Intent start = new Intent(app(), MainActivity.class).putExtra("type", R.id.main_free);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		return (Find) main.getSupportFragmentManager().findFragmentByTag("free");
	}

	@Test
	public void feedLoadsOnPullDownAfterItsFirstLoadFailed() throws Exception {
		backend.route("/api2/find/zone", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) throws Exception {
				throw new Exception("down");
			}
		});
		Find find = openFind();
		waitForToast("网络连接错误");
		// Registers FindApi on the backend again, so the zone route that was made to throw answers
		// normally for the retry.
		new FindApi(backend);
		// The refresh view is passed as null; the fragment must handle a pull without looking at
		// it.
		find.onPullDownToRefresh(null);
		waitForRows((ListView) find.getView().findViewById(R.id.find_list), 5);
	}

	@Test
	public void emptyFeedShowsNoRowsAndPullsAskAgain() throws Exception {
		// With every article removed, the feed loads only its headers; pulling both ways must then
		// ask again and still leave zero article rows.
		backend.area(FindApi.class).articles.clear();
		Find find = openFind();
		ListView list = (ListView) find.getView().findViewById(R.id.find_list);
		waitForText(list, R.id.find_header_3_txt, "精品内容");
		find.onPullUpToRefresh(null);
		find.onPullDownToRefresh(null);
		settle();
		assertEquals(0, list.getCount() - list.getHeaderViewsCount());
	}

	@Test
	public void readingShowsCountsAndALikeRaisesThemOnTheServerAndInTheFeed() throws Exception {
		MainActivity main = startFind();
		final ListView list = (ListView) main.findViewById(R.id.find_list);
		// Row 3 is the article with id 8, which has 25 likes and 7 comments in the stub data.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadActivity.class.getName(), intent.getComponent().getClassName());
		// The intent the feed started is replayed by hand, since Robolectric records started
		// activities without launching them.
		ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, intent).setup();
		ReadActivity read = c.get();
		waitForText(read.getWindow().getDecorView(), R.id.read_pinglun_rl_num, "7");
		assertEquals("25", text(read.getWindow().getDecorView(), R.id.read_zan_rl_num));
		assertEquals("http://m.portal.example/find/article/8",
				shadowOf((WebView) read.findViewById(R.id.read_web)).getLastLoadedUrl());

		// The like count rises to 26 on screen at once, before any server reply is awaited.
		read.findViewById(R.id.read_zan_rl_img).performClick();
		assertEquals("26", text(read.getWindow().getDecorView(), R.id.read_zan_rl_num));
		// After the read screen is torn down, both the stored praise and the feed row must reach
		// 26, so the wait covers the server update and the feed refresh together.
		c.pause().stop().destroy();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return article("8").praise == 26
						&& "26".equals(text(list.getAdapter().getView(3, null, list), R.id.find_list_item_dianzan));
			}
		});
	}

	@Test
	public void commentWhileLoggedInIsStoredAndCounted() throws Exception {
		loginAs("13800000001");
		ReadActivity read = read("8").get();
		View root = read.getWindow().getDecorView();
		waitForText(root, R.id.read_pinglun_rl_num, "7");
		((EditText) read.findViewById(R.id.read_edit_in)).setText("写得很清楚");
		read.findViewById(R.id.read_send_btn).performClick();
		waitForText(root, R.id.read_pinglun_rl_num, "8");
		assertEquals(8, article("8").commentCount);
		assertFalse(backend.cleartext.contains("/api2/find/ajaxArticleComment"));
		// The stub stores each comment as the author's uid, a colon and the text.
		assertTrue(article("8").comments.contains(backend.users.get("13800000001").uid + ":写得很清楚"));
	}

	@Test
	public void unknownArticleShowsNoCountsAndARefusedCommentSaysWhy() throws Exception {
		loginAs("13800000001");
		// Id 999 is not among the stub articles, so the counts stay unfilled and the server
		// refuses the comment.
		ReadActivity read = read("999").get();
		settle();
		((EditText) read.findViewById(R.id.read_edit_in)).setText("写得很清楚");
		read.findViewById(R.id.read_send_btn).performClick();
		waitForToast("文章不存在");
		// The progress dialog kept in the mydialog field must not be left showing once the refusal
		// arrives.
		assertFalse(((Dialog) ReflectionHelpers.getField(read, "mydialog")).isShowing());
	}

	@Test
	public void commentWhileLoggedOutOpensLogin() throws Exception {
		ReadActivity read = read("8").get();
		((EditText) read.findViewById(R.id.read_edit_in)).setText("写得很清楚");
		read.findViewById(R.id.read_send_btn).performClick();
		Intent intent = shadowOf(read).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// The comment count stays 7, so nothing was sent while no one was logged in.
		assertEquals(7, article("8").commentCount);
	}
}
