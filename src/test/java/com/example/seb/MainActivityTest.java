/*
 * Robolectric tests for the start screen, which gates entry to the exam. The launcher must open
 * it, and Mulai Ujian must refuse to start until the window has focus, multi-window mode is off
 * and the battery is at least 30 percent. Only when all the checks pass does it launch the exam
 * with the screen size and finish itself. setBattery is shared with the exam tests so they can
 * pass the battery check. violate reuses their startExam to come back here after a violation with
 * the static siren still playing, so the start screen's cleanup of that siren can be checked.
 */
package com.example.seb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sets the capacity property that the start screen's battery check reads. The percent is used
     * as given, so 29 and 30 test both sides of the limit.
     */
    static void setBattery(MainActivity activity, int percent) {
        shadowOf(activity.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    @Test
    public void launcherOpensStartScreenWithMulaiUjian() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.seb");
        // The manifest must name this activity as the launcher entry.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Button button = activity.findViewById(R.id.btnMulaiUjian);
        assertEquals("Mulai Ujian", button.getText().toString());
        assertTrue(button.isEnabled());
        // The start screen also sets FLAG_SECURE, which keeps its content out of screenshots and
        // recents previews.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void mulaiUjianChecksMultiWindowFocusAndBatteryBeforeStartingTheExam() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Button button = activity.findViewById(R.id.btnMulaiUjian);
        setBattery(activity, 30);

        // Focus is checked first: the click is refused before focus arrives, even though 30
        // percent battery is enough.
        button.performClick();
        assertEquals("Pastikan layar aplikasi berada di fokus penuh sebelum memulai ujian.", ShadowToast.getTextOfLatestToast());

        controller.windowFocusChanged(true);
        // With focus but multi-window on, the click shows a dialog offering to check again or
        // leave, rather than a toast.
        shadowOf(activity).setInMultiWindowMode(true);
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mode Multi-Window Aktif", shadowOf(dialog).getTitle().toString());
        assertEquals("Cek Ulang", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Keluar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.dismiss();

        shadowOf(activity).setInMultiWindowMode(false);
        // 29 percent is one below the limit: the click is refused with a toast, nothing starts and
        // the screen stays.
        setBattery(activity, 29);
        button.performClick();
        assertEquals("Baterai minimal 30%, silahkan isi baterai terlebih dahulu", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // At exactly 30 the exam starts with positive INIT_WIDTH and INIT_HEIGHT extras, and the
        // start screen finishes.
        setBattery(activity, 30);
        button.performClick();
        Intent exam = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockedWebViewActivity.class.getName(), exam.getComponent().getClassName());
        assertTrue(exam.getIntExtra("INIT_WIDTH", 0) > 0 && exam.getIntExtra("INIT_HEIGHT", 0) > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void multiWindowOnResumeDisablesMulaiUjianUntilItEnds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Button button = controller.get().findViewById(R.id.btnMulaiUjian);
        shadowOf(controller.get()).setInMultiWindowMode(true);
        // Pausing and then resuming makes onResume see the mode.
        controller.pause().resume();
        assertFalse(button.isEnabled());
        assertEquals("Matikan Mode Multi-Window", button.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Once multi-window mode ends, the next resume restores the button and dismisses the
        // dialog.
        shadowOf(controller.get()).setInMultiWindowMode(false);
        controller.pause().resume();
        assertTrue(button.isEnabled());
        assertEquals("Mulai Ujian", button.getText().toString());
        assertFalse(dialog.isShowing());
    }

    /** A violation at the exam's start; returns the start screen it goes back to, siren sounding. */
    private static ActivityController<MainActivity> violate() {
        // Setting multi-window before setup triggers the violation during creation.
        ActivityController<LockedWebViewActivity> exam = LockedWebViewActivityTest.startExam();
        shadowOf(exam.get()).setInMultiWindowMode(true);
        exam.setup();
        assertTrue(LockedWebViewActivity.mediaPlayer.isPlaying());
        // The start screen is built from the intent the violation fired, as Android would build
        // it.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(exam.get()).getNextStartedActivity()).setup();
    }

    @Test
    public void startScreenStopsTheSirenOnANewExamOrWhenClosed() {
        // The other class's setUp does not run here, so the siren source is registered by hand.
        LockedWebViewActivityTest.knowSiren();
        ActivityController<MainActivity> main = violate();
        MediaPlayer siren = LockedWebViewActivity.mediaPlayer;
        setBattery(main.get(), 100);
        main.windowFocusChanged(true);
        // Starting a new exam from the start screen releases the playing siren, reaching the END
        // state, and clears the static field.
        main.get().findViewById(R.id.btnMulaiUjian).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren).getState());
        assertNull(LockedWebViewActivity.mediaPlayer);

        main = violate();
        siren = LockedWebViewActivity.mediaPlayer;
        // Destroying the start screen releases the siren and clears the field in the same way.
        main.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren).getState());
        assertNull(LockedWebViewActivity.mediaPlayer);
    }
}
