package com.mellavo.datebaoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshBase;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import stub.Backend;
import stub.TopicApi;

/** The topic list, a topic's comments, adding a comment. */
public class TopicTest extends AppTest {

	private static ListView list(Activity a, int id) {
		// The activity holds the pull-to-refresh wrapper, and getRefreshableView gives the inner
		// ListView whose counts and adapter the tests read.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Rows below the pull-down header. */
	private static void waitForRows(final ListView list, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The header views are subtracted so the count is data rows only: one header plus
				// 10 topics gives getCount 11, which matches rows 10.
				return list.getCount() - list.getHeaderViewsCount() == rows;
			}
		});
	}

	private static String rowText(ListView list, int row, int id) {
		// Position row + 1 skips the single header that the other helpers also assume, so row 0 is
		// the first data row. Passing null as convertView makes the adapter build a fresh view for
		// each call.
		return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(id)).getText().toString();
	}

	private static void pullUp(Activity a, int id) {
		PullToRefreshListView view = (PullToRefreshListView) a.findViewById(id);
		// The mode is set before setRefreshing so the refresh counts as a pull from the end, which
		// loads the next page instead of reloading the first.
		view.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		view.setRefreshing();
	}

	/** Calls the screen's own pull listener, as a drag past the list's end does. */
	@SuppressWarnings("unchecked")
	private static void pull(Activity a, boolean down) {
		PullToRefreshListView view = (PullToRefreshListView) a.findViewById(R.id.commonlist_listview);
		// The listener the screen registered is read from the view's private field, so a pull runs
		// without a drag gesture; this unchecked generic cast is why the method carries
		// @SuppressWarnings.
		PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(view, "mOnRefreshListener2");
		if (down) {
			listener.onPullDownToRefresh(view);
		} else {
			listener.onPullUpToRefresh(view);
		}
	}


	/** Makes the stand-in's topics again and empties the GET cache that kept the refused reply. */
	private static void restoreTopics() {
		new TopicApi(backend);
		clearHttpCache();
	}

	private static CommontList comments(String tid) {
		// The "tid" extra selects the topic, and setup() takes the screen through create, start
		// and resume, so its first load is already under way on return.
		Intent intent = new Intent(app(), CommontList.class);
		intent.putExtra("tid", tid);
		return Robolectric.buildActivity(CommontList.class, intent).setup().get();
	}

	private static Map<String, Object> newest(String tid) {
		return backend.area(TopicApi.class).topic(tid).comments.get(0);
	}

	@Test
	public void topicListAndItsNextPage() throws Exception {
		SuggestionPalace palace = Robolectric.buildActivity(SuggestionPalace.class).setup().get();
		ListView list = list(palace, R.id.palace_listview);
		waitForRows(list, 10);
		// Position 1 is data row 0. The item view here is itself the TextView, so it is cast
		// directly without findViewById.
		assertEquals("网上买保险安全吗", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
		pullUp(palace, R.id.palace_listview);
		waitForRows(list, 12);
		// After the pull from the end, 12 rows show, so position 12 (row 11 plus the header) is
		// the last row of the second page.
		assertEquals("旅行险能保哪些意外", ((TextView) list.getAdapter().getView(12, null, list)).getText().toString());

		// Clicking position 1 opens the first topic, which is expected to carry tid "12".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent intent = shadowOf(palace).getNextStartedActivity();
		assertEquals(CommontList.class.getName(), intent.getComponent().getClassName());
		assertEquals("12", intent.getStringExtra("tid"));
	}

	@Test
	public void commentsAndTheirNextPage() throws Exception {
		CommontList screen = comments("12");
		ListView list = list(screen, R.id.commonlist_listview);
		waitForRows(list, 10);
		assertEquals(newest("12").get("content"), rowText(list, 0, R.id.commontlist_item_content));
		assertEquals(newest("12").get("username"), rowText(list, 0, R.id.commontlist_item_username));
		// A refused page is asked for again by the next pull; a page without rows changes nothing.
		answer("/api2/util/topicCommontList", Backend.fail(3, "服务繁忙"));
		// The failed pull must leave the paging where it was. Otherwise the retry after
		// restoreTopics would skip a page and not land on exactly 12 rows.
		pull(screen, false);
		settle();
		restoreTopics();
		pull(screen, false);
		waitForRows(list, 12);
		answer("/api2/util/topicCommontList", Backend.ok(null));
		// The ok reply with null data stands for a page with no rows, and the row count must stay
		// at 12.
		pull(screen, false);
		settle();
		assertEquals(12, list.getCount() - list.getHeaderViewsCount());
	}

	@Test
	public void commentsLoadOnPullDownAfterTheFirstLoadFailed() throws Exception {
		answer("/api2/util/topicCommontList", Backend.fail(3, "服务繁忙"));
		CommontList screen = comments("12");
		settle();
		restoreTopics();
		// The first load was refused, so the pull down alone must fetch the first 10 rows.
		pull(screen, true);
		waitForRows(list(screen, R.id.commonlist_listview), 10);
	}

	@Test
	public void commentWhileLoggedInAppearsAtTheTop() throws Exception {
		loginAs("13800000001");
		CommontList screen = comments("1");
		final ListView list = list(screen, R.id.commonlist_listview);
		waitForRows(list, 2);
		((EditText) screen.findViewById(R.id.commonlist_edit)).setText("旅行险也保航班延误吗");
		screen.findViewById(R.id.commonlist_btn).performClick();
		// The wait needs both the third row and the new text at the top, because the list
		// refreshes asynchronously after the send.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() - list.getHeaderViewsCount() == 3
						&& "旅行险也保航班延误吗".equals(rowText(list, 0, R.id.commontlist_item_content));
			}
		});
		assertEquals("测试用户", rowText(list, 0, R.id.commontlist_item_username));
		assertEquals("测试用户", newest("1").get("username"));
	}

	@Test
	public void commentThatCannotBeSentClosesTheWait() throws Exception {
		loginAs("13800000001");
		// No topic "999" exists, so the send fails and its error must both close the wait dialog
		// and show as a toast.
		final CommontList screen = comments("999");
		((EditText) screen.findViewById(R.id.commonlist_edit)).setText("旅行险也保航班延误吗");
		screen.findViewById(R.id.commonlist_btn).performClick();
		final Callable<Boolean> closed = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !((Dialog) ReflectionHelpers.getField(screen, "dialog")).isShowing();
			}
		};
		waitFor(closed);
		assertEquals("话题不存在", ShadowToast.getTextOfLatestToast());

		// A dead session with no stored way to log in again.
		app().getSharedPreferences("logintype", Context.MODE_PRIVATE).edit().putInt("times", -1).commit();
		// After the stored sid is logged out and no way to log in again is stored, a second send
		// must still close the dialog.
		backend.logout(app().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", ""));
		screen.findViewById(R.id.commonlist_btn).performClick();
		waitFor(closed);
	}

	@Test
	public void commentWhileLoggedOutOpensLogin() throws Exception {
		CommontList screen = comments("1");
		((EditText) screen.findViewById(R.id.commonlist_edit)).setText("旅行险也保航班延误吗");
		screen.findViewById(R.id.commonlist_btn).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, backend.area(TopicApi.class).topic("1").comments.size());
	}

	@Test
	public void tooShortCommentIsRefused() throws Exception {
		loginAs("13800000001");
		CommontList screen = comments("1");
		((EditText) screen.findViewById(R.id.commonlist_edit)).setText("好");
		screen.findViewById(R.id.commonlist_btn).performClick();
		// The toast is read straight after the click with no waiting, so the too-short text is
		// refused on the click itself, before any request.
		assertEquals("输入字数不够", ShadowToast.getTextOfLatestToast());
		assertEquals(2, backend.area(TopicApi.class).topic("1").comments.size());
	}
}
