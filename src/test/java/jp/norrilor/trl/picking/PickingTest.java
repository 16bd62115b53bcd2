/*
 * Checks the picking screen with a keyboard-style reader: each test seeds a .dat progress file for
 * slip A001, opens the slip, types codes into txtBarcode with Enter and reads back each row's
 * count text and colour. Settings come from the preferences before the open, or are changed
 * afterwards by writing the activity's fields directly, which skips the settings screen. The .dat
 * lines compared here carry kind, barcode, quantity, time stamp, terminal number and operator,
 * ending in CR+LF.
 */
package jp.norrilor.trl.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The picking list and its filters, scans with a reader, manual edit. */
@RunWith(RobolectricTestRunner.class)
public class PickingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(tmp.newFolder("sync"));
        // Apple carries a fourth field, Fragile, which shows as an extra text in its row; Pear and
        // Plum have none, so their rows are one text shorter.
        phone.slip("A001.txt", "4901,2,Apple,Fragile\n4902,3,Pear\n4903,1,Plum\n", "UTF-8");
        // Device 1 is the barcode reader, so no camera permission is asked on open; terminal 007
        // and operator pk end each line this screen records.
        phone.prefs.edit().putInt("Device", 1).putString("TerminalNo", "007").putString("Operator", "pk").commit();
    }

    /** Opens slip A001 with the given .dat lines already recorded. */
    private void open(String dat) throws Exception {
        // Written before the start so the open replays it; an empty string still leaves an
        // existing, empty file, which the unknown-code test compares against.
        Files.write(phone.dat("A001").toPath(), dat.getBytes());
        phone.startWithFolder();
        phone.tap(R.id.lstPicking, 0);
    }

    private void scan(String code) {
        phone.type((EditText) phone.view(R.id.txtBarcode), code);
    }

    /** Each shown row as barcode and count, with the count's colour. */
    private List<String> shown() {
        ListView list = phone.list(R.id.lstPicking);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The count label's background must be a ColorDrawable or the cast fails; the mask
            // drops alpha so the colour prints as six hex digits.
            int color = ((ColorDrawable) list.getAdapter().getView(i, null, list).findViewById(R.id.lblItemCount).getBackground()).getColor();
            List<String> row = phone.row(R.id.lstPicking, i);
            // First and last texts are taken so rows with or without the extra field line up as
            // barcode, count, colour.
            rows.add(row.get(0) + " " + row.get(row.size() - 1) + " " + String.format("%06x", color & 0xffffff));
        }
        return rows;
    }

    private String datText() throws Exception {
        return new String(Files.readAllBytes(phone.dat("A001").toPath()));
    }

    @Test
    public void listShowsEachItemAndTheFiltersKeepInStep() throws Exception {
        // Replay gives Apple 1 of 2, Pear 0 of 3, Plum 2 of 1; the expected colours are ffff99 for
        // a part count, eeeeee for none, 00ff00 for over the plan and 99ff99 for exactly the plan.
        open("Addition,4901,1,2026/12/01 10:00:00,001,op\r\nAddition,4903,2,2026/12/01 10:00:00,001,op\r\n");
        assertEquals(Arrays.asList("4901", "Apple", "Fragile", "1/2"), phone.row(R.id.lstPicking, 0));
        assertEquals(Arrays.asList("4902", "Pear", "0/3"), phone.row(R.id.lstPicking, 1));
        assertEquals(Arrays.asList("4901 1/2 ffff99", "4902 0/3 eeeeee", "4903 2/1 00ff00"), shown());

        // Completed lists only Plum, so an over count counts as completed; Working lists the two
        // still short.
        phone.click(R.id.lblCompleted);
        assertEquals(Arrays.asList("4903 2/1 00ff00"), shown());
        phone.click(R.id.lblWorking);
        assertEquals(Arrays.asList("4901 1/2 ffff99", "4902 0/3 eeeeee"), shown());
        // Bringing Apple to 2/2 drops it from the Working filter at once, without choosing the
        // filter again.
        scan("4901");
        assertEquals(Arrays.asList("4902 0/3 eeeeee"), shown());
        phone.click(R.id.lblAll);
        assertEquals(Arrays.asList("4901 2/2 99ff99", "4902 0/3 eeeeee", "4903 2/1 00ff00"), shown());
    }

    @Test
    public void scanCountsOneAndRecordsIt() throws Exception {
        open("");
        scan("4902");
        assertEquals("4902 1/3 ffff99", shown().get(1));
        // Only the time stamp varies, so the regex pins every other field of the one new line.
        assertTrue(datText(), datText().matches("Addition,4902,1,\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d,007,pk\r\n"));
        assertEquals("", phone.text(R.id.txtBarcode));
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        open("");
        scan("9999");
        assertEquals("This barcode is not on the slip.", phone.message());
        assertEquals("", datText());
    }

    @Test
    public void overQuantityIsRefusedOrConfirmedByTheSetting() throws Exception {
        // OverQty 0 refuses a count past the plan outright; Plum's plan is 1, so the second scan
        // is the one refused and the row stays 1/1.
        phone.prefs.edit().putString("OverQty", "0").commit();
        open("");
        scan("4903");
        scan("4903");
        assertEquals("The quantity exceeds the planned quantity.", phone.message());
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("4903 1/1 99ff99", shown().get(2));

        // Setting the field on the live activity changes the rule without reopening; with 1 the
        // same over scan asks, and OK records 2/1.
        phone.activity.mstrOverQty = "1";
        scan("4903");
        assertEquals("The quantity exceeds the planned quantity.\nRegister it anyway?", phone.message());
        phone.ok();
        assertEquals("4903 2/1 00ff00", shown().get(2));
    }

    @Test
    public void quantityModesAddOrReplaceTheTypedNumber() throws Exception {
        // QtyMode 1 asks for a number after each scan and adds it: 2 then 1 gives 3/3.
        phone.prefs.edit().putString("QtyMode", "1").commit();
        open("");
        scan("4902");
        assertEquals("Quantity to add", ((android.widget.TextView) phone.dialog().findViewById(R.id.lblQtyCaption)).getText().toString());
        phone.type(phone.input(), "2");
        scan("4902");
        phone.type(phone.input(), "1");
        assertEquals("4902 3/3 99ff99", shown().get(1));

        // Mode 2 replaces the count with the typed number, 3 becomes 1, and records a Replacement
        // line.
        phone.activity.mstrQtyMode = "2";
        scan("4902");
        phone.type(phone.input(), "1");
        assertEquals("4902 1/3 ffff99", shown().get(1));
        assertTrue(datText(), datText().endsWith(",007,pk\r\n") && datText().contains("\r\nReplacement,4902,1,"));
    }

    @Test
    public void typedQuantityIsCheckedAgainstThePlan() throws Exception {
        phone.prefs.edit().putString("QtyMode", "1").putString("OverQty", "0").commit();
        // Pear starts at 2 of 3; adding 2 would make 4, above the plan, so it is refused and the
        // row stays 2/3, while replacing with 3 equals the plan and is taken.
        open("Addition,4902,2,2026/12/01 10:00:00,001,op\r\n");
        scan("4902");
        phone.type(phone.input(), "2");
        assertEquals("The quantity exceeds the planned quantity.", phone.message());
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("4902 2/3 ffff99", shown().get(1));

        phone.activity.mstrQtyMode = "2";
        scan("4902");
        phone.type(phone.input(), "3");
        assertEquals("4902 3/3 99ff99", shown().get(1));
    }

    @Test
    public void typedTextThatIsNotANumberIsRefused() throws Exception {
        phone.prefs.edit().putString("QtyMode", "1").commit();
        open("");
        scan("4902");
        EditText qty = phone.input();
        phone.type(qty, "x");
        assertEquals("The quantity is not a number.", phone.message());
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        // After the message is dismissed the quantity dialog is still on top with the same field,
        // so the user can type again.
        assertTrue(phone.dialog() != null && phone.input() == qty);
    }

    @Test
    public void manualEditReplacesTheEntryOnlyWhenAllowed() throws Exception {
        phone.prefs.edit().putString("OverQty", "0").commit();
        open("Addition,4902,2,2026/12/01 10:00:00,001,op\r\n");
        // Tapping a row opens a quantity dialog even in count-one mode; 4 is over Pear's plan of 3
        // and refused, and unlike the non-number case dismissing the message closes the dialog
        // too.
        phone.tap(R.id.lstPicking, 1);
        phone.type(phone.input(), "4");
        assertEquals("The quantity exceeds the planned quantity.", phone.message());
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(phone.dialog());
        phone.tap(R.id.lstPicking, 1);
        // An accepted manual edit replaces the count, 2 becomes 1, and is recorded as Replacement.
        phone.type(phone.input(), "1");
        assertEquals("4902 1/3 ffff99", shown().get(1));
        assertTrue(datText().endsWith(",007,pk\r\n") && datText().contains("\r\nReplacement,4902,1,"));

        // With manual edit set to 0 a tap on a row opens nothing.
        phone.activity.mstrManualEdit = "0";
        phone.tap(R.id.lstPicking, 1);
        assertNull(phone.dialog());
    }
}
