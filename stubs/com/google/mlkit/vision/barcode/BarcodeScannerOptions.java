/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit), for the tests and the start: ML Kit
 * does not run under Robolectric and its decoder is Android native code. Only the members that
 * BarcodeReaderView calls; BarcodeScanning hands the decoding on to ZXing.
 */
package com.google.mlkit.vision.barcode;

/** The stand-in reads every format that ZXing reads. */
public class BarcodeScannerOptions {
    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
