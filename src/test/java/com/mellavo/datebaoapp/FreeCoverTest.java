/*
 * Robolectric tests for the free cover flow: the ExclusiveActivity list, a product's FreePage_Item
 * page, and the EditInfoActivity form that turns into an order in the stub PolicyApi. The form
 * tests log in, type the insured person's name and ID, then fill the adult or guardian section
 * that the form shows for that ID and submit. Picking a frequent contact runs
 * FrequentuserDialogActivity by hand and feeds its result back into the form. Orders are checked
 * on the backend through policy() and onlyOrder, and started screens through waitForStarted.
 */
package com.mellavo.datebaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import stub.Backend;
import stub.PolicyApi;

/** The free cover list and a product's page; applying for free cover. */
public class FreeCoverTest extends AppTest {
	/**
	 * Phone number of the stub user the form tests log in as.
	 */
	private static final String USER = "13800000001";
	/**
	 * The two insured IDs: ADULT_ID makes the form show its adult section, CHILD_ID its guardian
	 * section, as the tests below check.
	 */
	private static final String ADULT_ID = "110101199001011234";
	private static final String CHILD_ID = "110101201503082345";

	private static PolicyApi policy() {
		return backend.area(PolicyApi.class);
	}

	/**
	 * The adapter is set only once the list has loaded, so a non-null adapter marks the end of the
	 * first load.
	 */
	private static ExclusiveActivity startList() throws Exception {
		ExclusiveActivity a = Robolectric.buildActivity(ExclusiveActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.freepage_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		return a;
	}

	/** The list row at the raw position (section headers count as rows). */
	private static View row(Activity a, int position) {
		// In the new-user list, position 0 is a section header, 1 and 2 are products, 3 is the
		// next header and 4 its product.
		ListView list = (ListView) a.findViewById(R.id.freepage_listview);
		return list.getAdapter().getView(position, null, list);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * getNextStartedActivity takes the intent off the recorded queue, so each poll consumes one
	 * intent and the first non-null one is kept in the array, which lets the anonymous Callable
	 * hand it back.
	 */
	private static Intent waitForStarted(final Activity a, Class<?> screen) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(a).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// The started screen must be the expected one, not just any screen.
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static EditInfoActivity startForm() {
		// Product 101 is the first product row of the list.
		Intent intent = new Intent(app(), EditInfoActivity.class).putExtra("product_id", "101");
		return Robolectric.buildActivity(EditInfoActivity.class, intent).setup().get();
	}

	/** Taps submit, half a second after any earlier tap (the form refuses quicker ones). */
	private static void submit(Activity a) throws Exception {
		// Real time passes here, since the form compares tap times; 600 ms leaves 100 ms over the
		// half-second gap.
		Thread.sleep(600);
		a.findViewById(R.id.editinfo_sure).performClick();
	}

	private static PolicyApi.Order onlyOrder() {
		// Fails unless the backend holds exactly one order, then returns it.
		assertEquals(1, policy().orders.size());
		return policy().orders.values().iterator().next();
	}

	@Test
	public void homeOpensTheNewUserList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.home_newuser).performClick();
		Intent intent = waitForStarted(main, ExclusiveActivity.class);
		ExclusiveActivity a = Robolectric.buildActivity(ExclusiveActivity.class, intent).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.freepage_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		assertEquals("新用户专享", ((TextView) a.findViewById(R.id.title_txt)).getText().toString());
		// The count is 5 because the two section headers are counted as rows alongside the three
		// products.
		assertEquals(5, list.getAdapter().getCount());
		// Every row is laid out on screen, at the height the fragment gives the list.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == 5;
			}
		});
		assertEquals("新用户专享", text(row(a, 0), R.id.freepage_list_section_item_2_title));
		assertEquals("安心意外伤害保险(免费版)", text(row(a, 1), R.id.freepage_list_item_2_content));
		assertEquals("出行保障", text(row(a, 3), R.id.freepage_list_section_item_2_title));
		assertEquals("安心交通意外保险(免费版)", text(row(a, 4), R.id.freepage_list_item_2_content));
	}

	@Test
	public void productPageLeadsToTheForm() throws Exception {
		ExclusiveActivity a = startList();
		ListView list = (ListView) a.findViewById(R.id.freepage_listview);
		// Row 2 is product 102, whose page is checked below.
		list.performItemClick(row(a, 2), 2, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(FreePage_Item.class.getName(), intent.getComponent().getClassName());
		FreePage_Item page = Robolectric.buildActivity(FreePage_Item.class, intent).setup().get();
		assertEquals("康宁重大疾病保险(体验版)", text(page.findViewById(android.R.id.content), R.id.freepage_item_name));
		assertEquals("投保年龄：18-50周岁", text(page.findViewById(android.R.id.content), R.id.freepage_item_age));
		// The product's page lists one liability entry.
		assertEquals(1, ((android.view.ViewGroup) page.findViewById(R.id.freepage_item_liability)).getChildCount());
		// The apply button passes the product id on to the form.
		page.findViewById(R.id.freepage_item_btn).performClick();
		Intent form = shadowOf(page).getNextStartedActivity();
		assertEquals(EditInfoActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("102", form.getStringExtra("product_id"));
	}

	@Test
	public void adultAppliesForHimself() throws Exception {
		loginAs(USER);
		EditInfoActivity a = startForm();
		type(a, R.id.editinfo_recognizee_name, "王四");
		type(a, R.id.editinfo_recognizee_ID_txt, ADULT_ID);
		// The name is corrected after the ID: the order carries the corrected one.
		type(a, R.id.editinfo_recognizee_name, "王五");
		// An adult insured ID makes the form show the adult applicant section.
		assertEquals(View.VISIBLE, a.findViewById(R.id.editinfo_adult).getVisibility());
		// A 7-digit phone number is refused with a toast and no order is made.
		type(a, R.id.editinfo_adult_phone_txt, "1390000");
		submit(a);
		waitForToast("投保人电话号码不合格");
		assertEquals(0, policy().orders.size());

		type(a, R.id.editinfo_adult_phone_txt, "13900000001");
		submit(a);
		Intent success = waitForStarted(a, SuccessActivity.class);
		PolicyApi.Order o = onlyOrder();
		// The success screen receives the new order's id as a string.
		assertEquals(String.valueOf(o.id), success.getStringExtra("id"));
		// For an adult applying alone, the same person is both holder and insured.
		assertEquals("王五", o.holderName);
		assertEquals("王五", o.insuredName);
		assertEquals(ADULT_ID, o.holderId);
		assertEquals("13900000001", o.mobile);
	}

	@Test
	public void guardianAppliesForAMinor() throws Exception {
		loginAs(USER);
		EditInfoActivity a = startForm();
		type(a, R.id.editinfo_recognizee_name, "王小宝");
		type(a, R.id.editinfo_recognizee_ID_txt, CHILD_ID);
		// A minor's ID shows the guardian section and hides the adult one.
		assertEquals(View.VISIBLE, a.findViewById(R.id.editinfo_young).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.editinfo_adult).getVisibility());
		type(a, R.id.editinfo_young_name_txt, "王五");
		type(a, R.id.editinfo_young_ID_txt, ADULT_ID);
		type(a, R.id.editinfo_young_phone_txt, "13900000001");
		submit(a);
		waitForStarted(a, SuccessActivity.class);
		PolicyApi.Order o = onlyOrder();
		// The guardian becomes the holder while the child stays the insured.
		assertEquals("王五", o.holderName);
		assertEquals(ADULT_ID, o.holderId);
		assertEquals("王小宝", o.insuredName);
		assertEquals(CHILD_ID, o.insuredId);
	}

	@Test
	public void frequentContactBeforeTheInsuredIdFillsTheAdultApplicant() throws Exception {
		loginAs(USER);
		EditInfoActivity a = startForm();
		// No insured ID is typed yet, so the picked contact goes into the adult applicant fields.
		a.findViewById(R.id.editinfo_applicant_usual).performClick();
		Intent pick = waitForStarted(a, FrequentuserDialogActivity.class);
		FrequentuserDialogActivity dialog = Robolectric.buildActivity(FrequentuserDialogActivity.class, pick)
				.setup().get();
		((ListView) dialog.findViewById(R.id.frequentuser_list)).performItemClick(null, 0, 0);
		// The dialog's result intent is handed back to the form by hand, since Robolectric does
		// not deliver it itself.
		shadowOf(a).receiveResult(pick, 0, shadowOf(dialog).getResultIntent());
		assertEquals("李明", text(a.findViewById(android.R.id.content), R.id.editinfo_adult_name_txt));
	}

	@Test
	public void listLoadsOnPullAfterItsFirstLoadFailed() throws Exception {
		loginAs(USER);
		// The first list request is answered with a failure whose message is shown as a toast.
		answer("/api2/product/freelist", Backend.fail(1, "服务繁忙"));
		ExclusiveActivity a = Robolectric.buildActivity(ExclusiveActivity.class).setup().get();
		waitForToast("服务繁忙");
		// Registers PolicyApi on the backend again, replacing the failing answer, so the pull's
		// reload succeeds.
		new PolicyApi(backend);
		((PullToRefreshScrollView) a.findViewById(R.id.freepage_scroll)).setRefreshing();
		final ListView list = (ListView) a.findViewById(R.id.freepage_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 5;
			}
		});
	}

	@Test
	public void frequentContactFillsTheGuardianAfterASilentLogIn() throws Exception {
		Map<String, Object> login = loginAs(USER);
		// The session behind the stored sid is ended on the backend, so the next request meets an
		// expired session.
		backend.logout((String) login.get("sid"));
		EditInfoActivity a = startForm();
		type(a, R.id.editinfo_recognizee_name, "王小宝");
		type(a, R.id.editinfo_recognizee_ID_txt, CHILD_ID);
		a.findViewById(R.id.editinfo_applicant_usual).performClick();
		Intent pick = waitForStarted(a, FrequentuserDialogActivity.class);
		// Whatever re-authentication happens before the contact list opens must not go out in
		// cleartext.
		assertTrue(!backend.cleartext.contains("/api2/account/auth"));
		FrequentuserDialogActivity dialog = Robolectric.buildActivity(FrequentuserDialogActivity.class, pick)
				.setup().get();
		ListView list = (ListView) dialog.findViewById(R.id.frequentuser_list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// The dialog reports result code 0, and the form accepts the contact with that code.
		assertEquals(0, shadowOf(dialog).getResultCode());
		shadowOf(a).receiveResult(pick, 0, shadowOf(dialog).getResultIntent());
		// With a child as insured, the contact fills the guardian's name, ID and phone, while the
		// insured name typed earlier stays as it was.
		assertEquals("李明", text(a.findViewById(android.R.id.content), R.id.editinfo_young_name_txt));
		assertEquals("110101198805061234", text(a.findViewById(android.R.id.content), R.id.editinfo_young_ID_txt));
		assertEquals("13900000011", text(a.findViewById(android.R.id.content), R.id.editinfo_young_phone_txt));
		assertEquals("王小宝", text(a.findViewById(android.R.id.content), R.id.editinfo_recognizee_name));
	}

	@Test
	public void listShowsATakenProductAsTaken() throws Exception {
		loginAs(USER);
		// An order for product 101 is placed directly on the backend before the list loads.
		policy().take(backend.users.get(USER), "101", "王五", ADULT_ID, "13900000001", "王五", ADULT_ID);
		ExclusiveActivity a = startList();
		// Row 1 is product 101, already taken: its button only shows a toast and starts nothing,
		// while row 2's button opens the form.
		row(a, 1).findViewById(R.id.freepage_list_item_2_btn).performClick();
		assertEquals("您已领取过该保险", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		row(a, 2).findViewById(R.id.freepage_list_item_2_btn).performClick();
		assertEquals(EditInfoActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
