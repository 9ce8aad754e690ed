/*
 * Robolectric tests of the step counter: StepService turning step-detector sensor events into a
 * count that MainActivity reads and the local database stores, StepsActivity saving today's count
 * and uploading stored days, and UpdateService posting counts to the HealthApi stub. Local rows
 * are written and read through DbUtils, keyed by a yyyy-MM-dd day string, and uploads are checked
 * in the per-user, per-day map the stub keeps, polled with waitFor until the expected number of
 * days has arrived.
 */
package com.mellavo.datebaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.mellavo.datebaoapp.steps.DbUtils;
import com.mellavo.datebaoapp.steps.StepData;
import com.mellavo.datebaoapp.steps.StepService;
import com.mellavo.datebaoapp.steps.UpdateService;

import stub.HealthApi;

/** The step service, the steps screen and the upload service. */
public class StepsTest extends AppTest {

	/**
	 * Today minus daysAgo in the default time zone as yyyy-MM-dd, the key the step rows use;
	 * day(1) is yesterday.
	 */
	private static String day(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/**
	 * The step count is stored as a string, as StepData holds it.
	 */
	private static void storeRow(String day, String step) {
		StepData row = new StepData();
		row.setToday(day);
		row.setStep(step);
		DbUtils.insert(row);
	}

	/**
	 * Step string of the first row whose today column equals day, or null when there is none.
	 */
	private static String stored(String day) {
		List<StepData> rows = DbUtils.getQueryByWhere(StepData.class, "today", new String[] { day });
		return rows.isEmpty() ? null : rows.get(0).getStep();
	}

	/** The steps the server holds for the user, by day. */
	private static Map<String, Integer> uploaded(int uid) {
		return backend.area(HealthApi.class).steps.get(uid);
	}

	/**
	 * True only once the server holds exactly the given number of days for uid; fewer or more keep
	 * it false.
	 */
	private static Callable<Boolean> uploadedDays(final int uid, final int days) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return uploaded(uid) != null && uploaded(uid).size() == days;
			}
		};
	}

	@Test
	public void sensorStepsReachMainActivity() throws Exception {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// A step-detector sensor is registered so StepService finds one; each event with value 1
		// counts as one step.
		Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
		shadowOf(sensors).addSensor(detector);
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		StepService service = Robolectric.setupService(StepService.class);
		// Binding to StepService returns this instance's binder, so MainActivity talks to the
		// service built here.
		application.setComponentNameAndServiceForBindService(new ComponentName(app(), StepService.class),
				service.onBind(null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// steps is a private field of MainActivity, read by reflection; it starts at 0.
		assertEquals(0, (int) ReflectionHelpers.getField(main, "steps"));

		for (int i = 0; i < 100; i++) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(detector).setValues(new float[] { 1 }).build());
		}
		// Idling the main looper for 500 ms lets the updates reach the activity: 100 events give
		// 100 steps, stored as the string 100 for today.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(100, (int) ReflectionHelpers.getField(main, "steps"));
		assertEquals("100", stored(day(0)));
		Intent upload = null;
		// Drains every started-service intent and keeps the last one for UpdateService, whose
		// steps extra must hold the count.
		for (Intent i; (i = application.getNextStartedService()) != null;) {
			if (UpdateService.class.getName().equals(i.getComponent().getClassName())) {
				upload = i;
			}
		}
		assertEquals(100, upload.getIntExtra("steps", 0));
	}

	@Test
	public void stepsScreenStoresTodayAndUploadsBothDays() throws Exception {
		int uid = ((Number) loginAs("13800000001").get("uid")).intValue();
		DbUtils.createDb(app(), "mellavo");
		storeRow(day(1), "1200");
		// Sets the in-memory count for today that StepsActivity stores when it is created.
		MellavoApplication.steps = 345;

		StepsActivity a = Robolectric.buildActivity(StepsActivity.class).setup().get();
		assertEquals("345", stored(day(0)));
		waitFor(uploadedDays(uid, 2));
		// The server holds twice each stored count: 1200 yesterday becomes 2400, and 345 today
		// becomes 690.
		assertEquals(2400, (int) uploaded(uid).get(day(1)));
		assertEquals(690, (int) uploaded(uid).get(day(0)));

		final WebView web = (WebView) a.findViewById(R.id.steps_webview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "http://m.app.example/healthstep/index".equals(shadowOf(web).getLastLoadedUrl());
			}
		});
		assertTrue(CookieManager.getInstance().getCookie("http://m.app.example/healthstep/index").contains("SERVERID="));
	}

	@Test
	public void stepsScreenLoadsItsPageWhenTheUploadIsRefused() throws Exception {
		loginAs("13800000001");
		DbUtils.createDb(app(), "mellavo");
		// insert_step is answered with busy, a refusal; the screen must still load its page.
		answer("/api2/health/insert_step", "busy");
		StepsActivity a = Robolectric.buildActivity(StepsActivity.class).setup().get();
		final WebView web = (WebView) a.findViewById(R.id.steps_webview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "http://m.app.example/healthstep/index".equals(shadowOf(web).getLastLoadedUrl());
			}
		});
	}

	@Test
	public void uploadServiceWithNoRowForTodayPostsToday() throws Exception {
		int uid = ((Number) loginAs("13800000001").get("uid")).intValue();
		DbUtils.createDb(app(), "mellavo");
		// With no row for today the service posts the steps extra: 70 appears as 140, and only one
		// day is uploaded.
		Robolectric.buildService(UpdateService.class, new Intent().putExtra("steps", 70)).create().startCommand(0, 1);
		waitFor(uploadedDays(uid, 1));
		assertEquals(140, (int) uploaded(uid).get(day(0)));
	}

	@Test
	public void uploadServicePostsStoredCount() throws Exception {
		int uid = ((Number) loginAs("13800000001").get("uid")).intValue();
		DbUtils.createDb(app(), "mellavo");
		storeRow(day(1), "800");
		storeRow(day(0), "250");

		// Both stored days are posted: 800 and 250 appear as 1600 and 500.
		Robolectric.buildService(UpdateService.class, new Intent().putExtra("steps", 250)).create().startCommand(0, 1);
		waitFor(uploadedDays(uid, 2));
		assertEquals(1600, (int) uploaded(uid).get(day(1)));
		assertEquals(500, (int) uploaded(uid).get(day(0)));
	}
}
