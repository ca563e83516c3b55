package hu.fendanex.soundbarkeepon;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
        textViewServiceStatus = (TextView)findViewById(R.id.textViewServiceStatus);
        switchAlternateMode = (Switch) findViewById(R.id.switchAlternateMode);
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
        switchVolumeMax = (Switch) findViewById(R.id.switchVolumeMax);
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
     * Scheduling is attempted even when the permission check fails. The check only prompts the
     * user.
     */
    public void setAlarm() {
        if(!checkAlarmPermission()) {
            Log.d("startAlarm","no Alarm permission");
            Log.d("startAlarm","but start try to start Alarm");
        }
        AlarmReceiver alarm = new AlarmReceiver();
        alarm.setAlarm(MainActivity.this);
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it shows a rationale
     * dialog or requests the permission, and returns false at once. The user's answer arrives
     * later in onRequestPermissionsResult.
     */
    public boolean checkAlarmPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SCHEDULE_EXACT_ALARM) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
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
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.SCHEDULE_EXACT_ALARM}, MY_PERMISSIONS_REQUEST_ALARM);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SCHEDULE_EXACT_ALARM}, MY_PERMISSIONS_REQUEST_ALARM);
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
