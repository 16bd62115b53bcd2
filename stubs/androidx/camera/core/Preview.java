/*
 * Stand-in for CameraX (androidx.camera), for the tests and the start: no camera runs under
 * Robolectric. Only the members that BarcodeReaderView calls; the device itself is BackCamera.
 */
package androidx.camera.core;

/** No renderer here: the preview is bound, but shows nothing. */
public final class Preview extends UseCase {
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
