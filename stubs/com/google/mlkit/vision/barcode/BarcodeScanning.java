/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit), for the tests and the start: ML Kit
 * does not run under Robolectric and its decoder is Android native code. Only the members that
 * BarcodeReaderView calls; BarcodeScanning hands the decoding on to ZXing.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.media.Image;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.oned.MultiFormatOneDReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeScanning {

    /** Decodes on the main thread, where the task's listeners run too, as ML Kit delivers them. */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return image -> Tasks.call(() -> decode(image));
    }

    private static List<Barcode> decode(InputImage input) throws Exception {
        Image image = input.getMediaImage();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luminance[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        // Turns the frame upright, 90 degrees clockwise at a time.
        for (int turn = 0; turn < input.getRotationDegrees() / 90; turn++) {
            byte[] turned = new byte[luminance.length];
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < height; x++) {
                    turned[y * height + x] = luminance[(height - 1 - x) * width + y];
                }
            }
            luminance = turned;
            int swap = width;
            width = height;
            height = swap;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
        List<Barcode> barcodes = new ArrayList<>();
        for (Result result : results) {
            ResultPoint[] points = result.getResultPoints();
            Point[] corners = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                corners[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
            }
            if (corners.length == 2 && corners[0].y == corners[1].y) {
                corners = bars(bitmap, result.getText(), corners[0], corners[1]);
            }
            barcodes.add(new Barcode(result.getText(), result.getRawBytes(), corners));
        }
        return barcodes;
    }

    /**
     * ZXing finds a linear code on one row; ML Kit's corners cover the height of its bars: the rows
     * above and below that, read on their own, still give the same text.
     */
    private static Point[] bars(BinaryBitmap bitmap, String text, Point start, Point end) {
        MultiFormatOneDReader reader = new MultiFormatOneDReader(null);
        int top = start.y;
        while (top > 0 && text.equals(readRow(reader, bitmap, top - 1))) top--;
        int bottom = start.y;
        while (bottom < bitmap.getHeight() - 1 && text.equals(readRow(reader, bitmap, bottom + 1))) bottom++;
        return new Point[] {new Point(start.x, top), new Point(end.x, top), new Point(end.x, bottom), new Point(start.x, bottom)};
    }

    private static String readRow(MultiFormatOneDReader reader, BinaryBitmap bitmap, int y) {
        try {
            return reader.decodeRow(y, bitmap.getBlackRow(y, null), null).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
