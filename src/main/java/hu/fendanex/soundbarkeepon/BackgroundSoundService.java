/*
 * Plays a short tone for each start command from AlarmReceiver or MainActivity, unless other audio
 * is already playing. load reads the tone from DataHolder and builds a new MediaPlayer only when
 * the tone changed. onStartCommand sets the volume and starts playback.
 */
package hu.fendanex.soundbarkeepon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays the configured tone once per start command. The player is kept between starts and freed
 * when the configured file changes and in onDestroy.
 */
public class BackgroundSoundService extends Service {

    MediaPlayer mediaPlayer = null;
    /**
     * Raw resource id of the tone mediaPlayer holds; it is 0 before the first load.
     */
    int loadedFile = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        this.load();
        Log.d("onCreate()","After service created");
    }

    private void load(){
        int soundFile = general.dataHolder(this).getSoundFile();
        Log.d("mediaPlayer","File to play: "+soundFile);
        // Keeps the existing player when the configured file is unchanged, so repeated starts do
        // not recreate it.
        if(mediaPlayer!=null && loadedFile == soundFile) return;
        if(mediaPlayer!=null) mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, soundFile);
        mediaPlayer.setLooping(false);
        loadedFile = soundFile;
        Log.d("mediaPlayer","Loaded file: "+loadedFile);
    }

    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        // Skipping while music is active keeps the tone out of other playback. AlarmReceiver still
        // schedules the next alarm in that case.
        if(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
            Log.d("mediaPlayer","Not starting, already playing something");
        } else {
            // Loads again here because alternate mode can change which tone is configured between
            // starts.
            this.load();
            int volume = general.dataHolder(this).getVolume();
            // volume is a percentage, the player expects 0.0 - 1.0
            mediaPlayer.setVolume(volume / 100f, volume / 100f);
            mediaPlayer.start();
            Log.d("mediaPlayer","Playing "+loadedFile+" with volume "+volume+"% in the Background");
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public void onDestroy() {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLowMemory() {

    }
}
