/*
 * Checks the settings screen, which opens on a first start with no shared folder chosen: the
 * version label, the nine rows and their defaults, and how text and single-choice rows save to the
 * preferences. Refused input is checked through the NG sound, read from the activity's private
 * SoundPool, and through the vibrator's shadow.
 */
package jp.norrilor.trl.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.SoundPool;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The start, the settings screen and its rows, the feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(tmp.newFolder("sync"));
        phone.start();
    }

    private SoundPool sounds() {
        // Read by reflection from the private field mSound; renaming that field breaks these
        // tests.
        return ReflectionHelpers.getField(phone.activity, "mSound");
    }

    @Test
    public void firstStartShowsTheVersionAndOpensTheNineSettingRows() {
        assertEquals("Ver1.1.2", phone.text(R.id.lblVersion));
        assertEquals(9, phone.list(R.id.lstSetting).getCount());
        assertEquals(Arrays.asList("Terminal no.", "001"), phone.row(R.id.lstSetting, 1));
        assertEquals(Arrays.asList("Operator", "Not set"), phone.row(R.id.lstSetting, 2));
        ListView list = phone.list(R.id.lstSetting);
        TextView operator = list.getAdapter().getView(2, null, list).findViewById(R.id.lblValue);
        // An operator still unset is shown in red.
        assertEquals(Color.RED, operator.getCurrentTextColor());
        assertEquals(Arrays.asList("Encoding", "UTF-8"), phone.row(R.id.lstSetting, 3));
        assertEquals(Arrays.asList("Line ending", "CR+LF"), phone.row(R.id.lstSetting, 4));
        assertEquals(Arrays.asList("Quantity mode", "Count 1 per scan"), phone.row(R.id.lstSetting, 7));
        assertEquals(Arrays.asList("Reading device", "Camera"), phone.row(R.id.lstSetting, 8));
        MainActivity app = phone.activity;
        // Putting the three sound ids in a set checks that they are all different.
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(app.mSoundOK, app.mSoundNG, app.mSoundRead)).size());
    }

    @Test
    public void terminalNumberIsSavedPaddedAndZeroIsRefusedWithTheNgFeedback() {
        phone.tap(R.id.lstSetting, 1);
        // Zero is refused: the dialog stays open, the NG sound plays and the phone vibrates for
        // 500 ms, ten times the 50 ms of a good scan.
        phone.type(phone.input(), "0");
        assertNotNull(phone.dialog());
        assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.ng));
        Vibrator vibrator = phone.activity.getSystemService(Vibrator.class);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // 7 is accepted and saved padded to three digits as 007.
        phone.input().setText("7");
        phone.ok();
        assertNull(phone.dialog());
        assertEquals("007", phone.prefs.getString("TerminalNo", null));
        assertEquals(Arrays.asList("Terminal no.", "007"), phone.row(R.id.lstSetting, 1));
    }

    @Test
    public void operatorIsSavedWithoutCommas() {
        phone.tap(R.id.lstSetting, 2);
        // The comma is removed, a,b saved as ab; the operator is written as a comma-separated
        // field of each .dat line.
        phone.input().setText("a,b");
        phone.ok();
        assertEquals("ab", phone.prefs.getString("Operator", null));
        assertEquals(Arrays.asList("Operator", "ab"), phone.row(R.id.lstSetting, 2));
    }

    @Test
    public void singleChoiceRowsSaveTheChosenIndex() {
        phone.tap(R.id.lstSetting, 4);
        phone.choose(2);
        // The chosen index is saved as the string 2, shown as LF.
        assertEquals("2", phone.prefs.getString("CrLf", null));
        assertEquals(Arrays.asList("Line ending", "LF"), phone.row(R.id.lstSetting, 4));

        phone.tap(R.id.lstSetting, 8);
        phone.choose(1);
        // Reading device is saved as an int, not a string, so it must be read with getInt.
        assertEquals(1, phone.prefs.getInt("Device", 0));
        assertEquals(Arrays.asList("Reading device", "Barcode reader"), phone.row(R.id.lstSetting, 8));
    }
}
