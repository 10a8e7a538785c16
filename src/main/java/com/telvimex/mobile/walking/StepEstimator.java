/*
 * Turns accelerometer samples into step counts by following a smoothed baseline of the
 * acceleration magnitude and counting peaks that rise clearly above it. Nothing is reported until
 * three peaks arrive close together.
 */
package com.telvimex.mobile.walking;

public final class StepEstimator {
	private double base;
	private long last = -1;
	private long peak = -1;
	private boolean armed = true;
	private int burst;
	private String day = "";

	public int push(float x, float y, float z, long ms, String jst) {
		// A new day string clears peak and burst state, and last = -1 makes the next valid sample
		// re-seed the baseline.
		if (!day.equals(jst)) { last = -1; peak = -1; armed = true; burst = 0; day = jst; }
		if (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z)
			|| Float.isInfinite(x) || Float.isInfinite(y) || Float.isInfinite(z)) return 0;
		double m = Math.sqrt(x * x + y * y + z * z);
		if (m > 35 || m < 2) { burst = 0; return 0; }
		// The first sample, a gap over 2 s or time running backwards re-seeds the baseline.
		if (last < 0 || ms - last > 2000 || ms < last) { base = m; last = ms; armed = true; peak = -1; burst = 0; return 0; }
		long span = ms - last;
		if (span < 15) return 0;
		last = ms;
		// The smoothing weight grows with the gap, so 60 ms gives 0.1, capped at 0.25 from 150 ms.
		base += (m - base) * Math.min(0.25, span / 600.0);
		double diff = m - base;
		// A peak counts only after the signal has dropped back near the baseline, so one long
		// swing is not counted twice.
		if (diff < 0.2) armed = true;
		if (diff < 1.1 || diff > 6 || !armed) return 0;
		armed = false;
		if (peak >= 0 && ms - peak < 350) return 0;
		// Peaks 350–1800 ms apart extend the burst, and a longer pause starts a new one at 1.
		if (peak >= 0 && ms - peak <= 1800) burst++; else burst = 1;
		peak = ms;
		// The third peak in a burst reports all three steps, later peaks one each.
		return burst == 3 ? 3 : burst > 3 ? 1 : 0;
	}
}
