/*
 * Robolectric tests for WalkingService and StepSensors. Each test adds fake sensors, writes a
 * begun ledger in the chosen mode and starts the service, then feeds it sensor events. It checks
 * the stored days, notification 7301, the stop path and refused starts. Event times are built from
 * elapsedRealtime in milliseconds and sent as nanoseconds, so a test can place an event before or
 * after the start.
 */
package com.telvimex.mobile.walking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class WalkingServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

	@Before
	public void clear() {
		// running is static and would carry over between tests, and every test starts with
		// activity recognition granted.
		WalkingService.running = false;
		shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
	}

	private Sensor sensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensors).addSensor(sensor);
		return sensor;
	}

	private ServiceController<WalkingService> start(String mode) throws Exception {
		synchronized (StepStore.LOCK) {
			// Resetting before load makes each test begin from an empty store.
			StepStore.reset(app);
			StepLedger ledger = StepStore.load(app);
			ledger.mode = mode;
			ledger.begin(new JSONObject("{\"version\":1,\"goal\":8000,\"days\":[]}"));
			StepStore.save(app, ledger);
		}
		// create and then startCommand register the service as a sensor listener for the ledger's
		// mode.
		return Robolectric.buildService(WalkingService.class).create().startCommand(0, 1);
	}

	/**
	 * Takes milliseconds and turns them into the nanosecond timestamps that sensor events carry.
	 */
	private void send(Sensor sensor, long ms, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sensor).setValues(values).setTimestamp(ms * 1000000L).build());
	}

	private JSONArray days() throws Exception {
		return StepStore.load(app).record.getJSONArray("days");
	}

	@Test
	public void counterAddsDifferencesToTodayAndTheNotification() throws Exception {
		Sensor counter = sensor(Sensor.TYPE_STEP_COUNTER);
		// A detector is also present, so the mode switch below has a sensor it could move to.
		sensor(Sensor.TYPE_STEP_DETECTOR);
		ServiceController<WalkingService> service = start("counter");
		long now = SystemClock.elapsedRealtime();
		send(counter, now, 1000);
		send(counter, now + 1000, 1100);
		// A repeated start command with another mode in the ledger keeps the run on its sensor.
		synchronized (StepStore.LOCK) {
			StepLedger ledger = StepStore.load(app);
			ledger.mode = "detector";
			StepStore.save(app, ledger);
		}
		service.startCommand(0, 2);
		send(counter, now + 2000, 1130);
		JSONObject day = days().getJSONObject(0);
		// 1000 seeds the baseline, then +100 and +30 give 130, showing the counter stayed the
		// source.
		assertEquals(130, day.getInt("steps"));
		assertEquals("sensor", day.getString("kind"));
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7301);
		// The notification text is date · steps / goal.
		assertEquals(day.getString("date") + " · 130歩 / 目標 8000歩", shown.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void detectorCountsEachStepSinceTheStart() throws Exception {
		Sensor detector = sensor(Sensor.TYPE_STEP_DETECTOR);
		start("detector");
		long now = SystemClock.elapsedRealtime();
		// Of these four events only two count; the one timestamped before the start is one that
		// doesn't.
		send(detector, now - 1, 1);
		send(detector, now + 100, 1);
		send(detector, now + 200, 2);
		send(detector, now + 300, 1);
		assertEquals(2, days().getJSONObject(0).getInt("steps"));
	}

	@Test
	public void accelerometerEstimatesWalking() throws Exception {
		Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
		start("accelerometer");
		long now = SystemClock.elapsedRealtime();
		// Samples 0 to 16 at 60 ms, with peaks at 8 and 16, report nothing yet, so no day exists.
		for (int i = 0; i <= 16; i++) send(accelerometer, now + 60 * i, i % 8 == 0 && i > 0 ? 12.8f : 9.8f, 0, 0);
		assertEquals(0, days().length());
		for (int i = 17; i <= 24; i++) send(accelerometer, now + 60 * i, i % 8 == 0 ? 12.8f : 9.8f, 0, 0);
		// The third peak at sample 24 reports 3 steps at once, marked estimate.
		assertEquals(3, days().getJSONObject(0).getInt("steps"));
		assertEquals("estimate", days().getJSONObject(0).getString("kind"));
	}

	@Test
	public void stopActionStopsLedgerServiceAndListener() throws Exception {
		sensor(Sensor.TYPE_STEP_COUNTER);
		ServiceController<WalkingService> service = start("counter");
		assertTrue(shadowOf(sensors).hasListener(service.get()));
		// STOP disables the ledger, clears running, stops the service and unregisters its
		// listener.
		service.withIntent(new Intent(app, WalkingService.class).setAction(WalkingService.STOP)).startCommand(0, 2);
		assertFalse(StepStore.load(app).enabled);
		assertFalse(WalkingService.running);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(shadowOf(sensors).hasListener(service.get()));
	}

	@Test
	public void refusedStartsStopTheLedgerWithTheReason() throws Exception {
		sensor(Sensor.TYPE_STEP_COUNTER);
		shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
		// Without permission the start is refused, and the reason is stored as the ledger's error.
		start("counter");
		assertFalse(StepStore.load(app).enabled);
		assertEquals("身体活動の許可がないため計測を停止しました。", StepStore.load(app).error);
		shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
		// Detector mode with only a counter present is refused for lack of a matching sensor.
		start("detector");
		assertFalse(StepStore.load(app).enabled);
		assertEquals("この端末には対応する歩数センサーがありません。", StepStore.load(app).error);
	}

	@Test
	public void standardTakesADeclaredFeatureAndPowerFollowsTheMode() {
		// With no declared step feature the result is the empty string, and a declared counter
		// wins over a detector.
		assertEquals("", StepSensors.standard(app));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, true);
		assertEquals("detector", StepSensors.standard(app));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		assertEquals("counter", StepSensors.standard(app));
		// Accelerometer needs power and counter doesn't; detector needs it until a wake-up
		// detector sensor is present.
		assertTrue(StepSensors.needsPower(app, "accelerometer"));
		assertFalse(StepSensors.needsPower(app, "counter"));
		assertTrue(StepSensors.needsPower(app, "detector"));
		Sensor wakeUp = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
		shadowOf(wakeUp).setWakeUpFlag(true);
		shadowOf(sensors).addSensor(wakeUp);
		assertFalse(StepSensors.needsPower(app, "detector"));
	}
}
