/*
 * Drives StepEstimator with synthetic acceleration bursts to check when steps are reported and
 * when a burst starts over after a time gap, a backward clock, a bad sample or a new day. push
 * takes three axes, a time in milliseconds and a day key, and returns the steps it reports for
 * that sample.
 */
package com.telvimex.mobile.walking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StepEstimatorTest {
	/** Samples every 60 ms after start, a peak every 480 ms; returns the steps reported. */
	private static int walk(StepEstimator estimator, long start, int peaks, String day) {
		int steps = 0;
		// Eight samples make one peak: 12.8 on every eighth sample and 9.8 otherwise, so two peaks
		// span 16 samples over 960 ms.
		for (int i = 1; i <= 8 * peaks; i++) {
			steps += estimator.push(i % 8 == 0 ? 12.8f : 9.8f, 0, 0, start + 60 * i, day);
		}
		return steps;
	}

	@Test
	public void gapsAndABackwardClockReseedTheBurst() {
		StepEstimator estimator = new StepEstimator();
		estimator.push(9.8f, 0, 0, 0, "d");
		assertEquals(0, walk(estimator, 0, 2, "d"));
		assertEquals(0, estimator.push(12.8f, 0, 0, 3000, "d"));
		assertEquals(0, walk(estimator, 3000, 2, "d"));
		assertEquals(0, estimator.push(12.8f, 0, 0, 3500, "d"));
		assertEquals(0, walk(estimator, 3500, 2, "d"));
		// Samples continue without a gap after the reseed at 3500, and this walk finally reports 4
		// steps.
		assertEquals(4, walk(estimator, 4460, 2, "d"));
	}

	@Test
	public void badSamplesAndANewDayLeaveOrClearTheBurst() {
		StepEstimator estimator = new StepEstimator();
		estimator.push(9.8f, 0, 0, 0, "d");
		assertEquals(0, walk(estimator, 0, 2, "d"));
		assertEquals(0, estimator.push(Float.NaN, 0, 0, 1000, "d"));
		// Samples continue past the NaN without reseeding, and this one-peak walk reports 3 steps.
		assertEquals(3, walk(estimator, 960, 1, "d"));
		assertEquals(0, estimator.push(40, 0, 0, 1500, "d"));
		assertEquals(0, walk(estimator, 1440, 2, "d"));
		// The new day key e clears the burst, so this walk reports nothing.
		assertEquals(0, walk(estimator, 2400, 1, "e"));
	}
}
