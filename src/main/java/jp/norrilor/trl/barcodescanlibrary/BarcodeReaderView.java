/*
 * Shows a back-camera preview inside a given FrameLayout, runs ML Kit barcode detection on its
 * frames and reports the first code whose bounding box straddles the frame centre. The class is
 * its own LifecycleOwner: the constructor sets CREATED, startScan sets STARTED and binds preview
 * and analysis once the camera provider future completes, and stopScan releases camera, scanner
 * and future before moving to DESTROYED. Only one frame is scanned at a time, guarded by
 * mbooReading, with a one-second pause after each successful scan. The analyzer, the task
 * callbacks and the delay handler all run on the main thread, so this flag is only touched there.
 */
package jp.norrilor.trl.barcodescanlibrary;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**************************************************/
/* バーコードリーダー用ビュー					*/
/**************************************************/
public class BarcodeReaderView implements LifecycleOwner {

    String DEBUG_TAG = "##### DEBUG BarcodeScanLibrary #####";

    /**
     * May be null; it is checked before each notification.
     */
    private BarcodeReaderListener mListener = null;

    /**
     * Used for the main executor, toasts and reading the current screen orientation.
     */
    private Context mContext = null;

    // 変数宣言
    private boolean mbooReading = false;

    // カメラコントロール関係
    private boolean mbooTorch = false;

    /**
     * Set when the provider future completes; unbound and cleared by stopScan.
     */
    private ProcessCameraProvider mCameraProvider;
    /**
     * Camera returned by the preview-only bind; torch control goes through it. stopScan sets it to
     * null, which the torch switch listener checks.
     */
    private Camera mCamera;
    private PreviewView mPreviewView;
    /**
     * Built anew on every bind; frames go to the anonymous analyzer below.
     */
    private ImageAnalysis mImageAnalysis;
    // One scanner for the reader's life, made at the first frame and closed by stopScan.
    private BarcodeScanner mBarcodeScanner;
    /**
     * Kept so stopScan can cancel it and drop the reference.
     */
    private ListenableFuture<ProcessCameraProvider> mCameraProviderFuture;

    /**
     * Last accepted code, empty until the first read. It can become null when a barcode has
     * neither a raw value nor decodable raw bytes. stopScan does not clear it.
     */
    private String mBarcode = "";

    // バーコードスキャンレイアウト
    public View mView = null;

    // ライフサイクル対応
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    /**************************************************/
    /* コンストラクタ                                  */
    /* -------------------------------------------------- */
    /* @param context          画面情報                  */
    /* @param inflater         画面情報                  */
    /* @param frameLayout      バーコード画像用レイアウト */
    /* @param pListener        リスナー                  */
    /**************************************************/
    public BarcodeReaderView(Context context, LayoutInflater inflater, FrameLayout frameLayout, BarcodeReaderListener pListener) {

        // ライフサイクル対応
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);

        // コンテキストの設定
        mContext = context;

        // リスナーの設定
        mListener = pListener;

        // カメラレイアウトの作成
        mView = inflater.inflate(R.layout.barcode_scan, frameLayout);

