/*
 * Hosts the picking workflow. A step number selects the screen: 1 is the slip list, 101 is picking
 * and 901 is settings. mdlDrawStep swaps the fragment for that step and toggles the settings and
 * commit buttons. Settings are loaded from SharedPreferences in onCreate and shared with the rest
 * of the program through public fields, alongside the item lists and adapters. Each quantity entry
 * goes through mdlSetItemValue, which appends a log line to an internal per-slip .dat file,
 * updates the item and refilters the item adapter. mdlCommit then writes every item to a .ret file
 * in the chosen shared folder and deletes the .dat; sounds are loaded in onCreate and released in
 * onDestroy.
 */
package jp.norrilor.trl.picking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Busy flag. It is cleared by mdlDrawStep, by the finally block of mdlSetItemValue and by the
     * failure path of mdlCommit, so work that sets it must end in one of those.
     */
    public boolean              mbooStop = false;                   // STOP 中（多重処理禁止）
    /**
     * Charset name passed to OutputStreamWriter for both the .dat and the .ret file; it defaults
     * to UTF-8.
     */
    public String			    mstrEncoding;		                // 外部ファイルの文字コード
    /**
     * Holds '0', '1' or '2' for CR+LF, CR or LF. mdlGetCrLfString and mdlCommit parse it with
     * Integer.valueOf, so a non-numeric value throws there.
     */
    public String			    mstrCrLf;		                    // 外部ファイルの改行コード
    /**
     * Selects the screen in mdlDrawStep: 1 slip list, 101 picking, 901 settings. Any other value
     * leaves the current fragment in place.
     */
    public int                  mintStep = 0;                       // Step番号
    /**
     * Copied from mintStep at the end of every mdlDrawStep that completes without an exception.
     */
    public int                  mintOldStep = 0;                    // 前処理のStep番号
    /**
     * Base name of the per-slip files: <code>.dat in app-private storage and <code>.ret in the
     * shared folder. It must be set before mdlSetItemValue or mdlCommit runs.
     */
    public String  		        mstrSlipCode;                       // 伝票コード
    public int                  mintREQUEST_CODE_ACTION_OPEN_DOCUMENT_TREE = 1025;

    /**
     * mPickingItem is the list that mdlFindItem searches and mdlCommit exports.
     */
    public ArrayList<SettingList>      mSettingList = new ArrayList<>();
    public ArrayList<PickingList>      mPickingList = new ArrayList<>();
    public ArrayList<PickingItem>      mPickingItem = new ArrayList<>();

    /**
     * The adapters are assigned outside this class. onDestroy clears the slip and settings
     * adapters, and mdlSetItemValue needs mPickingItemAdapter to be set.
     */
    public SettingListAdapter			mSettingListAdapter = null;
    public PickingListAdapter			mPickingListAdapter = null;
    public PickingItemAdapter          mPickingItemAdapter = null;

    public Fragment                    mFragment = null;
    public AlertDialog                 mAlertDialog = null;

    /**
     * Tree URI string, not a file path. mdlCommit opens it with DocumentFile.fromTreeUri and
     * mdlGetPathByUri turns it into a short path. An empty value means no folder has been chosen,
     * which sends step 1 to the settings screen.
     */
    public String  mstrFilesFolder;              // ファイル共有フォルダ
    public String  mstrTerminalNo;               // 端末番号
    public String  mstrOperator;                 // 作業者
    public String  mstrOverQty;
    public String  mstrManualEdit;
    /**
     * Holds '0', '1' or '2'; mdlGetQtyMode turns it into a display name.
     */
    public String  mstrQtyMode;                  // 数量モード
    public Integer mintIndex = 2;                // 項目選択：2 全項目  1 完了品(a>=b)選択  0 未完品(a<b)選択
    /**
     * Index into the DeviceList string array, read by mdlGetReadingDevice.
     */
    public Integer mintDevice = 0;               // 読取デバイス

    /**
     * Created in mdlSoundInitialize, then released and set to null in mdlSoundFinalize.
     */
    private SoundPool	        mSound = null;
    /**
     * Sound IDs returned by SoundPool.load. mdlSoundPlay compares its argument against these to
     * choose a vibration.
     */
    public int		            mSoundOK;	                        // 正解
    public int		            mSoundNG;							// 不正解
    public int		            mSoundRead;							// 読取音

    /*************************************************************************************************************/
    // OnCreate
    /*************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // ストレージ権限要求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, only read permission is requested; older versions also ask for
            // write. The request is asynchronous, so the rest of setup runs without waiting for
            // the user's answer.
            requestPermissions(new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 0);
        } else {
            requestPermissions(new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 0);
        }

        // バージョン表示
        try {
            PackageManager pm = getPackageManager();
            // Any failure while reading the version or finding the label is swallowed, so only the
            // version text is lost.
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            TextView ViewVersion = findViewById(R.id.lblVersion);
            ViewVersion.setText("Ver" + pi.versionName);
        } catch (Exception ignored) {
        }

        // 効果音準備
        mdlSoundInitialize(this);

        // SharedPreferencesから前回の値を取得する
        SharedPreferences prefData = getSharedPreferences("PICKING_SETTING", MODE_PRIVATE);
        // The second argument of each call is the first-run default. An empty FilesFolder makes
        // the first mdlDrawStep redirect to settings.
        this.mstrFilesFolder = prefData.getString("FilesFolder", "");
        this.mstrTerminalNo = prefData.getString("TerminalNo", "001");
        this.mstrOperator = prefData.getString("Operator", "");
        this.mstrEncoding = prefData.getString("Encoding", "UTF-8");
        this.mstrCrLf = prefData.getString("CrLf", "0");
        this.mstrOverQty = prefData.getString("OverQty", "1");
        this.mstrManualEdit = prefData.getString("ManualEdit", "1");
        this.mstrQtyMode = prefData.getString("QtyMode", "0");
        this.mintDevice = prefData.getInt("Device", 0);

        // 設定ボタンのリスナー登録
        ImageView btnSetting = findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings button jumps straight to step 901 from whatever screen is showing.
                mintStep = 901;
                mdlDrawStep();
            }
        });

        // 初期画面の設定
        this.mintStep = 1;
        // Step 1 draws the slip list, or redirects to settings when no folder is stored.
        mdlDrawStep();

    }

    /*************************************************************************************************************/
    // OnDestroy （画面を破棄する時の処理）
    /*************************************************************************************************************/
    @Override
    public void onDestroy() {

        super.onDestroy();

        // 音声削除
        mdlSoundFinalize();

        // clear() empties each adapter's backing list before the reference is dropped.
        if(mPickingListAdapter != null){
            mPickingListAdapter.clear();
            mPickingListAdapter = null;
        }
        if(mSettingListAdapter != null){
            mSettingListAdapter.clear();
            mSettingListAdapter = null;
        }

    }

    @Override
    protected void onResume(){

        super.onResume();

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    /*************************************************************************************************************/
    // [ OnBackPressed ]
    /*************************************************************************************************************/
    @Override
    public void onBackPressed() {

        // Back from the slip list closes the activity. Back from picking or settings returns to
        // the slip list. Back from any other step redraws that same step.
        switch (mintStep) {

            case 1:
                finish();
                break;

            case 101:
                mintStep = 1;
                mdlDrawStep();
                break;

            case 901:
                mintStep = 1;
                mdlDrawStep();
                break;

            default:
                mdlDrawStep();
                break;

        }

    }

    /*************************************************************************************************************/
    // [ Step毎画面表示 ]
    /*************************************************************************************************************/
    public void mdlDrawStep() {

        ImageView           btnSetting;
        ImageView           btnCommit;
        FragmentManager     fragmentManager;

        try {

            // Each branch replaces the content of layForFragment. commitAllowingStateLoss lets the
            // swap go through even after the activity state has been saved.
            switch (this.mintStep) {

                case 1:
                    // フォルダパス未設定
                    if(this.mstrFilesFolder.equals("")) {
                        // The redirect works by recursion. The nested call draws settings and
                        // records step 901, then this call falls through to the shared bookkeeping
                        // below.
                        this.mintStep = 901;
                        mdlDrawStep();
                    }
                    // Fragment設定
                    else {
                        fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // On the slip list the settings button shows, while commit is INVISIBLE,
                        // so it keeps its layout space.
                        transaction.replace(R.id.layForFragment, new SlipListFragment(), "SlipListFragment");
                        transaction.commitAllowingStateLoss();
                        // ボタン表示設定
                        btnSetting = findViewById(R.id.btnSetting);
                        btnSetting.setVisibility(View.VISIBLE);
                        btnCommit = findViewById(R.id.btnCommit);
                        btnCommit.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 101:
                    // Fragment設定
                    fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.layForFragment, new PickingFragment(), "PickingFragment");
                    transaction.commitAllowingStateLoss();
                    // ボタン表示設定
                    btnSetting = findViewById(R.id.btnSetting);
                    btnSetting.setVisibility(View.INVISIBLE);
                    btnCommit = findViewById(R.id.btnCommit);
                    // Picking is the only step that shows the commit button and hides the settings
                    // button.
                    btnCommit.setVisibility(View.VISIBLE);
                    break;

                case 901:
                    // Fragment設定
                    fragmentManager = getSupportFragmentManager();
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.layForFragment, new SettingFragment(), "SettingFragment");
                    transaction.commitAllowingStateLoss();
                    // ボタン表示設定
                    btnSetting = findViewById(R.id.btnSetting);
                    btnSetting.setVisibility(View.INVISIBLE);
                    btnCommit = findViewById(R.id.btnCommit);
                    // Settings hides both buttons; onBackPressed maps back from 901 to the slip
                    // list.
                    btnCommit.setVisibility(View.INVISIBLE);
                    break;
                 }

            // 前処理のSTEP番号の保管
            mintOldStep = mintStep;

            // 停止解除
            mbooStop = false;

        } catch (Exception e) {

            // A failure is only logged, and mintOldStep and mbooStop then keep their previous
            // values.
            e.printStackTrace();

        }

    }

    /*************************************************************************************************************/
    // Yes/No を取得
    /*************************************************************************************************************/
    public String mdlGetYesNo(String bytYesNo) {

        String _rtn = "";

        // Only the exact string '1' maps to Yes; anything else, including an empty string, maps to
        // No.
        if (bytYesNo.equals("1")){
            _rtn = getString(R.string.S06_Yes);
        } else {
            _rtn = getString(R.string.S07_No);
        }

        return _rtn;

    }

    /*************************************************************************************************************/
    // 改行タイプ名称の取得
    /*************************************************************************************************************/
    public String mdlGetCrLfString(String bytCrLf) {

        Integer _bytData = 0;
        String _rtnCrLf = "";

        // Non-numeric text throws NumberFormatException to the caller. Numbers other than 0, 1 and
        // 2 return an empty name.
        _bytData = Integer.valueOf(bytCrLf);

        switch (_bytData) {
            case 0:
                _rtnCrLf = "CR+LF";
                break;
            case 1:
                _rtnCrLf = "CR";
                break;
            case 2:
                _rtnCrLf = "LF";
                break;
        }

        return _rtnCrLf;

    }

    /*************************************************************************************************************/
    // Uri → Path 変換
    /*************************************************************************************************************/
    public String mdlGetPathByUri(String strFolder) {

        // Keeps the part of the URI path after the first colon and prefixes a slash; e.g. the tree
        // path '/tree/main:sync' gives '/sync'. With no colon, indexOf returns -1, so the whole
        // path is kept. Any failure, such as a URI with no path, returns an empty string.
        try {

            // path: /tree/main:sync

            Uri uri = Uri.parse(strFolder);
            String strPath = uri.getPath();

            // strFolder = /sync
            strFolder =  "/" + strPath.substring(strPath.indexOf(":")+1);

        } catch (Exception e) {
            e.printStackTrace();
            strFolder = "";
        }

        return strFolder;

    }

    /*************************************************************************************************************/
    // 数量モード名称の取得
    /*************************************************************************************************************/
    public String mdlGetQtyMode(String bytQtyMode) {

        Integer _bytData = 0;
        String _rtnQtyMode = "";

        // Same parsing rules as mdlGetCrLfString: non-numeric input throws, and values outside 0
        // to 2 return an empty name.
        _bytData = Integer.valueOf(bytQtyMode);

        switch (_bytData) {
            case 0:
                _rtnQtyMode = getString(R.string.S20_QtyMode0);
                break;
            case 1:
                _rtnQtyMode = getString(R.string.S21_QtyMode1);
                break;
            case 2:
                _rtnQtyMode = getString(R.string.S22_QtyMode2);
                break;
        }

        return _rtnQtyMode;

    }

    /*************************************************************************************************************/
    // 読取デバイス名称の取得
    /*************************************************************************************************************/
    public String mdlGetReadingDevice(int intDevice) {

        Resources resources = getResources();
        String[] DeviceList = resources.getStringArray(R.array.DeviceList);

        // intDevice indexes the DeviceList array directly, so it must lie within that array's
        // bounds.
        String _rtn = DeviceList[intDevice];

        return _rtn;

    }

    /*************************************************************************************************************/
    // 小数点判定データタイプ
    /*************************************************************************************************************/
    public boolean mdlIsDouble(String strNumber) {

        boolean booReturn;

        try {
            // Accepts anything Double.parseDouble accepts, including forms such as '1e3' or 'NaN'.
            // Only NumberFormatException is turned into false.
            Double.parseDouble(strNumber);
            booReturn = true;
        }catch(NumberFormatException e){
            booReturn = false;
        }

        return booReturn;

    }

    /*************************************************************************************************************/
    // Double 小数点以下の余計な0を削除
    /*************************************************************************************************************/
    public static String mdlGetDoubleValue(Double dblVal) {

        // Static so the adapters can format quantities without an activity. '0' is also returned
        // when conversion fails, e.g. for a null argument, whose unboxing throws inside the try.
        String _strVal = "0";

        try {

            // valueOf goes through Double.toString, so 2.5 gives '2.5' and 10.0 gives '10.0'
            // before trimming.
            _strVal = BigDecimal.valueOf(dblVal).toPlainString();
            // 末尾の.0の削除
            if (_strVal.endsWith(".0")) {
                // Dropping '.0' first keeps whole numbers intact. '10.0' becomes '10', and because
                // no dot remains, the zero-trimming below cannot remove the real trailing zero.
                _strVal = _strVal.substring(0, _strVal.length() - 2);
            }
            // .が存在する場合、末尾の0を削除
            if (_strVal.indexOf(".") > 0 ) {
                // Runs only while a dot is present, so whole numbers like '100' never lose zeros.
                while (_strVal.endsWith("0")) {
                    _strVal = _strVal.substring(0, _strVal.length() - 1);
                }
            }

        } catch (Exception e) {

        }

        return _strVal;

    }

    /*************************************************************************************************************/
    // [ mdlFindItem ] Barcodeからリスト内レコードを返す
    /*************************************************************************************************************/
    public PickingItem mdlFindItem(String strScanData){

        PickingItem boxRtn = null;

        // Linear scan of mPickingItem. It returns the first item whose barcode equals the scan
        // exactly, or null when none matches; later duplicates are never returned.
        for(int recnum=0; recnum<mPickingItem.size(); recnum++) {

            PickingItem  box;

            box = mPickingItem.get(recnum);

            if (box.mstrBarcode.equals(strScanData)) {
                boxRtn = box;
                break;
            }

        }

        return boxRtn;

    }

    /*************************************************************************************************************/
    // [ mdlSet ] Set値設定
    /*************************************************************************************************************/
    public void mdlSetItemValue(Integer bytMode, Double dblEntryQty, PickingItem item) {

        Writer fileWriter = null;
        OutputStream fileWriteStream = null;

        String strWriteDat  = "";
        String strFileName = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date DateTime = new Date();

        // The timestamp, terminal and operator are stamped on the item before the try block, so
        // they stay set even if the file write fails.
        item.mstrDateTime = sdf.format(DateTime);
        item.mstrTerminalNo = this.mstrTerminalNo;
        item.mstrOperator = this.mstrOperator;

        // DATファイルへの追記
        if (bytMode == 0) {strWriteDat = "Addition,";} else {strWriteDat = "Replacement,";}
        // Record layout: mode, barcode, entered quantity, timestamp, terminal, operator. Mode 0 is
        // written as Addition and any other value as Replacement. The line always ends in CR+LF,
        // whatever mstrCrLf says.
        strWriteDat += item.mstrBarcode + ",";
        strWriteDat += mdlGetDoubleValue(dblEntryQty) + ",";
        strWriteDat += item.mstrDateTime + ",";
        strWriteDat += item.mstrTerminalNo + ",";
        strWriteDat += item.mstrOperator + "\r\n";

        // One append-only log per slip in app-private storage. MODE_APPEND creates the file on
        // first use, and mdlCommit deletes it after a successful export.
        strFileName = mstrSlipCode + ".dat";

        try {
            // 内部ファイルにデータを書き込む
            fileWriteStream = openFileOutput(strFileName, Context.MODE_APPEND);
            fileWriter = new BufferedWriter(new OutputStreamWriter(fileWriteStream, this.mstrEncoding));
            // 内部ファイル書き込み
            fileWriter.write(strWriteDat);
            // 出力実行
            fileWriter.flush();
            // 閉じる
            fileWriter.close();
            fileWriteStream.close();

            // アイテム数の調整
            if (bytMode == 0) {
                // The quantity changes only after the line has been written, so a write failure
                // leaves the count as it was. E.g. with 3 entered and 5 planned, an Addition of 2
                // gives 5 and a Replacement with 2 gives 2.
                item.mdblEntryQty += dblEntryQty;
            } else {
                item.mdblEntryQty = dblEntryQty;
            }

            // Keeps the visible list in line with the filter in mintIndex. Filter 1 keeps only
            // items with entered >= planned, and filter 0 keeps only items below planned. An item
            // is added only when getPosition reports it absent, so it is never listed twice. In
            // the example, 5 entered against 5 planned is not below plan, so filter 0 removes the
            // item and filter 1 adds it.
            switch (mintIndex) {
                case 2:
                    // リスト変更なし
                    break;
                case 1:
                    // 入力数が予定数未満の場合はリストから削除、それ以外はリストに加える
                    if (item.mdblEntryQty.compareTo(item.mdblYoteiQty) < 0) {
                        // 項目リストから削除
                        mPickingItemAdapter.remove(item);
                    } else {
                        // リストにデータがない場合は加える
                        int intPosition = mPickingItemAdapter.getPosition(item);
                        if (intPosition < 0) {
                            mPickingItemAdapter.add(item);
                        }
                    }
                    break;
                case 0:
                    // 入力数が予定数未満の場合はリストに加え、それ以外はリストから削除する
                    if (item.mdblEntryQty.compareTo(item.mdblYoteiQty) < 0) {
                        // リストにデータがない場合は加える
                        int intPosition = mPickingItemAdapter.getPosition(item);
                        if (intPosition < 0) {
                            mPickingItemAdapter.add(item);
                        }
                    } else {
                        // 項目リストから削除
                        mPickingItemAdapter.remove(item);
                    }
                    break;
            }

        } catch (Exception e) {
            // エラーの場合は終了
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception ignored) {
                }
            }
            if (fileWriteStream != null) {
                try {
                    fileWriteStream.close();
                } catch (Exception ignored) {
                }
            }
            // The refresh and the mbooStop reset run on success and on failure alike, so the
            // adapter must exist whenever this method is called.
            mPickingItemAdapter.notifyDataSetChanged();
            mbooStop = false;
        }

    }

    /*************************************************************************************************************/
    // [ 出荷報告ファイル書き込み ]
    /*************************************************************************************************************/
    public void mdlCommit(){

        Writer fileWriter = null;
        OutputStream fileWriteStream = null;

        String strRetFile;
        String strRetDat = "";
        String strCrLf = "\r\n";

        // The shared folder is reached through the stored tree URI with DocumentFile, not through
        // a file path.
        DocumentFile df = DocumentFile.fromTreeUri(this, Uri.parse(this.mstrFilesFolder));
        strRetFile = mstrSlipCode + ".ret";
        // 改行コードの種類
        switch (Integer.valueOf(this.mstrCrLf)) {
            // Values outside 0 to 2 keep the CR+LF default set above.
            case 0:
                strCrLf = "\r\n";
                break;
            case 1:
                strCrLf = "\r";
                break;
            case 2:
                strCrLf = "\n";
                break;
        }

        try {

            // 上書き保存するため一度ファイルを削除
            DocumentFile oldFileRet = df.findFile(strRetFile);
            // Deleting any existing .ret first means each commit replaces the previous export.
            if (oldFileRet != null) {
                oldFileRet.delete();
            }

            // ファイルの新規作成と書き込み
            String strType = "";
            // An empty MIME type is passed, with the full name including the .ret extension as the
            // display name.
            DocumentFile newFileRet = df.createFile(strType, strRetFile);
            fileWriteStream = getContentResolver().openOutputStream(newFileRet.getUri());

            //CSVファイルの1行の文字列を作成
            fileWriter = new BufferedWriter(new OutputStreamWriter(fileWriteStream, this.mstrEncoding));
            // One comma-separated row per item, in list order: barcode, planned qty, name,
            // message, entered qty, timestamp, terminal, operator, then the configured line break.
            // Quantities go through mdlGetDoubleValue, so 5.0 is written as 5.
            for (int i = 0; i < this.mPickingItem.size(); i++) {
                PickingItem item = this.mPickingItem.get(i);
                strRetDat  = item.mstrBarcode + ",";
                strRetDat += mdlGetDoubleValue(item.mdblYoteiQty) + ",";
                strRetDat += item.mstrName + ",";
                strRetDat += item.mstrMessage + ",";
                strRetDat += mdlGetDoubleValue(item.mdblEntryQty) + ",";
                strRetDat += item.mstrDateTime + ",";
                strRetDat += item.mstrTerminalNo + ",";
                strRetDat += item.mstrOperator + strCrLf;
                fileWriter.write(strRetDat);
            }

            // バッファをフラッシュ
            fileWriter.flush();
            // 閉じる
            fileWriter.close();
            fileWriteStream.close();

            // DATファイルの削除
            String strFileName = mstrSlipCode + ".dat";
            // The internal .dat is removed only after the .ret has been fully written and closed,
            // so a failed export keeps the entry log.
            File fileDat = new File(getFilesDir(), strFileName);
            if (fileDat.exists()) {
                fileDat.delete(); // ファイルを削除
            }

            // 項目一覧画面に戻す
            mintStep = 1;
            // Returning to step 1 also clears mbooStop through mdlDrawStep.
            mdlDrawStep();

        } catch (Exception e) {
            e.printStackTrace();
            // The exception message is shown to the user as a long toast, and the busy flag is
            // released so the user can retry.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            mbooStop = false;
        } finally {
            // On success the streams are already closed, and closing them again has no effect.
            // This matters when writing failed partway through.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception ignored) {
                }
            }
            if (fileWriteStream != null) {
                try {
                    fileWriteStream.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    /*************************************************************************************************************/
    // [ 音声準備 ]
    /*************************************************************************************************************/
    public void mdlSoundInitialize(Context context) {

        // 音源を制作
        mSound = mdlGetSoundPool(3);

        // 音源をロード
        mSoundOK = mSound.load(context, R.raw.ok, 1);
        // load returns an ID at once and decodes the sound in the background, so a play issued
        // before loading finishes can be silent.
        mSoundNG = mSound.load(context, R.raw.ng, 1);
        mSoundRead = mSound.load(context, R.raw.scan, 1);

    }

    /*************************************************************************************************************/
    // [ SoundPool生成 ]
    /*************************************************************************************************************/
    public SoundPool mdlGetSoundPool(int intMaxStream){

        // Media usage with music content routes the effects through the media volume.
        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        SoundPool.Builder builder = new SoundPool.Builder()
                .setAudioAttributes(attr)
                .setMaxStreams(intMaxStream);

        // The pool allows at most intMaxStream sounds at once; onCreate asks for 3, one per loaded
        // sound.
        return builder.build();

    }

    /*************************************************************************************************************/
    // [ 音声再生 ]
    /*************************************************************************************************************/
    public void mdlSoundPlay(Activity ActivityContext, final int intNumber) {

        // Play and vibration are posted to the given activity's UI thread, so callers on other
        // threads can use this method.
        ActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Full volume on both channels, priority 0, no loop, normal playback rate.
                mSound.play(intNumber, 1.0F, 1.0F, 0, 0, 1.0F);

                // The NG sound adds a 500 ms vibration at amplitude 125 of 255, the read sound a
                // 50 ms one, and the OK sound none.
                if ((intNumber == mSoundNG)) {
                    // バイブレーション
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(500, 125));
                } else if ((intNumber == mSoundRead)) {
                    // バイブレーション
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(50, 125));
                 }

            }
        });

    }

    /*************************************************************************************************************/
    // [ 音声終了 ]
    /*************************************************************************************************************/
    public void mdlSoundFinalize() {

        // Unloads each sound, then releases the pool. mSound is set to null, so mdlSoundPlay must
        // not be called afterwards.
        mSound.unload(mSoundOK);
        mSound.unload(mSoundNG);
        mSound.unload(mSoundRead);
        mSound.release();
        mSound = null;

    }

}
