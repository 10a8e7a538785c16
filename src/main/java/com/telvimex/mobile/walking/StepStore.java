/*
 * Stores the ledger as JSON in private shared preferences and caches it in memory, with every
 * access under one static lock. load and save exchange objects rebuilt from JSON, so callers never
 * hold the cached instance.
 */
package com.telvimex.mobile.walking;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class StepStore {
	static final Object LOCK = new Object();
	private static StepLedger memory;
	/**
	 * Holds the result of the most recent commit.
	 */
	static boolean persisted = true;

	static StepLedger load(Context context) throws Exception {
		synchronized (LOCK) {
			if (memory == null) {
				SharedPreferences prefs = context.getSharedPreferences("telvimex-native-steps-v1", Context.MODE_PRIVATE);
				String saved = prefs.getString("ledger", null);
				memory = saved == null ? new StepLedger() : StepLedger.from(new JSONObject(saved));
			}
			// Returns a fresh copy so caller edits reach the cache only through save.
			return StepLedger.from(new JSONObject(memory.json().toString()));
		}
	}

	static void save(Context context, StepLedger state) throws Exception {
		synchronized (LOCK) {
			String payload = state.json().toString();
			StepLedger old = memory;
			// Parsing first means a payload that from rejects throws before anything is written.
			StepLedger written = StepLedger.from(new JSONObject(payload));
			persisted = context.getSharedPreferences("telvimex-native-steps-v1", Context.MODE_PRIVATE)
				.edit().putString("ledger", payload).commit();
			// After a failed commit, the cache may keep the previous record, stopped, before the
			// exception reports the failure.
			memory = persisted ? written : StepLedger.afterFailedWrite(old, written);
			if (!persisted) {
				throw new Exception("端末内に歩数を保存できません。計測を停止し、アプリからJSONを保存してください。");
			}
		}
	}

	/**
	 * Writes an empty ledger. Re-entering LOCK inside save works because Java monitors are
	 * reentrant.
	 */
	static void reset(Context context) throws Exception {
		synchronized (LOCK) {
			StepLedger fresh = new StepLedger();
			save(context, fresh);
		}
	}
}
