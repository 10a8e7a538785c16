/*
 * Picks the Android sensor for each measuring mode and reports which modes a device supports.
 * sensor maps a mode to a sensor type, trying the wake-up variant first for step sensors, and the
 * other methods build on it.
 */
package com.telvimex.mobile.walking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

final class StepSensors {
	static Sensor sensor(Context context, String mode) {
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (manager == null) return null;
		// Any mode other than accelerometer or detector falls back to the step counter.
		int type = "accelerometer".equals(mode) ? Sensor.TYPE_ACCELEROMETER
			: "detector".equals(mode) ? Sensor.TYPE_STEP_DETECTOR : Sensor.TYPE_STEP_COUNTER;
		try {
			if (!"accelerometer".equals(mode)) {
				// Prefer the wake-up variant of step sensors, else use the default sensor.
				Sensor wakeUp = manager.getDefaultSensor(type, true);
				if (wakeUp != null) return wakeUp;
			}
			return manager.getDefaultSensor(type);
		} catch (SecurityException ignored) {
			return null;
		}
	}

	static String standard(Context context) {
		// A declared system feature counts even when no sensor object is returned. Counter is
		// preferred over detector, and "" means neither.
		if (sensor(context, "counter") != null || context.getPackageManager().hasSystemFeature(
			PackageManager.FEATURE_SENSOR_STEP_COUNTER)) return "counter";
		if (sensor(context, "detector") != null || context.getPackageManager().hasSystemFeature(
			PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) return "detector";
		return "";
	}

	static boolean estimate(Context context) {
		return sensor(context, "accelerometer") != null;
	}

	/**
	 * True for the accelerometer, and for the detector unless a wake-up detector was found. False
	 * for the counter.
	 */
	static boolean needsPower(Context context, String mode) {
		Sensor selected = sensor(context, mode);
		return "accelerometer".equals(mode)
			|| ("detector".equals(mode) && (selected == null || !selected.isWakeUpSensor()));
	}
}
