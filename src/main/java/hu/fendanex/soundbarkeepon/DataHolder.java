/*
 * Holds three user settings as static 0/1 ints, saved in a SharedPreferences file named after the
 * package. It derives the tone, the alarm period and the volume from them. getInstance has to run
 * first: it stores the context that saveData and loadData use, and it loads the saved values once
 * per process. Each setter writes only its own key right after changing the value.
 */
package hu.fendanex.soundbarkeepon;

import android.content.Context;
import android.content.SharedPreferences;

public class DataHolder {

    /**
     * Defaults used until loadData runs, and also the fallbacks for keys that were never saved.
     */
    private static int serviceEnabled = 1; // 1 if true, 0 if false
    private static int alternateMode = 0; // 1 if true, 0 if false
    private static int volumeIsMax = 0; // 1 if true, 0 if false
    /**
     * Context from the latest getInstance call; every later call replaces it.
     */
    private static Context ctx;
    private static final DataHolder holder = new DataHolder();
    private static boolean loaded = false;

    public boolean serviceEnabled() {
        return serviceEnabled==1;
    }

    public void serviceEnable(boolean enable) {
        serviceEnabled = (enable?1:0);
        this.saveData("serviceEnabled");
    }

    public boolean getAlternateMode() {
        return alternateMode==1;
    }

    public void setAlternateMode(boolean alternate) {
        alternateMode = (alternate?1:0);
        this.saveData("alternateMode");
    }

    public boolean getVolumeIsMax() {
        return volumeIsMax==1;
    }

    public void setVolumeIsMax(boolean vol) {
        volumeIsMax = (vol?1:0);
        this.saveData("volumeIsMax");
    }

    public int getSoundFile() {
        return this.getAlternateMode()?R.raw.sound20_20000:R.raw.sound20000;
    }

    public int getPeriod() {
        // Seconds between alarms: 60 in alternate mode, otherwise 120.
        return this.getAlternateMode()?60:120;
    }

    public int getVolume() {
        // A percentage that BackgroundSoundService turns into a 0.0 to 1.0 gain.
        return this.getVolumeIsMax()?100:50;
    }

    public static void saveData(){
        saveData("");
    }

    public static void saveData(String save_only_this_key) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // An empty key means all three values are written.
        boolean save_all = save_only_this_key.isEmpty();
        if(save_all || save_only_this_key.equals("serviceEnabled")) {
            editor.putInt("serviceEnabled",serviceEnabled);
        }
        if(save_all || save_only_this_key.equals("alternateMode")) {
            editor.putInt("alternateMode",alternateMode);
        }
        if(save_all || save_only_this_key.equals("volumeIsMax")) {
            editor.putInt("volumeIsMax",volumeIsMax);
        }
        // apply writes to disk asynchronously.
        editor.apply();
    }

    private static void loadData() {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        serviceEnabled = prefs.getInt("serviceEnabled", serviceEnabled);
        alternateMode = prefs.getInt("alternateMode", alternateMode);
        volumeIsMax = prefs.getInt("volumeIsMax", volumeIsMax);

        // Later getInstance calls skip the reload and keep the in-memory values.
        loaded = true;
    }

    public static DataHolder getInstance(Context ctx) {
        DataHolder.ctx = ctx;
        if(!loaded) loadData();
        return holder;
    }

}
