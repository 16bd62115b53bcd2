/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit), for the tests and the start: ML Kit
 * does not run under Robolectric and its decoder is Android native code. Only the members that
 * BarcodeReaderView calls; BarcodeScanning hands the decoding on to ZXing.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);

    /** ZXing's readers hold nothing to release. */
    default void close() {
    }
}
