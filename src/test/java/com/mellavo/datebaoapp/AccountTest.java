/*
 * Drives the account screens end to end under Robolectric against the backend object from AppTest.
 * Each test fills fields and clicks buttons, then polls with waitFor until the app has stored a
 * session, started the next screen or shown a toast. The checks read both the app's
 * SharedPreferences and the backend's users, sessions and recorded paths. loginAs seeds a
 * logged-in state for the tests that begin there.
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
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/** Log in, register, reset the password, the session check, log out, the feedback. */
public class AccountTest extends AppTest {

	private static SharedPreferences mellavo() {
		// The preferences file in which the app keeps the session id, the password and related
		// login values.
		return app().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits until the app stores a session other than the given one, and returns it. */
	private static String waitForSid(final String old) throws Exception {
		// Polls with the main looper running so that the app's replies get delivered. A session
		// equal to the old one is not accepted, which lets a test wait for a new login after the
		// previous session died.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String sid = mellavo().getString("sid", "");
				return !sid.isEmpty() && !sid.equals(old);
			}
		});
		return mellavo().getString("sid", "");
	}

	private static Intent waitForStarted(final Activity a, Class<?> screen) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each call sees the next
				// screen that was started.
				next[0] = shadowOf(a).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static boolean broadcastSent(String action) {
		// Scans every broadcast the application sent during the test for the given action.
		for (Intent i : shadowOf((android.app.Application) app()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void logInReturnsToTheSender() throws Exception {
		Intent intent = new Intent(app(), LoginActivity.class).putExtra("type", 15)
				.putExtra("url", "http://m.app.example/weather");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(a, R.id.login_num, "13800000001");
		type(a, R.id.login_pwd, "654321");
		a.findViewById(R.id.login_login).performClick();
		// A wrong password only shows a toast and stores no session.
		waitForToast("密码错误");
		assertEquals("", mellavo().getString("sid", ""));

		type(a, R.id.login_pwd, "123456");
		a.findViewById(R.id.login_login).performClick();
		String sid = waitForSid("");
		assertEquals("13800000001", backend.sessions.get(sid).mobile);
		assertEquals("123456", mellavo().getString("pwd", ""));
		// The login path must be absent from the backend's cleartext record.
		assertFalse(backend.cleartext.contains("/api2/account/auth"));
		assertFalse(mellavo().getString("wapsid", "").isEmpty());
		// Logging in sets the times counter in the logintype file to 0.
		assertEquals(0, app().getSharedPreferences("logintype", Context.MODE_PRIVATE).getInt("times", -1));
		assertTrue(app().getSharedPreferences("appcookie", Context.MODE_PRIVATE).getString("laravel_session", "").startsWith("laravel_session="));
		assertTrue(broadcastSent("login"));
		// Given type 15, the app starts WeatherWebActivity with the url it was opened with, and
		// finishes the login screen.
		Intent back = waitForStarted(a, WeatherWebActivity.class);
		assertEquals("http://m.app.example/weather", back.getStringExtra("url"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void registerANewNumberThroughTheSmsStep() throws Exception {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(r, R.id.register_info_tel_num, "13900000009");
		type(r, R.id.register_info_pwd_num, "abc123");
		r.findViewById(R.id.register_next).performClick();
		// A number the backend does not know leads to the SMS step; the intent the test captures
		// here is what that screen is built with.
		Intent next = waitForStarted(r, SMSActivity.class);

		SMSActivity s = Robolectric.buildActivity(SMSActivity.class, next).setup().get();
		// The code is read from the backend's record of sent SMS codes.
		type(s, R.id.sms_edit, backend.smsCodes.get("13900000009"));
		s.findViewById(R.id.sms_regist).performClick();
		String sid = waitForSid("");
		assertEquals("abc123", backend.users.get("13900000009").password);
		assertFalse(backend.cleartext.contains("/api2/account/register1"));
		assertEquals("13900000009", backend.sessions.get(sid).mobile);
		// The main screen is started with main_mine as its type extra.
		assertEquals(R.id.main_mine, waitForStarted(s, MainActivity.class).getIntExtra("type", -1));
	}

	@Test
	public void registerAKnownNumberThroughTheResetStep() throws Exception {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(r, R.id.register_info_tel_num, "13800000001");
		type(r, R.id.register_info_pwd_num, "newpw1");
		r.findViewById(R.id.register_next).performClick();
		// A known number with a different password goes to the reset step instead of the SMS step.
		Intent next = waitForStarted(r, RegisterResetActivity.class);

		RegisterResetActivity s = Robolectric.buildActivity(RegisterResetActivity.class, next).setup().get();
		type(s, R.id.register_reset_edit, backend.smsCodes.get("13800000001"));
		s.findViewById(R.id.register_reset_reset).performClick();
		String sid = waitForSid("");
		assertEquals("newpw1", backend.users.get("13800000001").password);
		assertFalse(backend.cleartext.contains("/api2/account/changepwd"));
		assertEquals("13800000001", backend.sessions.get(sid).mobile);
		waitForStarted(s, MainActivity.class);
	}

	@Test
	public void resetAForgottenPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_forget).performClick();
		waitForStarted(login, ResetPwdActivity.class);

		ResetPwdActivity a = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
		type(a, R.id.resetpwd_num, "13800000001");
		a.findViewById(R.id.resetpwd_retry).performClick();
		// The code exists only once the backend has handled the request, so the test polls for it
		// before typing it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return backend.smsCodes.containsKey("13800000001");
			}
		});
		type(a, R.id.resetpwd_code, backend.smsCodes.get("13800000001"));
		type(a, R.id.resetpwd_newpwd, "reset99");
		type(a, R.id.resetpwd_renewpwd, "reset99");
		a.findViewById(R.id.resetpwd_sure).performClick();
		String sid = waitForSid("");
		assertEquals("reset99", backend.users.get("13800000001").password);
		assertFalse(backend.cleartext.contains("/api2/account/changepwd"));
		assertEquals("13800000001", backend.sessions.get(sid).mobile);
		assertFalse(mellavo().getString("wapsid", "").isEmpty());
		assertEquals(0, app().getSharedPreferences("logintype", Context.MODE_PRIVATE).getInt("times", -1));
		waitForStarted(a, MainActivity.class);
	}

	@Test
	public void registerAKnownNumberWithItsPasswordLogsIn() throws Exception {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(r, R.id.register_info_tel_num, "13800000001");
		type(r, R.id.register_info_pwd_num, "123456");
		r.findViewById(R.id.register_next).performClick();
		// A known number with its current password logs in straight from the register screen,
		// without the SMS or the reset step.
		String sid = waitForSid("");
		assertEquals("13800000001", backend.sessions.get(sid).mobile);
		assertEquals(0, app().getSharedPreferences("logintype", Context.MODE_PRIVATE).getInt("times", -1));
		assertTrue(broadcastSent("register_login"));
		waitForStarted(r, MainActivity.class);
	}

	@Test
	public void logOutEndsTheSession() throws Exception {
		// loginAs writes the session into the backend and into the preferences, so the settings
		// screen starts logged in.
		final String sid = (String) loginAs("13800000001").get("sid");
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		a.findViewById(R.id.setting_logout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Logging out asks for confirmation in a dialog; the yes button goes on with it.
		dialog.getWindow().findViewById(R.id.dialog_exit_yes).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the server session and the stored id must be gone.
				return !backend.sessions.containsKey(sid) && mellavo().getString("sid", "").isEmpty();
			}
		});
		assertTrue(broadcastSent("logout"));
		assertEquals(R.id.main_mine, waitForStarted(a, MainActivity.class).getIntExtra("type", -1));
	}

	@Test
	public void silentReLogInAfterTheSessionDied() throws Exception {
		Map<String, Object> data = loginAs("13800000001");
		String dead = (String) data.get("sid");
		// Ending the session on the backend alone leaves the stored id stale.
		backend.logout(dead);
		// Opening the referral screen makes a request with the dead session; the app must log in
		// again by itself and store a new id.
		Robolectric.buildActivity(TuiJianYouJiang.class).setup();
		String sid = waitForSid(dead);
		assertEquals("13800000001", backend.sessions.get(sid).mobile);
		assertFalse(backend.cleartext.contains("/api2/account/auth"));
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		SuggestionActivity a = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
		a.findViewById(R.id.suggest_submit).performClick();
		// The empty case shows its toast at once, before any looper run.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.suggest_edit_txt, "希望增加夜间模式");
		a.findViewById(R.id.suggest_submit).performClick();
		waitForToast("感谢您的反馈！");
		// The text arrives in the AccountApi area of the backend as its first suggestion.
		assertEquals("希望增加夜间模式", backend.area(stub.AccountApi.class).suggestions.get(0));
		waitForStarted(a, SettingActivity.class);
	}

	@Test
	public void settingsRowsOpenAboutPlayerAndLicences() throws Exception {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// A volume key must not close the settings screen.
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(a.isFinishing());
		int[] rows = { R.id.setting_about, R.id.setting_player, R.id.setting_zizhi };
		Class<?>[] screens = { AboutActivity.class, PlayerActivity.class, ZizhiActivity.class };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			// Each click starts its screen at once, so no waiting is needed.
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("版本 2.4.2", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}
}
