/*
 * Robolectric tests that run the measuring activity against the real StepStore and WalkingService.
 * They click buttons, then read back the status text, toasts, the stored ledger and the service
 * intents that were started. Each test first clears the store and the service's static running and
 * requestedAt fields, since those outlive a single activity. Sensors are added only when a test
 * opens the activity with them, and activity recognition is granted only where a test needs it.
 */
package com.telvimex.mobile.walking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.telvimex.mobile.MainActivity;
import com.telvimex.mobile.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WalkingActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * One counter instance is kept so events can reach it after the service registers.
	 */
	private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
	private ActivityController<MainActivity> screen;

	@Before
	public void clear() throws Exception {
		StepStore.reset(app);
		WalkingService.running = false;
		WalkingService.requestedAt = 0;
	}

	private MainActivity open(boolean withSensors) {
		if (withSensors) {
			shadowOf(sensors).addSensor(counter);
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		// setup() runs create, start and resume, so onCreate and onResume have already filled the
		// goal and the status.
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		return screen.get();
	}

	private void click(int id, String goal) {
		((EditText) screen.get().findViewById(R.id.goal)).setText(goal);
		screen.get().findViewById(id).performClick();
	}

	private String status() {
		return ((TextView) screen.get().findViewById(R.id.status)).getText().toString();
	}

	private ServiceController<WalkingService> service() {
		// Builds the service from the next intent the activity started and runs its first start
		// command.
		return Robolectric.buildService(WalkingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
	}

	/**
	 * Granting first makes the clicked button start at once, without the permission dialog.
	 */
	private ServiceController<WalkingService> started(int button) {
		grant();
		open(true);
		click(button, "8000");
		return service();
	}

	@Test
	public void showsTheLedger() throws Exception {
		synchronized (StepStore.LOCK) {
			StepLedger ledger = StepStore.load(app);
			ledger.mode = "detector";
			ledger.begin(new JSONObject("{\"version\":1,\"goal\":6000,\"days\":[{\"date\":\"2026-12-01\",\"kind\":\"sensor\",\"steps\":1234,\"goal\":6000}]}"));
			ledger.unassigned = 5;
			ledger.error = "エラー";
			StepStore.save(app, ledger);
		}
		// A nonzero requestedAt with running false gives the starting heading.
		WalkingService.requestedAt = 1;
		open(true);
		// The notice line between unassigned and the error is the ledger's own, set without any
		// sensor reading.
		assertEquals("開始しています\n方式: detector\n2026-12-01 1234歩 / 目標 6000歩 (sensor)\n日別に分けられなかった歩数: 5歩\n"
			+ "最初の歩数センサー値を待っています。\nエラー", status());
		// onCreate fills the goal from the stored record's 6000.
		assertEquals("6000", ((EditText) screen.get().findViewById(R.id.goal)).getText().toString());
	}

	@Test
	public void startsTheServiceOnceActivityRecognitionIsGranted() throws Exception {
		MainActivity activity = open(true);
		click(R.id.start, "8000");
		// With no grant yet, the click only requests the permission.
		assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		grant();
		// The callback checks the real grant state, which is why grant() runs before it.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACTIVITY_RECOGNITION},
			new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(status().startsWith("開始しています\n方式: counter"));
		service();
		// Pausing and resuming redraws the status after the service has marked itself running.
		screen.pause().resume();
		assertTrue(status().startsWith("計測中"));
		assertEquals(8000, StepStore.load(app).record.getInt("goal"));
	}

	@Test
	public void changesTheGoalAndRefreshesTheNotification() throws Exception {
		ServiceController<WalkingService> service = started(R.id.estimate);
		assertEquals("accelerometer", StepStore.load(app).mode);
		click(R.id.apply, "9000");
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals(WalkingService.class.getName(), again.getComponent().getClassName());
		// The goal change sends the start command again, and notification 7301 then shows goal
		// 9000.
		service.withIntent(again).startCommand(0, 2);
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7301);
		assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).endsWith("0歩 / 目標 9000歩"));
	}

	@Test
	public void stopsThroughTheServicesStopAction() throws Exception {
		ServiceController<WalkingService> service = started(R.id.start);
		click(R.id.stop, "8000");
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(WalkingService.STOP, stop.getAction());
		// The activity only sends STOP; the ledger is disabled once the service handles it.
		service.withIntent(stop).startCommand(0, 2);
		assertFalse(StepStore.load(app).enabled);
		screen.pause().resume();
		assertTrue(status().startsWith("停止中"));
	}

	@Test
	public void savedJsonKeepsItsDaysForTheNextStart() throws Exception {
		ServiceController<WalkingService> service = started(R.id.start);
		long now = SystemClock.elapsedRealtime();
		for (int i = 0; i < 2; i++) {
			// Counter readings of 1000 and then 1100 add 100 steps; timestamps are in nanoseconds.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
				.setValues(new float[] {1000 + 100 * i}).setTimestamp((now + i) * 1000000L).build());
		}
		click(R.id.stop, "8000");
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		click(R.id.save, "8000");
		File file = new File(app.getExternalFilesDir(null), "steps.json");
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(100, saved.getJSONArray("days").getJSONObject(0).getInt("steps"));
		// Saving a stopped record resets the store.
		assertNull(StepStore.load(app).record);
		// With the store empty, a new activity without sensors takes its goal from the saved file.
		open(false);
		assertEquals("8000", ((EditText) screen.get().findViewById(R.id.goal)).getText().toString());
		click(R.id.start, "9000");
		JSONObject record = StepStore.load(app).record;
		assertEquals(9000, record.getInt("goal"));
		// The start brings back the file's days but takes the goal 9000 from the field.
		assertEquals(100, record.getJSONArray("days").getJSONObject(0).getInt("steps"));
	}

	@Test
	public void mistakesAreTold() throws Exception {
		open(false);
		// Without sensors, both start buttons are disabled.
		assertFalse(screen.get().findViewById(R.id.start).isEnabled());
		assertFalse(screen.get().findViewById(R.id.estimate).isEnabled());
		MainActivity activity = open(true);
		click(R.id.start, "8000");
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACTIVITY_RECOGNITION},
			new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("身体活動の許可がないため計測を開始できません。", ShadowToast.getTextOfLatestToast());
		assertFalse(StepStore.load(app).enabled);
		grant();
		// Empty text is refused as not whole, and "0" is refused by the range.
		click(R.id.start, "");
		assertEquals("歩数・目標は整数にしてください。", ShadowToast.getTextOfLatestToast());
		click(R.id.start, "0");
		assertEquals("歩数・目標の範囲を確認してください。", ShadowToast.getTextOfLatestToast());
		click(R.id.apply, "8000");
		// Changing the goal while stopped is refused.
		assertEquals("計測は停止しています。", ShadowToast.getTextOfLatestToast());
		click(R.id.start, "8000");
		click(R.id.stop, "8000");
		service().withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// After a stop, the unsaved record blocks a new start until it is saved.
		click(R.id.start, "8000");
		assertEquals("未反映の歩数を先に保存してください。", ShadowToast.getTextOfLatestToast());
	}
}
