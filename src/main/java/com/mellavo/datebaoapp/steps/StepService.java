/*
 * A sticky service that counts steps from the step-detector sensor, one event per step. The count
 * for the current day lives in steps and is copied to MellavoApplication.steps after each step.
 * Every SAVE_EVERY steps, when the day changes, and when the service is destroyed, the count is
 * written to the day's row through DbUtils. When a client binds, it can send what 0 with a replyTo
 * Messenger and gets back what 1 carrying the count under "step".
 */
package com.mellavo.datebaoapp.steps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mellavo.datebaoapp.MellavoApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Counts steps from the step detector, keeps today's count in the database and in
 * MellavoApplication.steps, and answers MainActivity: what 0 with a replyTo gets what 1 with "step".
 */
public class StepService extends Service implements SensorEventListener {
	/** Steps between two saves of today's row; each save also starts the upload. */
	private static final int SAVE_EVERY = 100;
	/**
	 * The yyyy-MM-dd day that steps belongs to; it is compared with the clock at each sensor
	 * event.
	 */
	private String today;
	private int steps;
	private SensorManager sensorManager;

	/**
	 * The Handler is created with the service on the main thread, so replies read steps on the
	 * same thread that the sensor callbacks update.
	 */
	private final Messenger messenger = new Messenger(new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Messages without replyTo, or with any other what, are ignored.
			if (msg.what == 0 && msg.replyTo != null) {
				Message reply = Message.obtain(null, 1);
				Bundle data = new Bundle();
				data.putInt("step", steps);
				reply.setData(data);
				try {
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
	}));

	@Override
	public void onCreate() {
		super.onCreate();
		DbUtils.createDb(this, "mellavo");
		today = getTodayDate();
		List<StepData> list = DbUtils.getQueryByWhere(StepData.class, "today", new String[] { today });
		// Starts from the saved count, so a restarted service continues the day's count rather
		// than starting at zero.
		steps = list.isEmpty() ? 0 : Integer.valueOf(list.get(0).getStep());
		MellavoApplication.steps = steps;
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
		// Without a step-detector sensor, no events arrive and the count stays at its loaded
		// value.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then reloads the count.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		String day = getTodayDate();
		if (!day.equals(today)) {
			// The old day's count is stored under the old date before the date and count are
			// reset, so each day keeps its own row.
			store();
			today = day;
			steps = 0;
		}
		steps++;
		MellavoApplication.steps = steps;
		// Saves at 100, 200, 300 and so on; the steps in between are only in memory until the next
		// save or onDestroy.
		if (steps % SAVE_EVERY == 0) {
			save();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		// Listening stops before the final save, so no step arrives after the count is written.
		sensorManager.unregisterListener(this);
		save();
		super.onDestroy();
	}

	/** Stores today's count and starts the upload of it (and of the day before). */
	private void save() {
		store();
		// The count goes along as the "steps" extra each time a save happens.
		startService(new Intent(this, UpdateService.class).putExtra("steps", steps));
	}

	/** Stores the day's count in its row. */
	private void store() {
		List<StepData> list = DbUtils.getQueryByWhere(StepData.class, "today", new String[] { today });
		if (list.isEmpty()) {
			StepData data = new StepData();
			data.setToday(today);
			data.setStep(String.valueOf(steps));
			DbUtils.insert(data);
		} else {
			StepData data = list.get(0);
			data.setStep(String.valueOf(steps));
			DbUtils.update(data);
		}
	}

	private String getTodayDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
