/*
 * Shows the step ledger and lets the user start, stop and change the goal of step counting, and
 * save the record as JSON. Each button's work runs through act, which turns any exception into a
 * toast and then redraws the status from the stored ledger; onResume redraws it too. On Android 10
 * and later, starting needs activity-recognition permission, so the chosen mode waits in pending
 * until the permission answer arrives. Ledger changes load, edit and save the ledger inside
 * StepStore.LOCK, and WalkingService then gets a start or STOP intent. The service's static
 * running and requestedAt fields pick the status heading.
 */
package com.telvimex.mobile.walking;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvimex.mobile.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkingActivity extends Activity {
	/**
	 * Button work that may throw; act runs it and shows the exception message as a toast.
	 */
	private interface Job {
		void run() throws Exception;
	}

	private TextView status;
	private EditText goal;
	/**
	 * Mode waiting for the permission answer; null when no start request is outstanding.
	 */
	private String pending;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_main);
		status = findViewById(R.id.status);
		goal = findViewById(R.id.goal);
		// StepSensors.standard gives counter, detector or an empty string, and the empty string
		// disables the start button.
		String standard = StepSensors.standard(this);
		Button start = findViewById(R.id.start);
		start.setEnabled(!standard.isEmpty());
		start.setOnClickListener(v -> start(standard));
		Button estimate = findViewById(R.id.estimate);
		estimate.setEnabled(StepSensors.estimate(this));
		// The estimate button always asks for accelerometer mode, whatever the standard mode is.
		estimate.setOnClickListener(v -> start("accelerometer"));
		findViewById(R.id.apply).setOnClickListener(v -> act(this::applyGoal));
		findViewById(R.id.stop).setOnClickListener(v -> act(() -> startService(
			new Intent(this, WalkingService.class).setAction(WalkingService.STOP))));
		findViewById(R.id.save).setOnClickListener(v -> act(this::saveJson));
		// The goal field starts with the running record's goal, else the saved JSON's; onResume shows the rest.
		try {
			StepLedger ledger = StepStore.load(this);
			File saved = file();
			JSONObject data = ledger.record != null ? ledger.record : saved.exists() ? new JSONObject(read(saved)) : null;
			// getInt throws when goal is missing or not a number, and the catch turns that into a
			// toast instead of a crash.
			if (data != null) goal.setText(String.valueOf(data.getInt("goal")));
		} catch (Exception exception) {
			tell(exception.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		show();
	}

	private void start(String mode) {
		// Without the runtime grant, the mode is parked in pending and the request-code-1 dialog
		// is shown; begin runs later from onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
			&& checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
			pending = mode;
			requestPermissions(new String[] {Manifest.permission.ACTIVITY_RECOGNITION,
				Manifest.permission.POST_NOTIFICATIONS}, 1);
			return;
		}
		act(() -> begin(mode));
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		// pending is cleared before anything else, so a repeated or unrelated callback finds null
		// and starts nothing.
		String mode = pending;
		pending = null;
		if (mode == null) return;
		// The grant state is checked again instead of reading results, so the outcome follows the
		// permission actually held.
		if (checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
			act(() -> begin(mode));
		} else {
			tell("身体活動の許可がないため計測を開始できません。");
		}
	}

	private void begin(String mode) throws Exception {
		// The goal is parsed before taking the lock, so an invalid field throws before the ledger
		// is touched.
		int value = goal();
		File saved = file();
		synchronized (StepStore.LOCK) {
			StepLedger ledger = StepStore.load(this);
			// An enabled ledger keeps its mode; only a stopped one takes the newly chosen mode.
			if (!ledger.enabled) ledger.mode = mode;
			// The saved JSON brings back its days; the goal field gives the goal either way.
			JSONObject data = saved.exists() ? new JSONObject(read(saved))
				: new JSONObject().put("version", 1).put("days", new JSONArray());
			// If begin throws, for example while a stopped record still holds unsaved steps, the
			// save, requestedAt and the service command are all skipped.
			ledger.begin(data.put("goal", value));
			StepStore.save(this, ledger);
		}
		// A nonzero requestedAt makes show print the starting heading while running is still
		// false.
		WalkingService.requestedAt = System.currentTimeMillis();
		command();
	}

	private void applyGoal() throws Exception {
		int value = goal();
		synchronized (StepStore.LOCK) {
			StepLedger ledger = StepStore.load(this);
			// setGoal throws while measurement is stopped, which skips the save and the command.
			ledger.setGoal(value, System.currentTimeMillis());
			StepStore.save(this, ledger);
		}
		// A running service takes the start command again and only refreshes its notification.
		if (WalkingService.running) command();
	}

	private void saveJson() throws Exception {
		synchronized (StepStore.LOCK) {
			StepLedger ledger = StepStore.load(this);
			// Without a record there is nothing to write, and the method returns without a toast.
			if (ledger.record == null) return;
			File saved = file();
			try (FileOutputStream out = new FileOutputStream(saved)) {
				// toString(2) writes the record as JSON indented by two spaces.
				out.write(ledger.record.toString(2).getBytes("UTF-8"));
			}
			tell("JSONを保存しました: " + saved);
			// A stopped record now lives in the file, so the next start begins from it.
			if (!ledger.enabled) StepStore.reset(this);
		}
	}

	private void command() {
		Intent intent = new Intent(this, WalkingService.class);
		// On Android 8 and later the service is started as a foreground service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
		else startService(intent);
	}

	/**
	 * The goal must be a whole number from 1 to 100000: "8000" becomes Long 8000 and passes, ""
	 * stays a String and is refused as not whole, and "0" is refused by the range.
	 */
	private int goal() throws Exception {
		String text = goal.getText().toString().trim();
		// Digits go to StepLedger as a number for its range check; anything else is not a whole number.
		return StepLedger.integer(text.matches("-?[0-9]{1,18}") ? Long.valueOf(text) : text, 1, 100000);
	}

	private File file() {
		// steps.json in the app's external files directory is the one file shared by onCreate,
		// begin and saveJson.
		return new File(getExternalFilesDir(null), "steps.json");
	}

	private static String read(File file) throws Exception {
		// The buffer is sized from the file length, and readFully fails if fewer bytes arrive.
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		}
		return new String(bytes, "UTF-8");
	}

	private void act(Job job) {
		try {
			job.run();
		} catch (Exception exception) {
			tell(exception.getMessage());
		}
		// show runs even after a failure, so the status reflects whatever the ledger now holds.
		show();
	}

	private void tell(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	private void show() {
		// Heading order: running wins, then a nonzero requestedAt, else stopped.
		StringBuilder text = new StringBuilder(WalkingService.running ? "計測中"
			: WalkingService.requestedAt != 0 ? "開始しています" : "停止中");
		try {
			StepLedger ledger = StepStore.load(this);
			text.append("\n方式: ").append(ledger.mode);
			// A ledger without a record lists no days.
			JSONArray days = ledger.record == null ? new JSONArray() : ledger.record.getJSONArray("days");
			for (int i = 0; i < days.length(); i++) {
				JSONObject day = days.getJSONObject(i);
				text.append("\n").append(day.getString("date")).append(" ").append(day.getLong("steps"))
					.append("歩 / 目標 ").append(day.getInt("goal")).append("歩 (").append(day.getString("kind")).append(")");
			}
			if (ledger.unassigned > 0) text.append("\n日別に分けられなかった歩数: ").append(ledger.unassigned).append("歩");
			if (!ledger.notice.isEmpty()) text.append("\n").append(ledger.notice);
			if (!ledger.error.isEmpty()) text.append("\n").append(ledger.error);
		} catch (Exception exception) {
			text.append("\n").append(exception.getMessage());
		}
		status.setText(text);
	}
}
