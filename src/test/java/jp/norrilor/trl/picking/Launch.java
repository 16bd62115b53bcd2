package jp.norrilor.trl.picking;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: `mvn -q test -Dtest=Launch [-Dfolder=DIR]` runs the real MainActivity under
 * Robolectric as the launcher does and prints what its screen shows. With a folder, it chooses DIR
 * as the shared folder in the settings, as a user would, goes back and prints the slip list.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("folder");
        Phone phone = new Phone(folder != null ? new File(folder).getAbsoluteFile()
                : Files.createTempDirectory("picking").toFile());
        phone.start();
        System.out.println(phone.text(R.id.lblVersion));
        print(phone, R.id.lstSetting, "Settings");
        if (folder == null) return;
        phone.chooseFolder();
        print(phone, R.id.lstSetting, "Settings");
        phone.back();
        if (phone.view(R.id.lblNoList).getVisibility() == View.VISIBLE) {
            System.out.println(phone.text(R.id.lblNoList));
        }
        print(phone, R.id.lstPicking, "Slips");
    }

    private static void print(Phone phone, int listId, String title) {
        System.out.println("== " + title);
        ListView list = phone.list(listId);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(String.join(" | ", phone.row(listId, i)));
        }
    }
}
