/*
 * Checks the slip list and a slip's life: choosing the shared folder, listing .txt slips with
 * their state, clearing, opening with replay of the .dat progress, committing to a .ret file and
 * going back. State comes from files: a .dat in app storage means Working, a .ret in the shared
 * folder means Completed, neither means Waiting. Each test writes these files before the start,
 * then drives the screens through Phone.
 */
package jp.norrilor.trl.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The shared folder, the slip list, clear, open, commit, back. */
@RunWith(RobolectricTestRunner.class)
public class SlipTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(tmp.newFolder("sync"));
        // Device 1 is the barcode reader, so opening a slip needs no camera permission; the
        // camera-mode test sets 0 to see the request.
        phone.prefs.edit().putInt("Device", 1).commit();
    }

    /** The state shown in a row of the slip list. */
    private String state(int position) {
        // The third text of a slip row is its state.
        return phone.row(R.id.lstPicking, position).get(2);
    }

    @Test
    public void chosenFolderIsSavedPersistedAndKeptAcrossARestart() {
        phone.start();
        phone.chooseFolder();
        String uri = phone.provider.treeUri(phone.folder).toString();
        // The tree URI is kept in FilesFolder and shown in row 0 as the folder path, /sync.
        assertEquals(uri, phone.prefs.getString("FilesFolder", null));
        assertEquals("/sync", phone.row(R.id.lstSetting, 0).get(1));
        // The grant appears among the persisted URI permissions, so it stays usable after a
        // restart.
        assertEquals(uri, phone.activity.getContentResolver().getPersistedUriPermissions().get(0).getUri().toString());

        // After a full teardown the new start opens on the slip list, not settings, with the
        // folder read back.
        phone.controller.pause().stop().destroy();
        phone.start();
        assertNotNull(phone.view(R.id.lstPicking));
        assertEquals(uri, phone.activity.mstrFilesFolder);
    }

    @Test
    public void slipListShowsEachSlipWithItsState() throws Exception {
        File a001 = phone.slip("A001.txt", "4901\n", "UTF-8");
        phone.slip("B002.txt", "4901\n", "UTF-8");
        Files.write(phone.dat("B002").toPath(), "Addition,4901,1,2026/12/01 10:00:00,001,\r\n".getBytes());
        phone.dat("B002").setLastModified(1600000000000L);
        phone.slip("C003.txt", "4901\n", "UTF-8");
        // The date shown is the last-modified time of the file that decides the state: the .txt
        // for Waiting, the .dat for Working, the .ret for Completed.
        phone.slip("C003.ret", "", "UTF-8").setLastModified(1700000000000L);
        // Files that are not .txt are left out, so three rows, not four.
        phone.slip("notes.csv", "", "UTF-8");
        phone.startWithFolder();

        assertEquals(3, phone.list(R.id.lstPicking).getCount());
        assertEquals(View.GONE, phone.view(R.id.lblNoList).getVisibility());
        Map<String, List<String>> rows = new HashMap<>();
        // Rows are keyed by slip name because the order of the list is not asserted.
        for (int i = 0; i < 3; i++) rows.put(phone.row(R.id.lstPicking, i).get(0), phone.row(R.id.lstPicking, i));
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        assertEquals(Arrays.asList("A001", format.format(a001.lastModified()), "Waiting"), rows.get("A001"));
        assertEquals(Arrays.asList("B002", format.format(1600000000000L), "Working"), rows.get("B002"));
        assertEquals(Arrays.asList("C003", format.format(1700000000000L), "Completed"), rows.get("C003"));
    }

    @Test
    public void emptyFolderShowsNoListLabel() throws Exception {
        phone.slip("notes.csv", "", "UTF-8");
        phone.startWithFolder();
        assertEquals(0, phone.list(R.id.lstPicking).getCount());
        assertEquals(View.VISIBLE, phone.view(R.id.lblNoList).getVisibility());
    }

    @Test
    public void clearingNeedsTwoConfirmationsAndDeletesTheProgress() throws Exception {
        phone.slip("A001.txt", "4901\n", "UTF-8");
        File ret = phone.slip("A001.ret", "", "UTF-8");
        File dat = phone.dat("A001");
        Files.write(dat.toPath(), "Addition,4901,1,2026/12/01 10:00:00,001,\r\n".getBytes());
        phone.startWithFolder();

        // Clearing asks twice: cancelling the first or the second question leaves both the .ret
        // and the .dat; two OKs delete both and the slip returns to Waiting.
        phone.longPress(R.id.lstPicking, 0);
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        phone.longPress(R.id.lstPicking, 0);
        phone.ok();
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ret.exists() && dat.exists());

        phone.longPress(R.id.lstPicking, 0);
        phone.ok();
        phone.ok();
        assertFalse(ret.exists() || dat.exists());
        assertEquals("Waiting", state(0));
    }

    @Test
    public void slipWithAnUpperCaseExtensionClearsAndOpens() throws Exception {
        // An upper-case .TXT is still paired with the lower-case .ret, cleared and opened.
        phone.slip("A001.TXT", "4901,2,Apple\n", "UTF-8");
        File ret = phone.slip("A001.ret", "", "UTF-8");
        phone.startWithFolder();
        phone.longPress(R.id.lstPicking, 0);
        phone.ok();
        phone.ok();
        assertFalse(ret.exists());
        assertEquals("Waiting", state(0));

        phone.tap(R.id.lstPicking, 0);
        assertEquals(Arrays.asList("4901", "Apple", "0/2"), phone.row(R.id.lstPicking, 0));
    }

    @Test
    public void openingASlipReadsItAndReplaysTheProgress() throws Exception {
        // 4901 appears twice with 2 and 1, so its plan is 3 and the replayed addition of 2 gives
        // 2/3; Pear gets 2 added and then replaced by 1, giving 1/3.
        phone.slip("A001.txt", "4901,2,Apple,Fragile\n4902,3,Pear,x\n4901,1\n", "UTF-8");
        Files.write(phone.dat("A001").toPath(), ("Addition,4901,2,2026/12/01 10:00:00,001,op\r\n"
                + "Addition,4902,2,2026/12/01 10:00:01,001,op\r\nReplacement,4902,1,2026/12/01 10:00:02,001,op\r\n").getBytes());
        phone.startWithFolder();
        phone.tap(R.id.lstPicking, 0);

        assertNotNull(phone.view(R.id.lblWorking));
        assertEquals(Arrays.asList("4901", "Apple", "Fragile", "2/3"), phone.row(R.id.lstPicking, 0));
        assertEquals(Arrays.asList("4902", "Pear", "x", "1/3"), phone.row(R.id.lstPicking, 1));
    }

    @Test
    public void openingRefusesCompletedAndBadSlips() throws Exception {
        phone.slip("A001.txt", "4901,2\n", "UTF-8");
        phone.slip("A001.ret", "", "UTF-8");
        phone.slip("B002.txt", "4901,two\n", "UTF-8");
        phone.startWithFolder();
        // The list order is not fixed, so the completed slip's position is looked up by name.
        int completed = phone.row(R.id.lstPicking, 0).get(0).equals("A001") ? 0 : 1;

        phone.tap(R.id.lstPicking, completed);
        // A .ret refuses the open; a quantity that is not a number makes B002 fail to load. Either
        // way the screen stays on the list, at step 1.
        assertEquals("A001 is already completed.", phone.message());
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        phone.tap(R.id.lstPicking, 1 - completed);
        assertTrue(phone.message().startsWith("B002 could not be loaded."));
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(phone.view(R.id.lblWorking));
        assertEquals(1, phone.activity.mintStep);
    }

    @Test
    public void shiftJisSlipReadsRight() throws Exception {
        // Written as Shift_JIS while the app's setting value is spelled Shift-JIS; the non-ASCII
        // name reads back right only when that setting is applied.
        phone.slip("A001.txt", "4901,1,りんご\n", "Shift_JIS");
        phone.prefs.edit().putString("Encoding", "Shift-JIS").commit();
        phone.startWithFolder();
        phone.tap(R.id.lstPicking, 0);
        assertEquals("りんご", phone.row(R.id.lstPicking, 0).get(1));
    }

    @Test
    public void cameraModeAsksForTheCameraFirst() throws Exception {
        // Camera mode asks for CAMERA on open and does not show the picking screen yet.
        phone.prefs.edit().putInt("Device", 0).commit();
        phone.slip("A001.txt", "4901,1\n", "UTF-8");
        phone.startWithFolder();
        phone.tap(R.id.lstPicking, 0);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions));
        assertNull(phone.view(R.id.lblWorking));
    }

    @Test
    public void commitIsRefusedWhileShortAndWritesTheResultsWhenDone() throws Exception {
        phone.slip("A001.txt", "4901,2,Apple,Fragile\n4902,1,Pear,x\n", "UTF-8");
        File dat = phone.dat("A001");
        Files.write(dat.toPath(), "Addition,4901,2,2026/12/01 10:00:00,001,op\r\n".getBytes());
        phone.startWithFolder();
        phone.tap(R.id.lstPicking, 0);
        // Pear is 0 of 1, so commit is refused.
        phone.click(R.id.btnCommit);
        assertEquals("Some items are still short; the slip cannot be committed.", phone.message());
        phone.press(DialogInterface.BUTTON_NEGATIVE);

        // Appending a Replacement to the .dat and reopening through back makes the slip replay
        // with Pear at 1/1.
        Files.write(dat.toPath(), "Replacement,4902,1,2026/12/01 10:00:01,007,pk\r\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        phone.back();
        phone.tap(R.id.lstPicking, 0);
        phone.click(R.id.btnCommit);
        phone.ok();
        // Each .ret line is the slip line, its counted quantity, then the time stamp, terminal and
        // operator of its last record, ending in CR+LF by default; the .dat is then deleted and
        // the slip shows Completed.
        assertEquals("4901,2,Apple,Fragile,2,2026/12/01 10:00:00,001,op\r\n4902,1,Pear,x,1,2026/12/01 10:00:01,007,pk\r\n",
                new String(Files.readAllBytes(new File(phone.folder, "A001.ret").toPath()), StandardCharsets.UTF_8));
        assertFalse(dat.exists());
        assertEquals("Completed", state(0));
    }

    @Test
    public void commitWritesTheChosenLineEnding() throws Exception {
        phone.slip("A001.txt", "4901,1\n", "UTF-8");
        Files.write(phone.dat("A001").toPath(), "Addition,4901,1,2026/12/01 10:00:00,001,op\r\n".getBytes());
        // CrLf 2 is LF.
        phone.prefs.edit().putString("CrLf", "2").commit();
        phone.startWithFolder();
        phone.tap(R.id.lstPicking, 0);
        phone.click(R.id.btnCommit);
        phone.ok();
        // With no name or note in the slip, the line carries the barcode where the name goes and
        // an empty note.
        assertEquals("4901,1,4901,,1,2026/12/01 10:00:00,001,op\n",
                new String(Files.readAllBytes(new File(phone.folder, "A001.ret").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void backReturnsToTheListAndFinishesThere() throws Exception {
        phone.slip("A001.txt", "4901,1\n", "UTF-8");
        phone.startWithFolder();
        phone.tap(R.id.lstPicking, 0);
        // Back leaves a slip for the list, and settings for the list; only a back on the list
        // finishes the activity.
        phone.back();
        assertNull(phone.view(R.id.lblWorking));
        phone.click(R.id.btnSetting);
        assertNotNull(phone.view(R.id.lstSetting));
        phone.back();
        assertNotNull(phone.view(R.id.lblNoList));
        assertFalse(phone.activity.isFinishing());
        phone.back();
        assertTrue(phone.activity.isFinishing());
    }
}
