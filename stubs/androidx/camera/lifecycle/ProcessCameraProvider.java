/*
 * Stand-in for CameraX (androidx.camera), for the tests and the start: no camera runs under
 * Robolectric. Only the members that BarcodeReaderView calls; the device itself is BackCamera.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.BackCamera;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private final Context mContext;

    private ProcessCameraProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new ProcessCameraProvider(context));
    }

    /** Adds the use cases to those already bound to the back camera. */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        return BackCamera.get().bind(mContext, owner, useCases);
    }

    public void unbindAll() {
        BackCamera.get().unbindAll();
    }
}
