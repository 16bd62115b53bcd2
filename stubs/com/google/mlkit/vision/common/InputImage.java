/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit), for the tests and the start: ML Kit
 * does not run under Robolectric and its decoder is Android native code. Only the members that
 * BarcodeReaderView calls; BarcodeScanning hands the decoding on to ZXing.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final Image mImage;
    private final int mRotationDegrees;

    private InputImage(Image image, int rotationDegrees) {
        mImage = image;
        mRotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image, rotationDegrees);
    }

    /** Of the frame as given, before the rotation. */
    public int getWidth() {
        return mImage.getWidth();
    }

    public int getHeight() {
        return mImage.getHeight();
    }

    public Image getMediaImage() {
        return mImage;
    }

    public int getRotationDegrees() {
        return mRotationDegrees;
    }
}
