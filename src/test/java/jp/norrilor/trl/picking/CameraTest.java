/*
 * Drives camera scanning end to end: each test opens slip A001 in camera mode, builds a grey-level
 * frame holding a QR or EAN-13 code with ZXing, hands it to BackCamera.get().show and advances the
 * main looper before asserting. Assertions go through Phone's rows and Robolectric shadows, on the
 * count text, the vibration length and the torch state.
 */
package jp.norrilor.trl.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Vibrator;
import android.view.View;

import androidx.camera.core.BackCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Scanning with the camera, and the feedback of a scan. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Frame size in pixels; a scene holds one byte per pixel, row by row, so 720 × 1280 = 921600
     * bytes.
     */
    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(tmp.newFolder("sync"));
        phone.slip("A001.txt", "4901,2,Apple\n4902,1,Pear\n4901234567894,1,Tea\n", "UTF-8");
        // Granting CAMERA up front keeps the open of the slip from stopping at the permission
        // request; the Device setting is left unset, which the settings screen shows as Camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.startWithFolder();
        // Opens A001, the only slip, onto its picking list; the 10 ms advance lets work posted by
        // the open run before a test starts.
        phone.tap(R.id.lstPicking, 0);
        phone.later(10);
    }

    /** A white scene as the screen shows it, with the code of text whose top left is at (left, top). */
    private static byte[] scene(BarcodeFormat format, String text, int left, int top) throws Exception {
        // QR codes are drawn 240 × 240 and linear codes 400 × 160; nothing clips them, so left
        // plus width must stay within WIDTH and top plus height within HEIGHT, or a code wraps
        // into the next row or indexes past the array.
        BitMatrix code = format == BarcodeFormat.QR_CODE
                ? new MultiFormatWriter().encode(text, format, 240, 240)
                : new MultiFormatWriter().encode(text, format, 400, 160);
        byte[] scene = new byte[WIDTH * HEIGHT];
        Arrays.fill(scene, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Dark modules become 0 on the 255 background; for a centred QR at (240, 520),
                // module (0, 0) lands at index 520 × 720 + 240.
                if (code.get(x, y)) scene[(top + y) * WIDTH + left + x] = 0;
            }
        }
        return scene;
    }

    private void show(byte[] scene) {
        BackCamera.get().show(scene, WIDTH, HEIGHT);
        phone.later(10);
    }

    @Test
    public void codeAtTheCentreIsReadAndCounted() throws Exception {
        assertEquals(View.VISIBLE, phone.view(R.id.PreviewView).getVisibility());
        assertEquals(View.VISIBLE, phone.view(R.id.lblLine1).getVisibility());
        assertEquals(View.GONE, phone.view(R.id.layBarcode).getVisibility());

        // Centred QR: left (720 − 240) / 2 = 240, top (1280 − 240) / 2 = 520; one read of 4901
        // takes Apple from 0/2 to 1/2 with a 50 ms vibration.
        show(scene(BarcodeFormat.QR_CODE, "4901", (WIDTH - 240) / 2, (HEIGHT - 240) / 2));
        assertEquals(Arrays.asList("4901", "Apple", "1/2"), phone.row(R.id.lstPicking, 0));
        assertEquals(50, shadowOf(phone.activity.getSystemService(Vibrator.class)).getMilliseconds());

        // The 1100 ms waits keep this frame apart from the earlier read, so the unchanged 0/1 for
        // Pear rests on the code sitting at the top left corner rather than at the centre.
        phone.later(1100);
        show(scene(BarcodeFormat.QR_CODE, "4902", 0, 0));
        phone.later(1100);
        assertEquals(Arrays.asList("4902", "Pear", "0/1"), phone.row(R.id.lstPicking, 1));
    }

    @Test
    public void linearCodeAtTheCentreIsReadAndCounted() throws Exception {
        // Centred EAN-13: left (720 − 400) / 2 = 160, top (1280 − 160) / 2 = 560; Tea goes from
        // 0/1 to 1/1.
        show(scene(BarcodeFormat.EAN_13, "4901234567894", (WIDTH - 400) / 2, (HEIGHT - 160) / 2));
        assertEquals(Arrays.asList("4901234567894", "Tea", "1/1"), phone.row(R.id.lstPicking, 2));
    }

    @Test
    public void torchSwitchesAndLeavingStopsTheReader() {
        View torch = phone.view(R.id.swiTorch);
        torch.performClick();
        assertTrue(BackCamera.get().isTorchOn());
        torch.performClick();
        assertFalse(BackCamera.get().isTorchOn());
        torch.performClick();
        // The third click turned the torch on and the pause must switch it off; after the click
        // made while paused, the resume and one more click, the torch must be on, and leaving with
        // back switches it off.
        phone.controller.pause();
        assertFalse(BackCamera.get().isTorchOn());
        torch.performClick();
        phone.controller.resume();
        phone.later(10);
        torch.performClick();
        assertTrue(BackCamera.get().isTorchOn());
        phone.back();
        assertFalse(BackCamera.get().isTorchOn());
    }

    @Test
    public void aReadThatEndsAfterAPauseLeavesTheNextScanFree() throws Exception {
        byte[] centred = scene(BarcodeFormat.QR_CODE, "4901", (WIDTH - 240) / 2, (HEIGHT - 240) / 2);
        // The frame goes in without a looper advance, so the pause comes before the read can run
        // to its end.
        BackCamera.get().show(centred, WIDTH, HEIGHT);
        phone.controller.pause();
        phone.later(1100);
        phone.controller.resume();
        phone.later(10);
        show(centred);
        // Both frames carry the same code, so 1/2 rather than 2/2 shows exactly one of them was
        // counted, and the resumed screen still takes a scan.
        assertEquals(Arrays.asList("4901", "Apple", "1/2"), phone.row(R.id.lstPicking, 0));
    }
}
