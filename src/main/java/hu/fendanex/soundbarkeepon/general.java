/*
 * Static helpers used across the app. They give access to the DataHolder singleton, switch night
 * mode, and check installed packages, intents and battery optimization. They also split
 * "|"-separated strings, shorten text for display, validate lines and build MD5 hex digests. The
 * class holds no fields; dataHolder passes its context to DataHolder.getInstance.
 */
package hu.fendanex.soundbarkeepon;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Pattern;

public class general {

    public static DataHolder dataHolder(Context ctx) {
        return DataHolder.getInstance(ctx);
    }

    /**
     * Treats the string as a package name. getApplicationInfo throws NameNotFoundException when no
     * such package is installed, and that maps to false.
     */
    public static boolean isAppInstalled(Context ctx, String uri) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getApplicationInfo(uri, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Only battery optimization is checked.
     */
    public static boolean isServiceCanWork(Context ctx) {
        return general.isBatteryOptimizationDisabled(ctx);
    }

    public static void setNightMode(Context ctx, boolean setNight) {
        UiModeManager uiManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        // Before Android 6.0, night mode only takes effect in car or desk mode, so car mode is
        // enabled first on those versions.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) uiManager.enableCarMode(0);
        if(setNight) {
            uiManager.setNightMode(UiModeManager.MODE_NIGHT_YES);
        } else {
            uiManager.setNightMode(UiModeManager.MODE_NIGHT_NO);
        }
    }

    /**
     * Splits on a literal "|" and parses the piece at position; any value above 0 counts as true.
     * For "1|0|x", position 0 gives true and position 2 gives ifInvalid. Null, empty, out-of-range
     * or non-numeric input also gives ifInvalid.
     */
    public static boolean getSplit(String source, int position, boolean ifInvalid) {
        if(source==null) return ifInvalid;
        if(source.equals("")) return ifInvalid;
        String[] pieces = source.split(Pattern.quote("|"));
        for(int i = 0; i<pieces.length; i++) {
            if(i==position) {
                try {
                    return ( Integer.parseInt(pieces[i]) > 0 );
                } catch (NumberFormatException ignored) { }
            }
        }
        return ifInvalid;
    }

    /**
     * Same lookup, but returns the parsed int: "5|-3" at position 1 gives -3.
     */
    public static int getSplit(String source, int position, int ifInvalid) {
        if(source==null) return ifInvalid;
        if(source.equals("")) return ifInvalid;
        String[] pieces = source.split(Pattern.quote("|"));
        for(int i = 0; i<pieces.length; i++) {
            if(i==position) {
                try {
                    return Integer.parseInt(pieces[i]);
                } catch (NumberFormatException ignored) { }
            }
        }
        return ifInvalid;
    }

    /**
     * Unlike the number versions, an empty source is split too. "".split gives one empty piece, so
     * position 0 returns "" rather than ifInvalid.
     */
    public static String getSplit(String source, int position, String ifInvalid) {
        if(source==null) return ifInvalid;
        String[] pieces = source.split(Pattern.quote("|"));
        for(int i = 0; i<pieces.length; i++) {
            if(i==position) {
                return pieces[i];
            }
        }
        return ifInvalid;
    }

    /**
     * Strings that trim to up to 18 characters are returned trimmed. Longer ones keep 15 characters
     * plus "...", so "abcdefghijklmnopqrstu" becomes "abcdefghijklmno...".
     */
    public static String cutToOneLine(String line) {
        if (line.trim().length() <= 18) return line.trim();
        return line.trim().substring(0, 15) + "...";
    }

    public static boolean checkInputTextCustom(Context ctx, String input) {
        // every line of a non-empty input needs at least 3 characters
        if(input==null) return true;
        if(input.trim().isEmpty()) return true;
        // Only "\n" separates lines; a "\r" left over from "\r\n" stays in the line and is removed
        // by trim.
        String[] lines = input.split(Pattern.quote("\n"));
        for (int i = 0; i < lines.length; i++) {
            if(lines[i].trim().length() < 3) return false;
        }
        return true;
    }

    /**
     * A default match from resolveActivity is enough. Failing that, any activity listed by
     * queryIntentActivities counts.
     */
    public static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> apps;
        if(context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return true;
        }
        apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (apps.size() > 0);
    }

    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so the hash of non-ASCII text depends
            // on it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Each byte is masked to 0 to 255, so negative bytes don't sign-extend, and becomes
            // two lowercase hex digits; 16 bytes give 32 characters.
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The empty string is returned only when MD5 is not available.
        return "";
    }

    public static boolean isBatteryOptimizationDisabled(Context ctx) {
        // True when the system exempts this package from battery optimizations.
        return ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(ctx.getPackageName());
    }
}
