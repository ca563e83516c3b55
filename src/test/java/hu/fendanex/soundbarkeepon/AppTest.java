/*
 * Robolectric tests drive the app through its launcher activity, its buttons and switches, the
 * alarm manager and the sound service, then check stored preferences, the status text, the pending
 * alarm and the media player the service holds. setUp resets the static settings and the alarm and
 * media shadows before each test. The helpers find and start the launcher activity, click a view
 * and drain the main looper, and run whichever service the app last asked Android to start. A
 * pending alarm is checked by taking its trigger time minus the expected period and comparing that
 * with the current clock.
 */
package hu.fendanex.soundbarkeepon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Application app;
    /**
     * Shadow of the app's alarm manager: peekNextScheduledAlarm leaves the alarm queued, while
     * getNextScheduledAlarm removes it.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exact alarms are allowed by default, so a launch arms an alarm at once; tests that need
        // the permission page turn this off before launching.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // the host's decoder stand-in: every tone lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // DataHolder's settings are static and outlive a test: start each one from the defaults
        general.dataHolder(app).serviceEnable(true);
        general.dataHolder(app).setAlternateMode(false);
        general.dataHolder(app).setVolumeIsMax(false);
    }

    /** The activity that the manifest's launcher entry names, as Android starts it. */
    private ActivityController<? extends Activity> launcher() throws Exception {
        // The activity class comes from the package manager's launch intent rather than being
        // named, so the tests follow whatever the manifest declares; passing the intent lets the
        // activity see the same intent Android would give it.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start);
    }

    private MainActivity launch() throws Exception {
        // setup() runs the whole start-up sequence through resume; the cast fails if the launcher
        // entry is not MainActivity.
        return (MainActivity) launcher().setup().get();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper, so stored values, alarms and
        // dialogs exist before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the pending alarm is due period seconds from about now. */
    private void assertArmed(int period) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm armed", alarm);
        // Seconds are compared after integer division: for period 120 and an alarm set to fire at
        // now+120 s, due equals now. The window allows up to 5 s between arming and this check.
        long due = alarm.getTriggerAtMs() / 1000 - period;
        long now = System.currentTimeMillis() / 1000;
        assertTrue("due " + due + " now " + now, due <= now && due >= now - 5);
    }

    private int stored(String key) {
        // A default of -1 tells a missing key apart from a stored 0 or 1.
        return app.getSharedPreferences("hu.fendanex.soundbarkeepon", Context.MODE_PRIVATE).getInt(key, -1);
    }

    private void assertStatus(Activity activity, String text, int color) {
        TextView status = activity.findViewById(R.id.textViewServiceStatus);
        assertEquals(text, status.getText().toString());
        // Compares resolved colour values, because the view reports a colour int rather than a
        // resource id.
        assertEquals(app.getResources().getColor(color), status.getCurrentTextColor());
    }

    /** Runs the service that the app last asked Android to start. */
    private BackgroundSoundService runStartedService() {
        // Taking the next started service removes it from the shadow's queue, so each play click
        // needs its own call here.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(BackgroundSoundService.class.getName(), started.getComponent().getClassName());
        // Delivers the app's own intent to onStartCommand with flags 0 and start id 1, so the test
        // sees the player exactly as that start leaves it.
        return Robolectric.buildService(BackgroundSoundService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void launcherOpensSettingsScreen() throws Exception {
        // Set before launch so the switch is expected to show the stored value rather than its
        // default.
        general.dataHolder(app).setVolumeIsMax(true);
        MainActivity activity = launch();
        assertStatus(activity, "Service started", R.color.design_default_color_secondary);
        assertTrue(((Switch) activity.findViewById(R.id.switchVolumeMax)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switchAlternateMode)).isChecked());
        assertArmed(120);
        // With exact alarms allowed, the launcher must not open the permission page or any other
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alternateModeSwitchStoresRearmsAndPlaysSweep() throws Exception {
        MainActivity activity = launch();
        // Removes the alarm armed at launch, so the peek in assertArmed(60) can only find the
        // alarm armed after the switch.
        alarms.getNextScheduledAlarm();
        click(activity, R.id.switchAlternateMode);
        assertEquals(1, stored("alternateMode"));
        // Turning on alternate mode shortens the alarm period from 120 to 60 seconds.
        assertArmed(60);
        click(activity, R.id.buttonPlay);
        assertEquals(R.raw.sound20_20000, shadowOf(runStartedService().mediaPlayer).getSourceResId());
    }

    @Test
    public void volumeSwitchStoresAndPlaysAtFullVolume() throws Exception {
        MainActivity activity = launch();
        click(activity, R.id.buttonPlay);
        // Playback runs at half volume by default and at full volume once the switch is on.
        assertEquals(0.5f, shadowOf(runStartedService().mediaPlayer).getLeftVolume(), 0.001);
        click(activity, R.id.switchVolumeMax);
        assertEquals(1, stored("volumeIsMax"));
        click(activity, R.id.buttonPlay);
        assertEquals(1f, shadowOf(runStartedService().mediaPlayer).getRightVolume(), 0.001);
    }

    @Test
    public void stopAndStartButtonsSwitchTheService() throws Exception {
        // Disabled before launch, so the activity is expected to show the disabled status and arm
        // nothing.
        general.dataHolder(app).serviceEnable(false);
        MainActivity activity = launch();
        assertStatus(activity, "Service is disabled", R.color.design_default_color_error);
        assertNull(alarms.peekNextScheduledAlarm());
        click(activity, R.id.buttonStartAlarm);
        assertStatus(activity, "Service started", R.color.design_default_color_secondary);
        assertEquals(1, stored("serviceEnabled"));
        assertArmed(120);
        click(activity, R.id.buttonStopAlarm);
        assertStatus(activity, "Service is disabled", R.color.design_default_color_error);
        assertEquals(0, stored("serviceEnabled"));
    }

    @Test
    public void playButtonStartsServiceThatPlays() throws Exception {
        click(launch(), R.id.buttonPlay);
        assertTrue(runStartedService().mediaPlayer.isPlaying());
    }

    /** Checks that the system page that allows exact alarms was opened for this app. */
    private Intent assertAllowPageOpened(Activity activity) {
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no page opened", page);
        // The activity must open the page with request code 1 and a package URI for this app.
        assertEquals(1, page.requestCode);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, page.intent.getAction());
        assertEquals("package:" + app.getPackageName(), page.intent.getDataString());
        return page.intent;
    }

    @Test
    public void allowingExactAlarmsArmsAlarm() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity activity = launch();
        assertNull(alarms.peekNextScheduledAlarm());
        Intent page = assertAllowPageOpened(activity);
        // A cancelled result while exact alarms are still denied arms nothing. The same cancelled
        // result arms the alarm once they are allowed, so the activity re-checks the permission
        // itself instead of trusting the result code.
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertNull(alarms.peekNextScheduledAlarm());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertArmed(120);
    }

    @Test
    public void rationaleDialogExplainsThenAsksAgain() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<? extends Activity> controller = launcher();
        // Set after building the controller but before setup, so the rationale flag is already in
        // place when the activity is created.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SCHEDULE_EXACT_ALARM, true);
        Activity activity = controller.setup().get();
        // When a rationale is due, no page opens until the dialog's positive button is pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.disabled_alarm), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertAllowPageOpened(activity);
    }

    @Test
    public void alarmStartsServiceAndArmsNextOnlyWhileEnabled() throws Exception {
        MainActivity activity = launch();
        // Firing the alarm sends its pending intent; idling lets the receiver start the service
        // and arm the next alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(runStartedService().mediaPlayer.isPlaying());
        assertArmed(120);

        // After stopping, a fired alarm must neither start the service nor arm another alarm.
        click(activity, R.id.buttonStopAlarm);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void servicePlaysConfiguredToneUnlessMusicIsActive() {
        ServiceController<BackgroundSoundService> controller = Robolectric.buildService(BackgroundSoundService.class).create();
        BackgroundSoundService service = controller.get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // While other audio is reported active, a start command must not play.
        shadowOf(audio).setIsMusicActive(true);
        controller.startCommand(0, 1);
        assertFalse(service.mediaPlayer.isPlaying());

        shadowOf(audio).setIsMusicActive(false);
        // A new start id, as Android gives one to each later start of the same service.
        controller.startCommand(0, 2);
        assertTrue(service.mediaPlayer.isPlaying());
        // With alternate mode off, the service plays the single tone at half volume.
        assertEquals(R.raw.sound20000, shadowOf(service.mediaPlayer).getSourceResId());
        assertEquals(0.5f, shadowOf(service.mediaPlayer).getLeftVolume(), 0.001);

        general.dataHolder(app).setAlternateMode(true);
        controller.startCommand(0, 3);
        assertEquals(R.raw.sound20_20000, shadowOf(service.mediaPlayer).getSourceResId());
        // A direct call with a null intent still returns START_STICKY, so Android restarts the
        // service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 4));

        MediaPlayer player = service.mediaPlayer;
        // Destroying the service must release the player (END state) and clear the field.
        controller.destroy();
        assertNull(service.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
