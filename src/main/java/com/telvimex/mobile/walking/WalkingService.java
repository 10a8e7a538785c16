/*
 * Runs a foreground Android service that listens to one step-related sensor and records steps into
 * a shared ledger. onStartCommand loads the ledger under StepStore.LOCK, picks the sensor for the
 * ledger's mode and posts a notification. On the first start of a run it also registers the
 * listener and, if the mode needs it, a self-renewing partial wake lock. Each sensor event reloads
 * the ledger under the same lock, converts the event time to wall-clock time, feeds a counter
 * sample or a step delta into it, saves it and refreshes the notification. Failures go through
 * halt, which stops the ledger, stores the reason and tears the service down.
 */
package com.telvimex.mobile.walking;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONArray;

public final class WalkingService extends Service implements SensorEventListener {
    private static final String CHANNEL = "telvimex-walking";
    private static final int ID = 7301;
    static final String STOP = "com.telvimex.mobile.walking.STOP";
    /**
     * Set only after startup fully succeeds and cleared by halt and onDestroy; it gates the
     * one-time setup so repeated start commands do not register the listener or create a wake lock
     * twice.
     */
    static volatile boolean running = false;
    /**
     * Reset to zero whenever a start completes or the service stops; nothing here sets it to a
     * nonzero value.
     */
    static volatile long requestedAt = 0L;
    private SensorManager manager;
    private Sensor activeSensor;
    private PowerManager.WakeLock wakeLock;
    private StepEstimator estimator;
    private long startedElapsed;
    private String mode = "counter";
    private final Handler powerHandler = new Handler(Looper.getMainLooper());
    /**
     * The lock is taken with a 30-minute timeout and renewed every 15 minutes, so the timeouts
     * overlap and the lock expires by itself if renewals stop. Because the lock is not reference
     * counted, each acquire extends it rather than stacking holds.
     */
    private final Runnable renewPower = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            try {
                if (wakeLock != null) {
                    wakeLock.acquire(1800000L);
                    powerHandler.postDelayed(this, 900000L);
                }
            } catch (Exception ignored) {
                halt("画面オフ中の計測を維持できませんでした。");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // This action comes from the notification's stop button; the empty reason leaves no error
        // text in the ledger.
        if (intent != null && STOP.equals(intent.getAction())) {
            halt("");
            return START_NOT_STICKY;
        }
        try {
            synchronized (StepStore.LOCK) {
                StepLedger ledger = StepStore.load(this);
                // A run keeps its mode, so the sensor looked up below stays the listener's.
                if (!running) mode = ledger.mode;
                // A disabled ledger stops the service quietly, without recording an error.
                if (!ledger.enabled) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            // On Android 10 and later a missing activity-recognition permission throws, and the
            // catch below hands the message to halt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("身体活動の許可がないため計測を停止しました。");
            }
            activeSensor = StepSensors.sensor(this, mode);
            if (activeSensor == null) throw new Exception("この端末には対応する歩数センサーがありません。");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "歩数のバックグラウンド計測", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("計測中に表示し、通知から停止できます。");
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }
            Notification notification = notification();
            // Android 14 and later require the foreground service type, so health is passed there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            } else {
                startForeground(ID, notification);
            }
            // Later start commands in the same run skip this block, keeping the existing start
            // time, estimator and registration.
            if (!running) {
                startedElapsed = SystemClock.elapsedRealtime();
                estimator = new StepEstimator();
                if (StepSensors.needsPower(this, mode)) {
                    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telvimex:walking");
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(1800000L);
                    powerHandler.postDelayed(renewPower, 900000L);
                }
                // Sampling periods are in microseconds: the accelerometer is read every 40000 µs
                // (25 Hz), while the other modes use the normal delay.
                boolean ok = manager.registerListener(this, activeSensor,
                    "accelerometer".equals(mode) ? 40000 : SensorManager.SENSOR_DELAY_NORMAL);
                if (!ok) throw new Exception("歩数センサーを開始できません。");
                synchronized (StepStore.LOCK) {
                    StepLedger ledger = StepStore.load(this);
                    ledger.notice = "accelerometer".equals(mode)
                        ? "加速度による簡易推定です。誤差があり、電池消費が増えます。"
                        : "detector".equals(mode)
                            ? "歩数検知センサーで計測中です。"
                            : "最初の歩数カウンター値を待っています。";
                    StepStore.save(this, ledger);
                }
            }
            // Reached only when every step above succeeded; any exception leaves running false and
            // goes through halt.
            running = true;
            requestedAt = 0L;
            return START_STICKY;
        } catch (Exception exception) {
            halt(exception.getMessage() == null
                ? "計測を開始できませんでした。身体活動の許可を確認してください。"
                : exception.getMessage());
            return START_NOT_STICKY;
        }
    }

    /**
     * Reads the ledger without taking StepStore.LOCK. Shows today's step count from the record's
     * days array, where the last entry matching today's date wins and no entry gives 0. For
     * example, 3200 steps with a goal of 8000 renders as the date, then 3200歩 and 目標 8000歩.
     */
    private Notification notification() throws Exception {
        PendingIntent open = PendingIntent.getActivity(this, ID,
            getPackageManager().getLaunchIntentForPackage(getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, ID + 1,
            new Intent(this, WalkingService.class).setAction(STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
            new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        String text = "センサーの初期値を確認しています";
        StepLedger ledger = StepStore.load(this);
        String today = StepLedger.day(System.currentTimeMillis());
        if (ledger.record != null) {
            JSONArray days = ledger.record.getJSONArray("days");
            long todaySteps = 0;
            for (int i = 0; i < days.length(); i++) {
                if (days.getJSONObject(i).getString("date").equals(today))
                    todaySteps = days.getJSONObject(i).getLong("steps");
            }
            text = today + " · " + todaySteps + "歩 / 目標 " + ledger.record.getInt("goal") + "歩";
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentTitle("accelerometer".equals(mode)
                ? "こてひ · 歩数を簡易推定中" : "こてひ · 歩数を計測中")
            .setContentText(text).setContentIntent(open).setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE).setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_media_pause, "計測を停止", stop).build();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            synchronized (StepStore.LOCK) {
                StepLedger ledger = StepStore.load(this);
                if (!ledger.enabled || event.values.length == 0) return;
                // Events from a sensor of another type than the one chosen at start are ignored.
                if (activeSensor == null || event.sensor.getType() != activeSensor.getType()) return;
                // Event timestamps count from boot; shift them onto wall-clock time
                long elapsed = event.timestamp / 1000000L;
                long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                long observed = elapsed + boot;
                if ("counter".equals(mode)) {
                    float value = event.values[0];
                    // The counter reports a running total, so NaN, infinite or negative values are
                    // dropped before the cast truncates the value to a whole count.
                    if (Float.isNaN(value) || Float.isInfinite(value) || value < 0) return;
                    ledger.sample((long) value, elapsed, observed, boot);
                } else {
                    // In delta modes, events stamped before this run started are skipped so they
                    // are not counted.
                    if (elapsed < startedElapsed) return;
                    int delta;
                    if ("detector".equals(mode)) {
                        // Only a value of exactly 1 counts as one detected step.
                        if (event.values[0] != 1) return;
                        delta = 1;
                    } else {
                        if (event.values.length < 3) return;
                        // The estimator turns one x, y, z sample into zero or more steps, using
                        // the sample's wall-clock day.
                        delta = estimator.push(event.values[0], event.values[1], event.values[2],
                            elapsed, StepLedger.day(observed));
                    }
                    // A zero delta leaves the ledger unchanged, so returning here also skips the
                    // save and the notification update.
                    if (delta < 1) return;
                    ledger.direct(delta, elapsed, observed, boot, "accelerometer".equals(mode));
                }
                StepStore.save(this, ledger);
            }
            // The notification is refreshed outside the lock, and only for events that reached the
            // save.
            getSystemService(NotificationManager.class).notify(ID, notification());
        } catch (Exception exception) {
            halt(exception.getMessage() == null
                ? "歩数を保存できないため計測を停止しました。" : exception.getMessage());
        }
    }

    /**
     * The flags are cleared first so a pending renewPower run exits. Ledger load or save failures
     * are swallowed, so the release, unregister and stop still happen.
     */
    private void halt(String reason) {
        running = false;
        requestedAt = 0L;
        try {
            synchronized (StepStore.LOCK) {
                StepLedger ledger = StepStore.load(this);
                ledger.stop();
                ledger.error = reason;
                StepStore.save(this, ledger);
            }
        } catch (Exception ignored) { }
        releasePower();
        if (manager != null) manager.unregisterListener(this);
        stopForeground(true);
        stopSelf();
    }

    private void releasePower() {
        // The pending renewal is removed before the release so it cannot re-acquire the lock
        // afterwards.
        powerHandler.removeCallbacks(renewPower);
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        requestedAt = 0L;
        releasePower();
        if (manager != null) manager.unregisterListener(this);
        super.onDestroy();
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