        // 流れる線の表示に使用するアニメーション情報の作成
        AnimatorSet animator1 = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.target);
        // Both scan lines use the same animator resource and start animating at construction; the
        // camera callback makes them visible and stopScan hides them.
        animator1.setTarget(mView.findViewById(R.id.lblLine1));
        animator1.start();
        AnimatorSet animator2 = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.target);
        animator2.setTarget(mView.findViewById(R.id.lblLine2));
        animator2.start();

    }

    // ライフサイクル対応
    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // CameraX binds its use cases to this owner, so the state changes made by startScan and
        // stopScan govern the camera.
        return lifecycleRegistry;
    }

    /**************************************************/
    /* カメラ起動                                      */
    /* -------------------------------------------------- */
    /* @param pbooTorch     ライト状態                   */
    /**************************************************/
    public void startScan(boolean pbooTorch){

        // ライフサイクル対応
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);

        // Requested light state, applied to the camera only after binding succeeds.
        mbooTorch = pbooTorch;

        // PreviewViewの作成
        mPreviewView = mView.findViewById(R.id.PreviewView);

        // カメラプロバイダの作成
        mCameraProviderFuture = ProcessCameraProvider.getInstance(mContext);
        // Runs on the main thread once the provider is ready; any exception from get(), binding or
        // torch setup ends up in the catch block as a short toast.
        mCameraProviderFuture.addListener(() ->
                {
                    try {
                        // BindPreviewを設定
                        mCameraProvider = mCameraProviderFuture.get();
                        // Must run before the torch code below, because that code dereferences
                        // mCamera, which is set during binding.
                        pubBindPreview(mCameraProvider);

                        // 画像表示
                        mView.findViewById(R.id.lblLine1).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.lblLine2).setVisibility(View.VISIBLE);

                        // トーチON/OFFスイッチにリスナーを登録
                        View.OnClickListener listener = (View v) -> {
                            // Flips the stored state, then applies it to the camera if one is
                            // bound and mirrors it on the switch.
                            mbooTorch = ! mbooTorch;
                            // After stopScan there is no camera; only the state and the switch change.
                            if (mCamera != null) mCamera.getCameraControl().enableTorch(mbooTorch);
                            ((Switch)mView.findViewById(R.id.swiTorch)).setChecked(mbooTorch);
                        };
                        mView.findViewById(R.id.swiTorch).setOnClickListener(listener);

                        // カメラのトーチライトを初期化する
                        mCamera.getCameraControl().enableTorch(mbooTorch);
                        ((Switch)mView.findViewById(R.id.swiTorch)).setChecked(mbooTorch);
                    }
                    catch (Exception e) {
                        // Failures here leave the scan lines hidden and no listener on the switch.
                        e.printStackTrace();
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                , ContextCompat.getMainExecutor(mContext));
    }

    // カメラ起動処理
    private void pubBindPreview(ProcessCameraProvider pCameraProvider) {

        // Preview use case on the back lens; the second bind at the end of this method passes it
        // again together with the analysis.
        Preview tempPreview  = new Preview.Builder().build();
        CameraSelector tempCameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        tempPreview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

        // イベント登録残っているかもしれないので削除しておく
        pCameraProvider.unbindAll();

        // 取得したカメラ情報を保持する
        mCamera = pCameraProvider.bindToLifecycle(this, tempCameraSelector, tempPreview);

        // プレビュー表示する
        mPreviewView.setVisibility(View.VISIBLE);

        // 最新の画像のみ解析するImageAnalysisを作成する
        ImageAnalysis.Builder tempImageAnalysisBuilder = new ImageAnalysis.Builder();
        // With this strategy CameraX hands over only the newest frame and drops older ones while a
        // frame is still held open.
        tempImageAnalysisBuilder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
        // Attached by the final bindToLifecycle call of this method, on the same owner and
        // selector as the preview.
        mImageAnalysis = tempImageAnalysisBuilder.build();

        // AnalysisBuilderに自動解析を登録する
        mImageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(mContext), new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(@NonNull ImageProxy pImageProxy) {
                try
                {
                    // A proxy without an Image is closed at once so the next frame can arrive.
                    Image tempImage = pImageProxy.getImage();
                    if (tempImage != null) {
                        // バーコードの検出
                        pubReadBR(tempImage, pImageProxy);
                    }
                    else {
                        // イメージを解放
                        pImageProxy.close();
                    }
                }
                catch (Exception e) {
                    // Errors thrown while setting up the scan are reported as a toast. The proxy
                    // is not closed on this path.
                    e.printStackTrace();
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // カメラにバインドする
        pCameraProvider.bindToLifecycle(this, tempCameraSelector, mImageAnalysis, tempPreview);
    }

    // バーコード読み込み
    private void pubReadBR(Image pImage, ImageProxy pImageProxy) {

        // A frame that arrives while a scan or its one-second pause is running is closed and
        // skipped.
        if (mbooReading) {
            pImageProxy.close();
            return;
        }

        // リーダーの読み込み解析中にする
        mbooReading = true;

        // 読み込んだイメージをInputImageに変換
        InputImage tempImage = InputImage.fromMediaImage(pImage, pImageProxy.getImageInfo().getRotationDegrees());
        // Size captured before the asynchronous call, so the success callback can test bounding
        // boxes against the image centre.
        final int intHeight = tempImage.getHeight();
        final int intWidth = tempImage.getWidth();
        // Options are built for every frame but only take effect when the scanner is first
        // created.
        BarcodeScannerOptions tempScannerOption = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS )
                .build();
        // Created lazily on the first frame after construction or after stopScan, then reused.
        if (mBarcodeScanner == null) mBarcodeScanner = BarcodeScanning.getClient(tempScannerOption);

        // スキャンを行いイベントを設定
        mBarcodeScanner.process(tempImage)

                // 成功時の処理
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    // Scans the results in order and accepts at most one code per frame.
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {

                        boolean booRead = false;

                        for (Barcode barcode : barcodes) {

                            // 情報の抽出
                            Rect bounds = barcode.getBoundingBox();
                            Point[] corners = barcode.getCornerPoints();
                            // If there is no text value, the raw bytes are decoded as Shift-JIS.
                            // If decoding fails, for instance because there are no bytes, the
                            // value stays null.
                            String rawValue = barcode.getRawValue();
                            // 取得できない場合
                            if(rawValue == null) {
                                try {
                                    // 読込コードの取得
                                    rawValue = new String(barcode.getRawBytes(), "Shift-JIS");
                                }
                                catch (Exception e){}
                            }

                            // 画面の向きの取得
                            int orientation = mContext.getResources().getConfiguration().orientation;
                            // The centre point must lie strictly inside the box. In landscape the
                            // half height is tested against top and bottom and the half width
                            // against left and right. For a 640x480 frame the centre is (320,240):
                            // a box with left 100, right 400, top 200 and bottom 300 passes, while
                            // one with top 240 is rejected.
                            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                                // 画面を横にしたときの処理（表示しているバーコードのみ認識）
                                if ((intHeight / 2) >= bounds.bottom || (intHeight / 2) <= bounds.top) {
                                    // 指定した範囲にバーコードが入っていないのでリーダーを対象としない
                                    continue;
                                }
                                if ((intWidth / 2) >= bounds.right || (intWidth / 2) <= bounds.left) {
                                    // 指定した範囲にバーコードが入っていないのでリーダーを対象としない
                                    continue;
                                }
                            }
                            else {
                                // 画面を縦にしたときの処理（表示しているバーコードのみ認識）
                                if ((intHeight / 2) >= bounds.right || (intHeight / 2) <= bounds.left) {
                                    // 指定した範囲にバーコードが入っていないのでリーダーを対象としない
                                    continue;
                                }
                                // In portrait the axes are swapped: the half height is tested
                                // against left and right, the half width against top and bottom.
                                // For 640x480 this needs left < 240 < right and top < 320 <
                                // bottom.
                                if ((intWidth / 2) >= (bounds.bottom) || (intWidth / 2) <= bounds.top) {
                                    // 指定した範囲にバーコードが入っていないのでリーダーを対象としない
                                    continue;
                                }
                            }

                            // ループ終了
                            booRead = true;
                            // The value is stored before onRead, so a listener calling getBarcode
                            // inside the callback sees it.
                            mBarcode = rawValue;
                            if(mListener != null){
                                mListener.onRead();
                            }
                            // Further barcodes in the same frame are ignored.
                            break;
                        }

                        // 次のスキャンまで1秒あける
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The proxy stays open and the flag stays set for one second after
                                // every success, even when no barcode matched. This throttles
                                // scanning to one frame per second at most.
                                pImageProxy.close();
                                mbooReading = false;
                            }
                        }, 1 * 1000);
                    }
                })

                // 失敗時の処理
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the frame is released at once, with no pause.
                        pImageProxy.close();
                        mbooReading = false;
                    }
                });

    }

    /**************************************************/
    /* カメラ停止                                      */
    /* -------------------------------------------------- */
    /* @return bool	     ライト状態                     */
    /**************************************************/
    public boolean stopScan(){

        if (mCamera != null) {
            // The light is switched off before the camera reference is dropped. mbooTorch keeps
            // the requested state.
            mCamera.getCameraControl().enableTorch(false);
            mCamera = null;
        }
        if (mCameraProvider != null) {
            // Unbinding stops both preview and analysis on this owner.
            mCameraProvider.unbindAll();
            mCameraProvider = null;
        }
        if (mBarcodeScanner != null) {
            // Closed here; the next frame after a later startScan creates a new client.
            mBarcodeScanner.close();
            mBarcodeScanner = null;
        }
        if (mCameraProviderFuture != null) {
            // Cancelling a future that has already completed has no effect on its listener, which
            // may already have run.
            mCameraProviderFuture.cancel(true);
            mCameraProviderFuture = null;
        }

        if (mPreviewView != null) {
            mPreviewView.setVisibility(View.INVISIBLE);
        }
        if (mView != null) {
            mView.findViewById(R.id.lblLine1).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.lblLine2).setVisibility(View.INVISIBLE);
        }

        // ライフサイクル対応
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        // The registry moves through RESUMED to DESTROYED, which releases any use cases CameraX
        // still ties to this owner.
        if(lifecycleRegistry != null) {
            lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        }

        // Returns the light state requested before stopping. A caller can pass it to startScan to
        // restore the light.
        return mbooTorch;
    }

    /**************************************************/
    /* バーコード取得(JavaMethod)                      */
    /* -------------------------------------------------- */
    /* @return string	     バーコード文字列            */
    /**************************************************/
    public String getBarcode() {
        // Last value stored by a successful scan. It can be empty before any read, or null.
        return mBarcode;
    }

}
