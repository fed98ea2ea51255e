/*
 * Robolectric tests for the locked exam screen, each reaching it as a user would: startExam takes
 * the start screen past its battery and focus checks and builds the exam activity from the intent
 * it fires. Helpers fake WebView requests, advance the main looper and check the full response to
 * a violation: a hidden, blanked page, a looping siren on the alarm stream at full volume, a toast
 * giving the reason and a return to the start screen. The siren is a static MediaPlayer on the
 * activity, so setUp and assertViolation reset it between cases. Tests that need the start-up
 * grace period over sleep in real time first.
 */
package com.example.seb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockedWebViewActivityTest {

    /**
     * Real milliseconds to sleep so that the activity's start-up grace period has passed before a
     * pause, a focus loss or a resize is expected to count.
     */
    private static final long PAST_GRACE_MS = 2600;

    @Before
    public void setUp() {
        knowSiren();
    }

    /** Lets Robolectric's media player open the app's raw/curang; no siren plays yet. */
    static void knowSiren() {
        // mediaPlayer is static and outlives each activity, so a player left from an earlier test
        // would make the assertions read stale state.
        LockedWebViewActivity.mediaPlayer = null;
        // ShadowMediaPlayer only opens data sources it has media info for. This registers the raw
        // resource's URI with a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.example.seb/" + R.raw.curang),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The exam screen as MainActivity's "Mulai Ujian" starts it, not yet created. */
    static ActivityController<LockedWebViewActivity> startExam() {
        // setup runs create, start and resume, so the button exists. The battery must be at least
        // 30 percent and the window focused, or the click starts nothing.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.setBattery(main.get(), 100);
        main.windowFocusChanged(true);
        main.get().findViewById(R.id.btnMulaiUjian).performClick();
        // Building from the fired intent keeps its INIT_WIDTH and INIT_HEIGHT extras. The
        // controller is returned uncreated, so a caller can set multi-window mode before setup.
        return Robolectric.buildActivity(LockedWebViewActivity.class, shadowOf(main.get()).getNextStartedActivity());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed URL and every other method with mainFrame,
        // which is what isForMainFrame needs. With false, the request reads as a subresource.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static void idle(long ms) {
        // Runs main-looper tasks due within ms of simulated time, which is how posted debounces
        // and broadcasts get delivered. idle(0) only drains tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertViolation(ActivityController<LockedWebViewActivity> exam, String reason) {
        LockedWebViewActivity activity = exam.get();
        WebView webView = activity.findViewById(R.id.lockedWebView);
        // Each part of the expected response is checked in turn: page hidden and blanked, siren
        // looping on the alarm stream at maximum volume, the reason as the latest toast, the start
        // screen relaunched and the exam finishing.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        ShadowMediaPlayer siren = shadowOf(LockedWebViewActivity.mediaPlayer);
        assertEquals(R.raw.curang, siren.getSourceResId());
        assertTrue(LockedWebViewActivity.mediaPlayer.isPlaying() && LockedWebViewActivity.mediaPlayer.isLooping());
        assertEquals(AudioAttributes.USAGE_ALARM, siren.getAudioAttributes().getUsage());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(reason, ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Clears the static player so that a later check or test sees only a siren it started
        // itself.
        LockedWebViewActivity.mediaPlayer = null;
    }

    @Test
    public void examPageLoadsLockedDownWithProgressAndStatus() {
        LockedWebViewActivity activity = startExam().setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        // Masking with both flags checks that each one is set, while ignoring any other window
        // flags.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(activity.getSupportActionBar() != null);
        WebView webView = activity.findViewById(R.id.lockedWebView);
        assertEquals("https://exam-site.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().supportMultipleWindows());

        View progress = activity.findViewById(R.id.progressBar);
        // Below 100 the bar stays shown. At 100 it becomes GONE, so it takes no layout space.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        View status = activity.findViewById(R.id.statusBar);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A failed subresource such as an image leaves the status row hidden. Only a main-frame
        // error shows it, and the next finished page hides it again.
        client.onReceivedError(webView, request("https://exam-site.example/a.png", false), null);
        assertEquals(View.GONE, status.getVisibility());
        client.onReceivedError(webView, request("https://exam-site.example/", true), null);
        assertEquals(View.VISIBLE, status.getVisibility());
        client.onPageFinished(webView, "https://exam-site.example/");
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void onlyTheExamDomainAndItsSubdomainsLoad() {
        WebView webView = startExam().setup().get().findViewById(R.id.lockedWebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Host matching ignores case and accepts subdomains. It returns false so the WebView loads
        // the page itself, and allowed hosts raise no toast.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://EXAM-SITE.example/soal", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://cdn.exam-site.example/", true)));
        assertNull(ShadowToast.getLatestToast());
        // A host that merely ends with the domain text, with no dot before it, is blocked.
        // Returning true cancels the load, and the toast explains why.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://notexam-site.example/", true)));
        assertEquals("Akses tautan di luar domain ujian diblokir.", ShadowToast.getTextOfLatestToast());
        // The older String overload of shouldOverrideUrlLoading follows the same rule.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://exam-site.example/soal"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
    }

    @Test
    public void statusRowShowsClockAndBattery() {
        LockedWebViewActivity activity = startExam().setup().get();
        // The time itself is not fixed, so only its shape is matched: two-digit hours and minutes
        // after the alarm emoji.
        assertTrue(((TextView) activity.findViewById(R.id.timeText)).getText().toString().matches("⏰ \\d\\d:\\d\\d"));
        // Level 199 of scale 200 is 99.5 percent and must show as 99, so the percentage is
        // truncated rather than rounded.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 199).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // The broadcast reaches the activity's receiver through the main looper, so the looper
        // must be drained before the text changes.
        idle(0);
        assertEquals("🔋 99%", ((TextView) activity.findViewById(R.id.batteryText)).getText().toString());
    }

    private static AlertDialog openExitDialog(LockedWebViewActivity activity) {
        activity.findViewById(R.id.btnExit).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answerPin(LockedWebViewActivity activity, String pin) {
        // The PIN goes into the first child of the dialog's custom view container, and the
        // positive button submits it.
        AlertDialog dialog = openExitDialog(activity);
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains whatever the submit posts, such as the toast or the finish.
        idle(0);
    }

    @Test
    public void supervisorExitNeedsThePin() {
        LockedWebViewActivity activity = startExam().setup().get();
        // A wrong PIN only raises a toast and leaves the exam running.
        answerPin(activity, "0000");
        assertEquals("Password Salah!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        AlertDialog dialog = openExitDialog(activity);
        // The negative button closes the dialog without touching the exam.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing() || activity.isFinishing());

        // Surrounding spaces are ignored, so the PIN padded with blanks still unlocks.
        answerPin(activity, " 1234 ");
        assertTrue(activity.isFinishing());
        // A supervisor exit ends screen pinning and leaves no siren player. Unlike a violation, it
        // starts no start screen.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
                activity.getSystemService(ActivityManager.class).getLockTaskModeState());
        assertNull(LockedWebViewActivity.mediaPlayer);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void examStartsScreenPinning() {
        LockedWebViewActivity activity = startExam().setup().get();
        // Any state other than NONE after setup means the activity asked for screen pinning.
        assertTrue(activity.getSystemService(ActivityManager.class).getLockTaskModeState()
                != ActivityManager.LOCK_TASK_MODE_NONE);
    }

    @Test
    public void backIsIgnored() {
        LockedWebViewActivity activity = startExam().setup().get();
        // Both the down and the up event are sent, so neither half of the back press may end the
        // exam.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void multiWindowAtStartOnResumeOrOnModeChangeIsAViolation() {
        ActivityController<LockedWebViewActivity> exam = startExam();
        // Set before setup, so multi-window is already on when the activity is created. The
        // assertion below checks that this path fails before pinning starts.
        shadowOf(exam.get()).setInMultiWindowMode(true);
        assertViolation(exam.setup(), "Mode Multi-Window / Split Screen aktif saat ujian dimulai!");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
                exam.get().getSystemService(ActivityManager.class).getLockTaskModeState());

        exam = startExam().setup();
        shadowOf(exam.get()).setInMultiWindowMode(true);
        // The same mode found on a later resume is reported with its own message.
        assertViolation(exam.pause().resume(), "Aplikasi berada dalam mode Multi-Window!");

        exam = startExam().setup();
        // Calling the callback directly checks the mode-change path without relying on the
        // shadow's flag.
        exam.get().onMultiWindowModeChanged(true, new Configuration());
        assertViolation(exam, "Mode Multi-Window / Floating Window terdeteksi aktif!");
    }

    @Test
    public void leavingTheScreenCountsOnlyAfterTheGracePeriod() throws Exception {
        ActivityController<LockedWebViewActivity> exam = startExam().setup();
        // A pause right after setup falls inside the grace period and is ignored.
        exam.pause();
        assertFalse(exam.get().isFinishing());
        exam.resume();
        // After sleeping past the grace period, the same pause counts as a violation.
        Thread.sleep(PAST_GRACE_MS);
        assertViolation(exam.pause(), "Aplikasi keluar dari layar aktif / kehilangan fokus!");
    }

    @Test
    public void focusLostPastTheDebounceIsAViolation() throws Exception {
        ActivityController<LockedWebViewActivity> exam = startExam().setup();
        Thread.sleep(PAST_GRACE_MS);
        // A 300 ms focus loss is forgiven, and the regain cancels the pending check, so a further
        // 1000 ms passes quietly. A 450 ms loss is not forgiven.
        exam.windowFocusChanged(false);
        idle(300);
        exam.windowFocusChanged(true);
        idle(1000);
        assertFalse(exam.get().isFinishing());
        exam.windowFocusChanged(false);
        idle(450);
        assertViolation(exam, "Terdeteksi kehilangan fokus layar / Multi-Window / Floating App!");
    }

    @Test
    public void screenSizeChangePastTheToleranceIsAViolation() throws Exception {
        ActivityController<LockedWebViewActivity> exam = startExam().setup();
        Thread.sleep(PAST_GRACE_MS);
        // This smaller size is still within the accepted change, so the exam goes on.
        RuntimeEnvironment.setQualifiers("w320dp-h400dp");
        exam.configurationChange();
        idle(0); // the new layout pass comes after the callback
        assertFalse(exam.get().isFinishing());
        // Turning to landscape changes the size or ratio past the tolerance, and the callback
        // reports the violation at once.
        RuntimeEnvironment.setQualifiers("+land");
        exam.configurationChange();
        assertViolation(exam, "Perubahan ukuran/rasio layar signifikan terdeteksi!");
    }
}
