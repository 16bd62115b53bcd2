/*
 * Stand-in for CameraX (androidx.camera), for the tests and the start: no camera runs under
 * Robolectric. Only the members that BarcodeReaderView calls; the device itself is BackCamera.
 */
package androidx.camera.core;

import java.util.concurrent.Executor;

/** BackCamera hands each frame to the analyzer on its executor, keeping only the newest while one is open. */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    Executor mExecutor;
    Analyzer mAnalyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
