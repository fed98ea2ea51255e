/*
 * Entry screen that refuses to start the exam while the window is in multi-window mode, lacks
 * focus, or the battery is below 30%. When all checks pass, it stops any alarm left by a
 * violation, measures its own window and passes that size as extras to LockedWebViewActivity, then
 * finishes. onResume disables the start button in multi-window mode and shows a dialog that cannot
 * be dismissed; its recheck button runs onResume again. The alarm player is the static field
 * shared with LockedWebViewActivity.
 */
package com.example.seb;

import static com.example.seb.LockedWebViewActivity.mediaPlayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private Button btnMulaiUjian;
    private AlertDialog multiWindowDialog;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 🔥 Matikan fitur screenshot dan screen recording
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        setContentView(R.layout.activity_main);

        btnMulaiUjian = findViewById(R.id.btnMulaiUjian);
        btnMulaiUjian.setOnClickListener(v -> {

            // Cegah user masuk kalau masih split screen
            if (isMultiWindowNow()) {
                showMultiWindowDialog();
                return;
            }

            // Cegah user kalau belum fokus penuh
            if (!hasWindowFocus()) {
                Toast.makeText(this, "Pastikan layar aplikasi berada di fokus penuh sebelum memulai ujian.", Toast.LENGTH_LONG).show();
                return;
            }

            // Cek baterai sebelum lanjut
            int level = getBatteryLevel();
            // getBatteryLevel returns a percentage, so 29 is refused and 30 is accepted.
            if (level < 30) {
                Toast.makeText(this, "Baterai minimal 30%, silahkan isi baterai terlebih dahulu", Toast.LENGTH_LONG).show();
                return;
            }

            // === HENTIKAN SIRINE JIKA ADA YANG AKTIF ===
            stopSirine();

            // === REKAM UKURAN LAYAR AWAL UNTUK HALAMAN UJIAN ===
            View decorView = getWindow().getDecorView();
            // By the time the button is clicked the decor view has been laid out, so this is
            // normally the real window size. Display metrics are only a fallback.
            int initW = decorView.getWidth();
            if (initW <= 0) {
                initW = getResources().getDisplayMetrics().widthPixels;
            }

            int initH = decorView.getHeight();
            if (initH <= 0) {
                initH = getResources().getDisplayMetrics().heightPixels;
            }

            Intent intent = new Intent(MainActivity.this, LockedWebViewActivity.class);
            intent.putExtra("INIT_WIDTH", initW);
            intent.putExtra("INIT_HEIGHT", initH);
            startActivity(intent);
            // Finishing removes this screen from the back stack once the exam starts.
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Kalau sedang multiwindow, tombol disable
        if (isMultiWindowNow()) {
            // The button is disabled, but the click handler still checks multi-window in case the
            // state changes before onResume runs again.
            btnMulaiUjian.setEnabled(false);
            btnMulaiUjian.setText("Matikan Mode Multi-Window");
            showMultiWindowDialog();
        } else {
            btnMulaiUjian.setEnabled(true);
            btnMulaiUjian.setText("Mulai Ujian");
            if (multiWindowDialog != null && multiWindowDialog.isShowing()) {
                multiWindowDialog.dismiss();
            }
        }
    }

    // === Cek apakah aplikasi sedang dalam mode multiwindow ===
    private boolean isMultiWindowNow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return isInMultiWindowMode();
        }
        return false;
    }

    // === Tampilkan dialog agar user matikan mode multiwindow ===
    private void showMultiWindowDialog() {
        // Prevents stacking a second dialog when both onResume and the click handler call this
        // method.
        if (multiWindowDialog != null && multiWindowDialog.isShowing()) return;

        multiWindowDialog = new AlertDialog.Builder(this)
                .setTitle("Mode Multi-Window Aktif")
                .setMessage("Matikan mode layar terpisah / multi-window terlebih dahulu agar ujian berjalan penuh.")
                .setCancelable(false)
                .setPositiveButton("Cek Ulang", (dialog, which) -> {
                    // Dismissed first, so that onResume can show a new dialog if still needed.
                    dialog.dismiss();
                    onResume();
                })
                .setNegativeButton("Keluar", (dialog, which) -> finish())
                .show();
    }

    // === Cek level baterai ===
    private int getBatteryLevel() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        // If the battery service is unavailable, 100 is returned so the battery check passes.
        return bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 100;
    }

    // === Method untuk stop dan release sirine ===
    private void stopSirine() {
        // Clears the static player shared with LockedWebViewActivity, so the alarm stops here even
        // though another activity started it.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Jaga-jaga jika aktivitas dihancurkan saat sirine masih bunyi
        stopSirine();
    }
}
