/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit), for the tests and the start: ML Kit
 * does not run under Robolectric and its decoder is Android native code. Only the members that
 * BarcodeReaderView calls; BarcodeScanning hands the decoding on to ZXing.
 */
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0;

    private final String mRawValue;
    private final byte[] mRawBytes;
    private final Point[] mCornerPoints;
    private final Rect mBoundingBox = new Rect();

    /** A code found at the given points of the upright image; its box is the one around them. */
    public Barcode(String rawValue, byte[] rawBytes, Point[] cornerPoints) {
        mRawValue = rawValue;
        mRawBytes = rawBytes;
        mCornerPoints = cornerPoints;
        mBoundingBox.set(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point point : cornerPoints) {
            mBoundingBox.union(point.x, point.y);
        }
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }

    public Point[] getCornerPoints() {
        return mCornerPoints;
    }

    public String getRawValue() {
        return mRawValue;
    }

    public byte[] getRawBytes() {
        return mRawBytes;
    }
}
