/*
 * Tests the static helpers in general against the Robolectric application context. They cover
 * reading bar-separated fields as boolean, int or string with a fallback, trimming text to one
 * short line, a check on multi-line input, package-manager queries, night-mode switching, the
 * battery-optimization check and hex digest formatting.
 */
package hu.fendanex.soundbarkeepon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void getSplitReadsBarSeparatedFields() {
        // Field 0 is "1" and reads true even though the default is false, and field 1 is "0" and
        // reads false even though the default is true. A non-numeric field, an empty trailing
        // field, empty input and null input all yield true when the default is true.
        assertTrue(general.getSplit("1|0|x", 0, false));
        assertFalse(general.getSplit("1|0|x", 1, true));
        assertTrue(general.getSplit("1|0|x", 2, true));
        assertTrue(general.getSplit("1|", 1, true));
        assertTrue(general.getSplit("", 0, true));
        assertTrue(general.getSplit(null, 0, true));

        // Int fields accept negatives; the non-numeric "x" and the empty input fall back to the
        // default 7.
        assertEquals(-2, general.getSplit("5|-2", 1, 0));
        assertEquals(7, general.getSplit("5|x", 1, 7));
        assertEquals(7, general.getSplit("", 0, 7));

        assertEquals("b", general.getSplit("a|b", 1, "z"));
        // Empty input returns the empty string at index 0 instead of the default, whereas an index
        // past the last field and null input give the default.
        assertEquals("", general.getSplit("", 0, "z"));
        assertEquals("z", general.getSplit("a|b", 2, "z"));
        assertEquals("z", general.getSplit(null, 0, "z"));
    }

    @Test
    public void textRules() {
        // Input is trimmed first. Up to 18 characters are kept whole, while the 21-character input
        // becomes its first 15 characters plus "...", 18 in all. Trailing spaces do not count
        // towards the limit.
        assertEquals("abc", general.cutToOneLine(" abc "));
        assertEquals("abcdefghijklmnopqr", general.cutToOneLine("abcdefghijklmnopqr"));
        assertEquals("abcdefghijklmno...", general.cutToOneLine("abcdefghijklmnopqrstu"));
        assertEquals("abc", general.cutToOneLine("abc                    "));
        assertEquals("abcdefghijklmnopq", general.cutToOneLine("  abcdefghijklmnopq  "));

        // Null input, blank lines, and a second line that begins with a space all pass; "abc\nxy
        // ", which ends in a space, fails.
        assertTrue(general.checkInputTextCustom(app, null));
        assertTrue(general.checkInputTextCustom(app, " \n "));
        assertTrue(general.checkInputTextCustom(app, "abc\n xyz"));
        assertFalse(general.checkInputTextCustom(app, "abc\nxy "));
    }

    @Test
    public void packageQueries() {
        // The app's own package counts as installed and its launch intent as callable; an unknown
        // package or action does not.
        assertTrue(general.isAppInstalled(app, app.getPackageName()));
        assertFalse(general.isAppInstalled(app, "no.such.app"));
        assertTrue(general.isCallable(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        assertFalse(general.isCallable(app, new Intent("no.such.ACTION")));
    }

    @Test
    public void setNightModeSwitchesUiMode() {
        UiModeManager ui = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        general.setNightMode(app, true);
        assertEquals(UiModeManager.MODE_NIGHT_YES, ui.getNightMode());
        general.setNightMode(app, false);
        assertEquals(UiModeManager.MODE_NIGHT_NO, ui.getNightMode());
    }

    @Test
    public void isServiceCanWorkFollowsBatteryOptimization() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // isServiceCanWork follows the package's exemption from battery optimization in both
        // directions.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(general.isServiceCanWork(app));
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertFalse(general.isServiceCanWork(app));
    }

    @Test
    public void md5GivesTwoHexDigitsPerByte() {
        // Each digest is 32 lowercase hex characters, two per byte; the second keeps its leading
        // zero.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", general.md5(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", general.md5("a"));
    }
}
