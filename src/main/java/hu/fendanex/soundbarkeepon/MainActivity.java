package hu.fendanex.soundbarkeepon;

import android.Manifest;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Settings screen. Each change is saved through DataHolder, the next alarm is rescheduled from
 * now, and the view is redrawn from the stored values.
 */
public class MainActivity extends AppCompatActivity {

    private static final int MY_PERMISSIONS_REQUEST_ALARM = 1;
    private Switch switchVolumeMax;
    private Switch switchAlternateMode;
    private TextView textViewServiceStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Arms the alarm on every launch while the service is enabled. The PendingIntent is
        // identical each time, so a pending alarm is replaced rather than duplicated.
        this.setAlarm();
        textViewServiceStatus = findViewById(R.id.textViewServiceStatus);
        switchAlternateMode = findViewById(R.id.switchAlternateMode);
        switchAlternateMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean alternateMode = ((Switch) view).isChecked();
                general.dataHolder(MainActivity.this).setAlternateMode(alternateMode);
                // Rescheduling makes a changed period count from now instead of from the previous
                // alarm.
                MainActivity.this.setAlarm();
                refreshView();
            }
        });
        switchVolumeMax = findViewById(R.id.switchVolumeMax);
        switchVolumeMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean volumeIsMax = ((Switch) view).isChecked();
                general.dataHolder(MainActivity.this).setVolumeIsMax(volumeIsMax);
                MainActivity.this.setAlarm();
                refreshView();
            }
        });

        general.setNightMode(this,true);

        refreshView();
    }

    /**
     * The switches are redrawn from stored settings rather than their own state, so they always
     * mirror what was saved.
     */
    private void refreshView() {
        switchVolumeMax.setChecked(general.dataHolder(this).getVolumeIsMax());
        switchAlternateMode.setChecked(general.dataHolder(this).getAlternateMode());
        textViewServiceStatus.setText(general.dataHolder(this).serviceEnabled() ? "Service started" : "Service is disabled");
        textViewServiceStatus.setTextColor(this.getResources().getColor(general.dataHolder(this).serviceEnabled() ? R.color.design_default_color_secondary : R.color.design_default_color_error));
    }

    public void PlayBackgroundSound(View view) {
        startService(new Intent(this, BackgroundSoundService.class));
    }

    /**
     * Scheduling waits until exact alarms are allowed: the check prompts the user, and the alarm
     * is armed once they come back allowed.
     */
    public void setAlarm() {
        if(!checkAlarmPermission()) {
            Log.d("startAlarm","no Alarm permission");
            return;
        }
        new AlarmReceiver().setAlarm(this);
    }

    /**
     * Returns true only if exact alarms are allowed (always before Android 12). Otherwise it shows
     * a rationale dialog or opens the system page that allows them, and returns false at once. The
     * user comes back from that page in onActivityResult.
     */
    public boolean checkAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms()) {
            // Permission is not granted
            Intent allowPage = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()));
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SCHEDULE_EXACT_ALARM)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(R.string.disabled_alarm))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivityForResult(allowPage, MY_PERMISSIONS_REQUEST_ALARM);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                startActivityForResult(allowPage, MY_PERMISSIONS_REQUEST_ALARM);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Schedules again once the user grants the permission.
                    this.setAlarm();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The system page returns no answer: schedules again if exact alarms are allowed now.
        if (requestCode == MY_PERMISSIONS_REQUEST_ALARM && ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms()) {
            this.setAlarm();
        }
    }

    public void clickButton(View view) {
        switch (view.getId()) {
            case R.id.buttonStartAlarm:
                general.dataHolder(this).serviceEnable(true);
                this.setAlarm();
                break;
            case R.id.buttonStopAlarm:
                // This only clears the flag. A pending alarm still fires, but AlarmReceiver then
                // returns without playing or rescheduling.
                general.dataHolder(this).serviceEnable(false);
                break;
        }
        refreshView();
    }
}
