/*
 * Runs a locked exam session: it shows the exam site in a WebView restricted to one host, pins the
 * task with lock-task mode, blocks screenshots, and displays a clock and the battery level. After
 * a startup grace period, losing window focus, pausing, entering multi-window mode or a large
 * change in screen size or ratio all lead to triggerViolation. That method blanks the page, plays
 * a looping alarm and returns to MainActivity. Only the correct password in the exit dialog
 * reaches exitUjianSafely, which stops the alarm, leaves lock-task mode and finishes. The boolean
 * flags make the security callbacks return early so that only one exit path runs.
 */
package com.example.seb;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LockedWebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private TextView statusBar;
    private TextView timeText;
    private TextView batteryText;
    private FloatingActionButton btnExit;

    // Shared with MainActivity, which stops the siren that a violation leaves sounding.
    static MediaPlayer mediaPlayer;
    /**
     * Compared with String.equals against the trimmed dialog input, so the match is exact and
     * case-sensitive, but leading and trailing spaces are ignored.
     */
    private static final String EXIT_PASSWORD = "1234"; // Password Pengawas Rahasia
    /**
     * A link passes if its host equals this value, ignoring case, or ends with a dot followed by
     * it, so subdomains also load inside the WebView.
     */
    private static final String ALLOWED_HOST = "exam-site.example";
    private static final String EXAM_URL = "https://exam-site.example/";

    /**
     * Set only by exitUjianSafely. Once it is true, the security callbacks return early and
     * onDestroy stops the alarm.
     */
    private boolean isExitingSafely = false;
    /**
     * True while the exit dialog is open, so the focus loss the dialog causes is not counted as a
     * violation.
     */
    private boolean isShowingExitDialog = false;
    /**
     * Set once by triggerViolation, so a burst of callbacks such as pause, focus loss and
     * multi-window produces only one alarm and one return to MainActivity.
     */
    private boolean isViolationTriggered = false;
    /**
     * Keeps registerReceiver and unregisterReceiver from each running more than once for the same
     * receiver.
     */
    private boolean isBatteryReceiverRegistered = false;

    /**
     * Baseline size in pixels. It comes from the launching intent's extras when both are positive,
     * and otherwise from the decor view or the display metrics. onConfigurationChanged compares
     * the new size against it.
     */
    private int initialWidth = 0;
    private int initialHeight = 0;

    // Grace period saat startup agar perubahan awal layar tidak dianggap sebagai kecurangan
    private long activityStartTime = 0;
    /**
     * Checked in onWindowFocusChanged, onPause, onConfigurationChanged and the delayed focus
     * check. onResume and onMultiWindowModeChanged react without it.
     */
    private static final long STARTUP_GRACE_MS = 2500L; 
    private static final long FOCUS_DEBOUNCE_MS = 450L; // Jeda debounce sebelum pengecekan fokus

    /**
     * Separate handlers let triggerViolation clear every pending security check with
     * removeCallbacksAndMessages(null) without touching the clock. Both run on the main thread, so
     * the flags are only read and written there.
     */
    private final Handler timeHandler = new Handler(Looper.getMainLooper());
    private final Handler securityHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself each second until a safe exit starts or the activity is finishing. The
     * formatter is rebuilt each tick, so it uses the current default locale.
     */
    private final Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            if (isExitingSafely || isFinishing()) return;
            String currentTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            if (timeText != null) {
                timeText.setText("⏰ " + currentTime);
            }
            // Runs every second even though only minutes are shown, so the display changes within
            // a second of the minute turning over.
            timeHandler.postDelayed(this, 1000);
        }
    };

    // Verifikasi lanjutan: Jika setelah jeda tidak lagi memiliki fokus window atau berada di Multi-Window, trigger violation
    private final Runnable focusCheckRunnable = () -> {
        if (isExitingSafely || isShowingExitDialog || isViolationTriggered || isFinishing()) return;

        // Abaikan pengecekan fokus selama startup
        if (System.currentTimeMillis() - activityStartTime < STARTUP_GRACE_MS) {
            return;
        }

        // Reads focus again at run time instead of trusting the event that scheduled the check, so
        // focus regained during the debounce delay lets the check pass.
        boolean hasFocus = hasWindowFocus();
        boolean isMultiWindow = isMultiWindowActive();

        if (!hasFocus || isMultiWindow) {
            triggerViolation("Terdeteksi kehilangan fokus layar / Multi-Window / Floating App!");
        }
    };

    /**
     * Registered for the sticky ACTION_BATTERY_CHANGED broadcast, so the current level arrives
     * right after registration and again on each change.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || batteryText == null) return;

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (level >= 0 && scale > 0) {
                // The result is truncated, not rounded. For example, level 2 of scale 3 gives
                // 0.6667 × 100 = 66.67, shown as 66%. A missing extra (-1) or a zero scale leaves
                // the text unchanged.
                int batteryPct = (int) ((level / (float) scale) * 100);
                batteryText.setText("🔋 " + batteryPct + "%");
            }
        }
    };

    /**
     * The order matters here. The start time is recorded first, because the grace period counts
     * from it. The WebView is configured before any load. A window that is already in multi-window
     * mode raises a violation before the page, clock, receiver or pinning start.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locked_webview);

        // Catat waktu mulai sebagai dasar grace period toleransi config animasi
        activityStartTime = System.currentTimeMillis();

        // Aktifkan Keamanan Screenshot & Screen Recording pada level Window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Keeps the display from timing out while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        webView = findViewById(R.id.lockedWebView);
        progressBar = findViewById(R.id.progressBar);
        statusBar = findViewById(R.id.statusBar);
        timeText = findViewById(R.id.timeText);
        batteryText = findViewById(R.id.batteryText);
        btnExit = findViewById(R.id.btnExit);

        if (btnExit != null) {
            btnExit.setOnClickListener(v -> showExitPasswordDialog());
        }

        // Rekam rasio lebar dan tinggi awal layar stabil
        recordInitialScreenSize();
        
        setupWebView();

        // Jika sudah dalam kondisi multiwindow sejak awal dibuka, langsung tutup
        if (isMultiWindowActive()) {
            triggerViolation("Mode Multi-Window / Split Screen aktif saat ujian dimulai!");
            // triggerViolation has already finished the activity, so the remaining setup is
            // skipped.
            return;
        }

        loadPage();
        startClock();
        registerBatteryReceiver();
        // Pinning comes last, after the page, clock and receiver are running.
        startScreenPinning();
    }

    /**
     * Prefers the size MainActivity measured, since the decor view is normally not laid out yet
     * during onCreate.
     */
    private void recordInitialScreenSize() {
        Intent intent = getIntent();
        if (intent != null) {
            int iW = intent.getIntExtra("INIT_WIDTH", 0);
            int iH = intent.getIntExtra("INIT_HEIGHT", 0);
            if (iW > 0 && iH > 0) {
                initialWidth = iW;
                initialHeight = iH;
                return;
            }
        }

        // In onCreate this usually reads 0 × 0, which falls through to the display metrics below.
        View decorView = getWindow().getDecorView();
        initialWidth = decorView.getWidth();
        initialHeight = decorView.getHeight();

        if (initialWidth == 0 || initialHeight == 0) {
            initialWidth = getResources().getDisplayMetrics().widthPixels;
            initialHeight = getResources().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * Multi-window mode has no API before Android N, so older devices always report false.
     */
    private boolean isMultiWindowActive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return isInMultiWindowMode();
        }
        return false;
    }

    /**
     * JavaScript and DOM storage are on so the exam site can run. Scripts are not allowed to open
     * separate windows.
     */
    private void setupWebView() {
        if (webView == null) return;

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar == null) return;
                progressBar.setProgress(newProgress);
                // The bar is hidden only at 100, so it stays visible while any load is incomplete.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request == null || request.getUrl() == null) return true;
                String host = request.getUrl().getHost();

                boolean allowed = host != null && (host.equalsIgnoreCase(ALLOWED_HOST) || host.endsWith("." + ALLOWED_HOST));
                if (allowed) return false;

                Toast.makeText(LockedWebViewActivity.this, "Akses tautan di luar domain ujian diblokir.", Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return true;

                Uri uri = Uri.parse(url);
                String host = uri.getHost();

                boolean allowed = host != null && (host.equalsIgnoreCase(ALLOWED_HOST) || host.endsWith("." + ALLOWED_HOST));
                if (allowed) return false;

                Toast.makeText(LockedWebViewActivity.this, "Akses tautan di luar domain ujian diblokir.", Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (statusBar != null) {
                    statusBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the status bar. Failed images or scripts inside a
                // page leave it hidden.
                if (request != null && request.isForMainFrame() && statusBar != null) {
                    statusBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The flag is set and any pending focus check is cancelled before the dialog appears, because
     * the dialog takes window focus. With setCancelable(false), only the two buttons close it.
     */
    private void showExitPasswordDialog() {
        isShowingExitDialog = true;
        securityHandler.removeCallbacks(focusCheckRunnable);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Keluar dari Ujian");
        builder.setMessage("Masukkan PIN / Password Pengawas untuk keluar:");
        builder.setCancelable(false);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("Keluar", (dialog, which) -> {
            isShowingExitDialog = false;
            String enteredPassword = input.getText().toString().trim();

            if (EXIT_PASSWORD.equals(enteredPassword)) {
                exitUjianSafely();
            } else {
                Toast.makeText(this, "Password Salah!", Toast.LENGTH_SHORT).show();
                // Focus events are ignored while the dialog is open, so a check is scheduled again
                // to re-verify focus once the dialog has closed.
                scheduleFocusCheck();
            }
        });

        builder.setNegativeButton("Batal", (dialog, which) -> {
            isShowingExitDialog = false;
            dialog.cancel();
            scheduleFocusCheck();
        });

        builder.show();
    }

    /**
     * Removing before posting keeps at most one check pending, so repeated focus losses restart
     * the 450 ms delay instead of stacking.
     */
    private void scheduleFocusCheck() {
        securityHandler.removeCallbacks(focusCheckRunnable);
        securityHandler.postDelayed(focusCheckRunnable, FOCUS_DEBOUNCE_MS);
    }

    /**
     * Does nothing after a safe exit has begun or a violation has already fired. Otherwise it
     * clears pending checks, blanks the page, sounds the alarm, shows the reason and returns to
     * MainActivity.
     */
    private void triggerViolation(String reason) {
        if (isExitingSafely || isViolationTriggered) return;
        isViolationTriggered = true;

        securityHandler.removeCallbacksAndMessages(null);

        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
            // Replaces the exam page so its content is no longer shown while the activity closes.
            webView.loadUrl("about:blank");
        }

        playSirine();
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        forceExitUjian();
    }

    /**
     * The flag is set first, so onPause, focus and configuration callbacks raised by stopLockTask
     * or finish return early instead of counting as violations.
     */
    private void exitUjianSafely() {
        isExitingSafely = true;
        securityHandler.removeCallbacksAndMessages(null);
        timeHandler.removeCallbacksAndMessages(null);
        stopSirine();

        try {
            // A failure to leave lock-task mode is only logged, and finish still runs.
            if (isInLockTaskMode()) {
                stopLockTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isExitingSafely || isShowingExitDialog || isViolationTriggered) return;
        if (System.currentTimeMillis() - activityStartTime < STARTUP_GRACE_MS) return;

        if (!hasFocus) {
            scheduleFocusCheck();
        } else {
            securityHandler.removeCallbacks(focusCheckRunnable);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (isExitingSafely || isViolationTriggered) return;

        if (isInMultiWindowMode) {
            triggerViolation("Mode Multi-Window / Floating Window terdeteksi aktif!");
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isExitingSafely || isViolationTriggered) return;

        if (System.currentTimeMillis() - activityStartTime < STARTUP_GRACE_MS) return;

        if (isMultiWindowActive()) {
            triggerViolation("Perubahan konfigurasi ke Multi-Window terdeteksi!");
            return;
        }

        // The decor view is laid out again only after this callback, so the new size comes from
        // newConfig.
        int currentWidth = newConfig.screenWidthDp * newConfig.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        int currentHeight = newConfig.screenHeightDp * newConfig.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        // A zero in any dimension skips the comparison, which also avoids dividing by zero. For
        // example, starting at 1080×2200 (ratio 0.49) and changing to 1080×1100 (ratio 0.98) keeps
        // the width but moves the ratio by 0.49 > 0.3, so it is a violation.
        if (initialWidth > 0 && initialHeight > 0 && currentWidth > 0 && currentHeight > 0) {
            float initialRatio = (float) initialWidth / initialHeight;
            float currentRatio = (float) currentWidth / currentHeight;

            // Toleransi selisih lebar layar ±120px dan selisih rasio 0.3
            if (Math.abs(currentWidth - initialWidth) > 120 || Math.abs(currentRatio - initialRatio) > 0.3f) {
                triggerViolation("Perubahan ukuran/rasio layar signifikan terdeteksi!");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isExitingSafely || isViolationTriggered) return;

        if (isMultiWindowActive()) {
            triggerViolation("Aplikasi berada dalam mode Multi-Window!");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isExitingSafely || isShowingExitDialog || isViolationTriggered) return;

        if (System.currentTimeMillis() - activityStartTime < STARTUP_GRACE_MS) return;

        triggerViolation("Aplikasi keluar dari layar aktif / kehilangan fokus!");
    }

    /**
     * If startLockTask throws, the error is logged and the exam continues without pinning.
     */
    private void startScreenPinning() {
        try {
            if (!isInLockTaskMode()) {
                startLockTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lock-task state is only queried from API 23. Before that this returns false, so
     * startLockTask is always attempted and exitUjianSafely never calls stopLockTask.
     */
    private boolean isInLockTaskMode() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
        return false;
    }

    /**
     * Raises the alarm stream to its maximum and plays the raw sound in a loop with alarm
     * attributes. The player lives in a static field, so it keeps sounding after this activity
     * finishes until MainActivity stops it. Any failure is logged.
     */
    private void playSirine() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
            }

            if (mediaPlayer == null) {
                // MediaPlayer.create returns null on failure, and the null checks then skip
                // playback.
                mediaPlayer = MediaPlayer.create(this, R.raw.curang);
                if (mediaPlayer != null) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    mediaPlayer.setAudioAttributes(audioAttributes);
                    mediaPlayer.setLooping(true);
                }
            }

            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is released and the field cleared even if stopping throws, so the next violation
     * builds a new player.
     */
    private void stopSirine() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Starts MainActivity with NEW_TASK and CLEAR_TOP, then finishes this activity. The alarm is
     * left running.
     */
    private void forceExitUjian() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void loadPage() {
        if (webView != null) {
            webView.loadUrl(EXAM_URL);
        }
    }

    /**
     * Removing the callback first keeps a single clock chain if this is called again.
     */
    private void startClock() {
        timeHandler.removeCallbacks(clockRunnable);
        timeHandler.post(clockRunnable);
    }

    private void registerBatteryReceiver() {
        if (isBatteryReceiverRegistered) return;
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        isBatteryReceiverRegistered = true;
    }

    private void unregisterBatteryReceiverSafely() {
        if (!isBatteryReceiverRegistered) return;
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isBatteryReceiverRegistered = false;
        }
    }

    /**
     * super is not called, so the back key never closes the exam. Leaving only happens through the
     * exit button or a violation.
     */
    @Override
    public void onBackPressed() {
        // Ignored
    }

    /**
     * Cancels handlers, unregisters the receiver and destroys the WebView. The alarm is stopped
     * here only after a safe exit; after a violation it keeps playing for MainActivity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeHandler.removeCallbacksAndMessages(null);
        securityHandler.removeCallbacksAndMessages(null);
        unregisterBatteryReceiverSafely();

        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        if (isExitingSafely) {
            stopSirine();
        }
    }
}
