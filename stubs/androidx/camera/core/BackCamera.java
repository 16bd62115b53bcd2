/*
 * Stand-in for a phone's back camera (a device), behind the CameraX stand-ins in stubs/, for the
 * tests and the start. What it sees is put in front of it by their call to show(): each call
 * captures one frame. Like a phone's back camera, a frame is a landscape sensor frame in
 * YUV_420_888 layout with the rotation that such a camera reports (90 while the screen is
 * portrait). Frames reach the bound analyzer on its executor only while the owner is STARTED;
 * while one is still open, only the newest is held back.
 */
package androidx.camera.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BackCamera implements Camera, CameraControl {
    private static final BackCamera INSTANCE = new BackCamera();

    private Context mContext;
    private LifecycleOwner mOwner;
    private final List<UseCase> mBound = new ArrayList<>();
    private boolean mTorch;
    private Frame mOpen;
    private Frame mPending;

    public static BackCamera get() {
        return INSTANCE;
    }

    public Camera bind(Context context, LifecycleOwner owner, UseCase... useCases) {
        mContext = context;
        mOwner = owner;
        for (UseCase useCase : useCases) {
            if (!mBound.contains(useCase)) mBound.add(useCase);
        }
        return this;
    }

    /** Closes the camera: nothing stays bound and the torch goes off. */
    public void unbindAll() {
        mBound.clear();
        mOwner = null;
        mTorch = false;
        mOpen = null;
        mPending = null;
    }

    public boolean isTorchOn() {
        return mTorch;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        mTorch = torch;
        return Futures.immediateFuture(null);
    }

    /**
     * Puts an image in front of the camera, as it shows upright on the screen (width x height
     * luminance bytes, row by row), and captures one frame of it.
     */
    public void show(byte[] scene, int width, int height) {
        ImageAnalysis analysis = analysis();
        if (analysis == null) return;
        int rotation = mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
        byte[] luminance = scene;
        int frameWidth = width;
        int frameHeight = height;
        if (rotation == 90) {
            // The sensor lies sideways: turning its frame 90 degrees clockwise gives the scene.
            frameWidth = height;
            frameHeight = width;
            luminance = new byte[scene.length];
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < frameWidth; x++) {
                    luminance[y * frameWidth + x] = scene[(width - 1 - y) + x * width];
                }
            }
        }
        Frame frame = new Frame(luminance, frameWidth, frameHeight, rotation);
        if (mOpen != null) {
            mPending = frame;
        } else {
            deliver(analysis, frame);
        }
    }

    /** The bound analysis while frames flow, else null. */
    private ImageAnalysis analysis() {
        if (mOwner == null || !mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return null;
        }
        for (UseCase useCase : mBound) {
            if (useCase instanceof ImageAnalysis && ((ImageAnalysis) useCase).mAnalyzer != null) {
                return (ImageAnalysis) useCase;
            }
        }
        return null;
    }

    private void deliver(ImageAnalysis analysis, Frame frame) {
        mOpen = frame;
        analysis.mExecutor.execute(() -> analysis.mAnalyzer.analyze(frame));
    }

    private void closed(Frame frame) {
        if (mOpen != frame) return;
        mOpen = null;
        ImageAnalysis analysis = analysis();
        if (mPending != null && analysis != null) {
            Frame next = mPending;
            mPending = null;
            deliver(analysis, next);
        }
    }

    /** One captured frame: the proxy that the analyzer gets and the YUV_420_888 image in it. */
    private final class Frame extends Image implements ImageProxy, ImageInfo {
        private final int mWidth;
        private final int mHeight;
        private final int mRotation;
        private final Plane[] mPlanes;

        Frame(byte[] luminance, int width, int height, int rotation) {
            mWidth = width;
            mHeight = height;
            mRotation = rotation;
            byte[] chroma = new byte[(width / 2) * (height / 2)];
            Arrays.fill(chroma, (byte) 128);
            mPlanes = new Plane[] {plane(luminance, width), plane(chroma, width / 2), plane(chroma, width / 2)};
        }

        private Plane plane(byte[] bytes, int rowStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
                }
            };
        }

        @Override
        public Image getImage() {
            return this;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return mRotation;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return mPlanes;
        }

        @Override
        public void close() {
            closed(this);
        }
    }
}
