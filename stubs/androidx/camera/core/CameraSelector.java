/*
 * Stand-in for CameraX (androidx.camera), for the tests and the start: no camera runs under
 * Robolectric. Only the members that BarcodeReaderView calls; the device itself is BackCamera.
 */
package androidx.camera.core;

/** The stand-in has only the back camera, so a selector selects nothing else. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
