/*
 * Tests StepLedger's day bookkeeping. sample takes step-counter readings, direct takes counts
 * already split into steps, validate checks imported JSON, and afterFailedWrite chooses which
 * ledger survives. Most tests begin a ledger from a small JSON record and read a day back by
 * matching its date string from StepLedger.day.
 */
package com.telvimex.mobile.walking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StepLedgerTest {
	private static final long DAY = 86400000L;
	/**
	 * Fixed epoch milliseconds used as now; dates are compared only through StepLedger.day, so no
	 * literal date is needed.
	 */
	private static final long T = 1780000000000L;

	private static StepLedger begun() throws Exception {
		StepLedger ledger = new StepLedger();
		ledger.begin(new JSONObject("{\"version\":1,\"goal\":8000,\"days\":[]}"));
		return ledger;
	}

	/**
	 * Returns null when no entry has that date.
	 */
	private static JSONObject day(StepLedger ledger, long at) throws Exception {
		JSONArray days = ledger.record.getJSONArray("days");
		for (int i = 0; i < days.length(); i++) {
			if (days.getJSONObject(i).getString("date").equals(StepLedger.day(at))) return days.getJSONObject(i);
		}
		return null;
	}

	@Test
	public void sampleReseedsAndSkipsJumps() throws Exception {
		StepLedger ledger = begun();
		// The first reading only seeds the baseline and sets the counting notice.
		ledger.sample(1000, 10, T, 0);
		assertEquals("端末の歩数センサーで計測中です。", ledger.notice);
		ledger.sample(1100, 20, T, 0);
		ledger.sample(50, 30, T, 500000);
		assertEquals("端末の再起動・時刻変更・センサーのリセットを検出し、計測基準を取り直しました。", ledger.notice);
		ledger.sample(40, 40, T, 500000);
		ledger.sample(100041, 50, T, 500000);
		assertEquals("センサーの値が大きく変わったため、その差分を加算していません。", ledger.notice);
		ledger.sample(100051, 60, T, 500000);
		// Only 1000→1100 (100) and 100041→100051 (10) count, giving 110; the drops to 50 and 40
		// and the jump to 100041 add nothing.
		assertEquals(110, day(ledger, T).getInt("steps"));
	}

	@Test
	public void sampleCapsADayAndKeepsStepsAcrossMidnightApart() throws Exception {
		StepLedger ledger = begun();
		ledger.sample(0, 10, T, 0);
		ledger.sample(99990, 20, T, 0);
		ledger.sample(100010, 30, T, 0);
		assertEquals("1日の記録上限を超えるため、その差分を加算していません。", ledger.notice);
		// 0→99990 fits within a day, but the further 20 would pass the day's limit, so it is left
		// out.
		assertEquals(99990, day(ledger, T).getInt("steps"));
		ledger.sample(100030, 40, T + DAY, 0);
		// The 20 steps from 100010 to 100030 span midnight, so they go to unassigned instead of
		// either day.
		assertEquals(20, ledger.unassigned);
		assertEquals(null, day(ledger, T + DAY));
		ledger.sample(100040, 50, T + DAY, 0);
		// The next reading within the new day counts normally: 10.
		assertEquals(10, day(ledger, T + DAY).getInt("steps"));
	}

	@Test
	public void directMixesKindsKeepsTheNewestDaysAndIgnoresCountedEvents() throws Exception {
		JSONArray days = new JSONArray();
		// 366 days ending at T, each with 1 step except T itself, which has 0.
		for (int i = 365; i >= 0; i--) {
			days.put(new JSONObject().put("date", StepLedger.day(T - i * DAY)).put("kind", "manual").put("steps", i == 0 ? 0 : 1).put("goal", 1));
		}
		StepLedger ledger = new StepLedger();
		ledger.begin(new JSONObject().put("version", 1).put("goal", 8000).put("days", days));
		ledger.direct(5, 10, T, 0, true);
		assertEquals("estimate", day(ledger, T).getString("kind"));
		ledger.direct(5, 10, T, 0, true);
		ledger.direct(3, 20, T, 0, false);
		// Repeating the second argument 10 adds nothing, so 5 estimated plus 3 from a sensor give
		// 8.
		assertEquals(8, day(ledger, T).getInt("steps"));
		assertEquals("mixed_sensor", day(ledger, T).getString("kind"));
		ledger.direct(3, 30, T + DAY, 0, false);
		ledger.direct(3, 40, T + DAY, 0, true);
		// Sensor then estimate gives mixed on a new day, while estimate then sensor gave
		// mixed_sensor.
		assertEquals("mixed", day(ledger, T + DAY).getString("kind"));
		// Adding T + DAY keeps 366 entries by dropping the oldest day.
		assertEquals(366, ledger.record.getJSONArray("days").length());
		assertEquals(null, day(ledger, T - 365 * DAY));
		assertEquals(1, day(ledger, T - 364 * DAY).getInt("steps"));
	}

	private static void refuses(String message, String json) {
		try {
			StepLedger.validate(new JSONObject(json));
			fail(json);
		} catch (Exception refused) {
			assertEquals(json, message, refused.getMessage());
		}
	}

	@Test
	public void validateRefusesMalformedData() throws Exception {
		String day = "{\"date\":\"2026-01-01\",\"kind\":\"sensor\",\"steps\":1,\"goal\":1}";
		refuses("歩数データの形式を確認してください。", "{\"version\":1,\"goal\":8000,\"days\":[],\"x\":1}");
		refuses("歩数・目標は整数にしてください。", "{\"version\":1,\"goal\":\"8000\",\"days\":[]}");
		refuses("歩数・目標の範囲を確認してください。", "{\"version\":1,\"goal\":0,\"days\":[]}");
		// A fractional step count is reported as a range error, not a type error.
		refuses("歩数・目標の範囲を確認してください。", "{\"version\":1,\"goal\":1,\"days\":[" + day.replace("\"steps\":1", "\"steps\":1.5") + "]}");
		refuses("歩数の日付を確認してください。", "{\"version\":1,\"goal\":1,\"days\":[" + day.replace("01-01", "02-30") + "]}");
		// A repeated date counts as a date error.
		refuses("歩数の日付を確認してください。", "{\"version\":1,\"goal\":1,\"days\":[" + day + "," + day + "]}");
		refuses("歩数の記録方法を確認してください。", "{\"version\":1,\"goal\":1,\"days\":[" + day.replace("sensor", "walk") + "]}");
		StringBuilder many = new StringBuilder("{\"version\":1,\"goal\":1,\"days\":[" + day);
		// 367 copies of one day get the size error, not the duplicate-date error.
		for (int i = 0; i < 366; i++) many.append(",").append(day);
		refuses("歩数データが大きすぎます。", many + "]}");
	}

	@Test
	public void afterFailedWriteKeepsThePreviousRecordStopped() throws Exception {
		StepLedger before = begun();
		// Against a fresh ledger, the previous ledger is returned as the same object and comes
		// back stopped.
		StepLedger kept = StepLedger.afterFailedWrite(before, new StepLedger());
		assertSame(before, kept);
		assertFalse(kept.enabled);
		StepLedger written = begun();
		// A begun second ledger is returned as it is.
		assertSame(written, StepLedger.afterFailedWrite(before, written));
	}
}
