/*
 * Holds a step record (version, goal and up to 366 day entries) plus the bookkeeping that turns
 * sensor readings into per-day additions. begin copies a validated record and starts measuring.
 * sample turns a cumulative counter into deltas against the previous reading, while direct adds
 * counts from single events. Both add through addDay, which caps each day and keeps the list
 * sorted. revision grows with each accepted change, and json and from round-trip the whole state.
 */
package com.telvimex.mobile.walking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StepLedger {
	public boolean enabled;
	public boolean baseline;
	public String mode = "counter";
	public long counter, elapsed, bootEpoch, lastEventAt, revision, unassigned;
	public String lastDay = "";
	public JSONObject record;
	public String notice = "", error = "";

	/**
	 * Days are Tokyo calendar dates, whatever the device's own time zone is.
	 */
	public static String day(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return f.format(new Date(ms));
	}

	public static void validate(JSONObject root) throws Exception {
		// The root must hold exactly three keys: version, goal and days.
		if (root == null || root.length() != 3 || root.getInt("version") != 1 || !root.has("days") || !root.has("goal")) {
			throw new Exception("歩数データの形式を確認してください。");
		}
		integer(root.get("version"), 1, 1);
		integer(root.get("goal"), 1, 100000);
		JSONArray days = root.getJSONArray("days");
		if (days.length() > 366) throw new Exception("歩数データが大きすぎます。");
		HashSet<String> seen = new HashSet<>();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		// The lenient parser turns a date such as 2023-02-30 into March 2, so the round-trip
		// comparison rejects dates that don't exist.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int i = 0; i < days.length(); i++) {
			JSONObject item = days.getJSONObject(i);
			String date = item.getString("date");
			String kind = item.getString("kind");
			// Each entry must hold exactly date, kind, steps and goal, and a date may not repeat.
			if (item.length() != 4 || !date.matches("20[0-9]{2}-[0-9]{2}-[0-9]{2}")
				|| !f.format(f.parse(date)).equals(date) || !seen.add(date)) {
				throw new Exception("歩数の日付を確認してください。");
			}
			integer(item.get("steps"), 0, 100000);
			integer(item.get("goal"), 1, 100000);
			if (!Arrays.asList("manual", "estimate", "mixed", "sensor", "mixed_sensor").contains(kind)) {
				throw new Exception("歩数の記録方法を確認してください。");
			}
		}
	}

	/**
	 * Accepts any Number with a whole value in [min, max], so 3.0 returns 3, while 3.5 or a string
	 * throws.
	 */
	public static int integer(Object v, int min, int max) throws Exception {
		if (!(v instanceof Number)) throw new Exception("歩数・目標は整数にしてください。");
		double d = ((Number) v).doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d) || d < min || d > max || d != Math.floor(d)) {
			throw new Exception("歩数・目標の範囲を確認してください。");
		}
		return (int) d;
	}

	public void begin(JSONObject data) throws Exception {
		validate(data);
		// While already measuring, the data is validated but otherwise ignored.
		if (enabled) return;
		// A stopped ledger that still holds a record refuses to be overwritten.
		if (record != null) throw new Exception("未反映の歩数を先に保存してください。");
		// Rebuilding from text detaches the record from the caller's object.
		record = new JSONObject(data.toString());
		enabled = true;
		// With baseline false, the first counter sample only sets the reference and adds no steps.
		baseline = false;
		counter = 0;
		elapsed = 0;
		bootEpoch = 0;
		lastDay = "";
		lastEventAt = 0;
		unassigned = 0;
		notice = "最初の歩数センサー値を待っています。";
		error = "";
		revision++;
	}

	public void stop() {
		enabled = false;
		revision++;
	}

	public void setGoal(int value, long now) throws Exception {
		if (!enabled || record == null) throw new Exception("計測は停止しています。");
		integer(value, 1, 100000);
		record.put("goal", value);
		JSONArray days = record.getJSONArray("days");
		for (int i = 0; i < days.length(); i++) {
			// Only today's Tokyo entry takes the new goal. Earlier days keep theirs, and a day
			// created later takes the record goal.
			if (days.getJSONObject(i).getString("date").equals(day(now))) days.getJSONObject(i).put("goal", value);
		}
		revision++;
	}

	public void sample(long total, long ms, long eventAt, long boot) throws Exception {
		if (!enabled || record == null || total < 0 || ms < 0) return;
		String captureDay = day(eventAt);
		long delta = total - counter;
		// A reading continues the previous one only if the counter and elapsed time did not go
		// back and the boot epoch moved by at most 60 s.
		boolean sameBoot = baseline && total >= counter && ms >= elapsed && Math.abs(boot - bootEpoch) <= 60000;
		if (!sameBoot) {
			notice = baseline ? "端末の再起動・時刻変更・センサーのリセットを検出し、計測基準を取り直しました。" : "端末の歩数センサーで計測中です。";
		} else if (delta > 100000) {
			notice = "センサーの値が大きく変わったため、その差分を加算していません。";
		} else if (delta > 0 && !captureDay.equals(lastDay)) {
			unassigned += delta;
			notice = "日付をまたいだ間隔の歩数を日別に分けられないため、その差分は合計に含めていません。必要に応じて手入力で修正してください。";
		} else if (delta > 0) {
			addDay(captureDay, delta, false);
		}
		// Every branch re-bases on this reading, so a skipped delta is never counted later.
		baseline = true;
		counter = total;
		elapsed = ms;
		bootEpoch = boot;
		lastDay = captureDay;
		lastEventAt = eventAt;
		revision++;
	}

	private void addDay(String date, long add, boolean estimate) throws Exception {
		JSONArray days = record.getJSONArray("days");
		JSONObject target = null;
		for (int i = 0; i < days.length(); i++) {
			if (days.getJSONObject(i).getString("date").equals(date)) target = days.getJSONObject(i);
		}
		String only = estimate ? "estimate" : "sensor";
		String mixed = estimate ? "mixed" : "mixed_sensor";
		if (target == null) {
			target = new JSONObject().put("date", date).put("steps", 0).put("goal", record.getInt("goal")).put("kind", only);
			days.put(target);
		}
		// For example, 99,800 + 300 exceeds the cap, so nothing is added, but a newly created
		// entry stays with 0 steps.
		long sum = target.getLong("steps") + add;
		if (sum > 100000) {
			notice = "1日の記録上限を超えるため、その差分を加算していません。";
		} else {
			// A day's first steps set the pure kind. Steps of another kind make it mixed, so a
			// manual day with 200 steps that receives sensor steps becomes mixed_sensor.
			if (target.getLong("steps") == 0) target.put("kind", only);
			else if (!target.getString("kind").equals(only)) target.put("kind", mixed);
			target.put("steps", sum);
		}
		ArrayList<JSONObject> sorted = new ArrayList<>();
		for (int i = 0; i < days.length(); i++) sorted.add(days.getJSONObject(i));
		// yyyy-MM-dd strings sort by date when compared as text.
		Collections.sort(sorted, (a, b) -> a.optString("date").compareTo(b.optString("date")));
		JSONArray kept = new JSONArray();
		// Keeps the latest 366 days, dropping the oldest, which matches the validate limit.
		for (int i = Math.max(0, sorted.size() - 366); i < sorted.size(); i++) kept.put(sorted.get(i));
		record.put("days", kept);
	}

	public void direct(int steps, long ms, long eventAt, long boot, boolean estimate) throws Exception {
		if (!enabled || record == null || steps < 1 || steps > 100000 || ms < 0) return;
		// An event no later than the last one in the same boot is treated as already counted.
		if (baseline && Math.abs(boot - bootEpoch) <= 60000 && ms <= elapsed) return;
		addDay(day(eventAt), steps, estimate);
		baseline = true;
		elapsed = ms;
		bootEpoch = boot;
		lastDay = day(eventAt);
		lastEventAt = eventAt;
		revision++;
	}

	/**
	 * Keeps the failed state unless it holds no record while the previous state had one.
	 */
	public static StepLedger afterFailedWrite(StepLedger before, StepLedger failedWriteState) {
		if (failedWriteState.record != null || before == null || before.record == null) return failedWriteState;
		// Keep the previous record, stopped, when the failed write would drop it.
		before.enabled = false;
		return before;
	}

	public JSONObject json() throws Exception {
		return new JSONObject().put("version", 1).put("mode", mode)
			.put("record", record == null ? JSONObject.NULL : record).put("enabled", enabled)
			.put("baseline", baseline).put("counter", counter).put("elapsed", elapsed)
			.put("bootEpoch", bootEpoch).put("lastDay", lastDay).put("lastEventAt", lastEventAt)
			.put("revision", revision).put("unassigned", unassigned)
			.put("notice", notice).put("error", error);
	}

	/**
	 * Only the record is validated. The other fields are read as stored, and org.json getters
	 * throw if a key is missing.
	 */
	public static StepLedger from(JSONObject root) throws Exception {
		if (root.getInt("version") != 1) throw new Exception("保存された計測情報のバージョンが違います。");
		StepLedger s = new StepLedger();
		s.mode = root.optString("mode", "counter");
		if (!Arrays.asList("counter", "detector", "accelerometer").contains(s.mode)) throw new Exception("計測方式を確認してください。");
		s.record = root.isNull("record") ? null : root.getJSONObject("record");
		if (s.record != null) validate(s.record);
		s.enabled = root.getBoolean("enabled");
		s.baseline = root.getBoolean("baseline");
		s.counter = root.getLong("counter");
		s.elapsed = root.getLong("elapsed");
		s.bootEpoch = root.getLong("bootEpoch");
		s.lastDay = root.getString("lastDay");
		s.lastEventAt = root.getLong("lastEventAt");
		s.revision = root.getLong("revision");
		s.unassigned = root.getLong("unassigned");
		s.notice = root.getString("notice");
		s.error = root.getString("error");
		return s;
	}
}
