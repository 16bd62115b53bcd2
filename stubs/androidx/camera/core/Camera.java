/*
 * Stand-in for CameraX (androidx.camera), for the tests and the start: no camera runs under
 * Robolectric. Only the members that BarcodeReaderView calls; the device itself is BackCamera.
 */
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
