/*
 * Drives a picking screen. It fills the activity's shared item list and filters it into
 * in-progress, completed or all rows, then records quantities for items found by barcode or chosen
 * by tapping a row. Barcodes arrive from a camera reader view through onRead, or are typed into
 * txtBarcode by a scanner acting as a keyboard. Both paths leave the text in txtBarcode and post
 * mReadRunnable, which looks up the item, checks the quantity against the planned amount, and
 * either shows dialogs or records it through the activity. The activity's mbooStop flag is the
 * shared busy guard: entry points return while it is set, set it before working, and dialog
 * handlers clear it again. onActivityCreated must run first because it sets mParent, which every
 * runnable and listener dereferences; onResume and onPause open and close the camera reader.
 */
package jp.norrilor.trl.picking;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.norrilor.trl.barcodescanlibrary.BarcodeReaderListener;
import jp.norrilor.trl.barcodescanlibrary.BarcodeReaderView;

/**
 * Implements BarcodeReaderListener so the camera reader view created in runOpenBarcodeReader can
 * report decoded barcodes through onRead.
 */
public class PickingFragment extends Fragment implements BarcodeReaderListener {
    /**
     * Set in runOpenBarcodeReader and reset to null in onPause, so null means no camera scan is
     * running and onResume may open a new one.
     */
    private BarcodeReaderView mBarcodeReader = null;
    /**
     * Owning activity, assigned in onActivityCreated; it holds the item data, setting flags,
     * sounds and helpers used here, so no listener or runnable works before that assignment.
     */
    private MainActivity mParent;

    //バーコード読取制御
    private Handler mHandler = new Handler();
    /**
     * Posted by mdlRedrawDetails on scanner-type devices to put the cursor back in the barcode
     * field with its text selected, so the next scan overwrites it; any exception, such as a
     * missing view, is swallowed so the redraw itself never fails here.
     */
    private Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                EditText  txtBarcode = mParent.findViewById(R.id.txtBarcode);
                txtBarcode.requestFocus();
                txtBarcode.selectAll();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Processes the barcode currently held in txtBarcode; callers set mbooStop before posting it.
     * In quantity mode "0" each scan counts one unit, while every other mode opens a quantity
     * dialog; recording always goes through mdlSetItemValue. The outer catch prints the trace and
     * clears mbooStop so an unexpected failure does not block further input.
     */
    private Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            final EditText  txtBarcode = mParent.findViewById(R.id.txtBarcode);
            try {
                //データ取得
                final String strBarcode = txtBarcode.getText().toString().trim();

                //データチェック
                if(strBarcode.equals("")) {
                    // Blank or whitespace-only input: play the NG sound and release the busy flag
                    // without showing any dialog.
                    mParent.mdlSoundPlay(mParent,mParent.mSoundNG);
                    mParent.mbooStop=false;
                    return;
                }

                // Selecting the text means the next keyboard-style scan replaces this barcode
                // instead of being appended to it.
                txtBarcode.selectAll();
                PickingItem item;
                // A null result means no item matches, which leads to the error dialog below.
                item = mParent.mdlFindItem(strBarcode);

                //バーコードチェック
                if(item==null){
                    // Unknown barcode: the error dialog is kept in the activity's mAlertDialog,
                    // and only its OK button or a cancel clears mbooStop on this path.
                    mParent.mAlertDialog = new AlertDialog.Builder(mParent).
                            setTitle(getString(R.string.S14_Information)).
                            setMessage(getString(R.string.S28_ErrorBarcode)).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mParent.mbooStop=false;
                                }
                            }).
                            setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mParent.mbooStop=false;
                                }
                            }).
                            show();
                    // The message view exists only after show(), so it is looked up here; it is
                    // enlarged and given focus inside the dialog, and the NG sound follows.
                    TextView tv = mParent.mAlertDialog.findViewById(android.R.id.message);
                    tv.setTextSize(18);
                    tv.setFocusable(true);
                    tv.requestFocus();
                    mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                    return;
                }

                //リスト選択
                for(int i=0; i < mParent.mPickingItemAdapter.getCount(); i++) {
                    // Scrolls to the first row whose barcode equals the input exactly; if the
                    // current filter hides the item, for example a completed item in the
                    // in-progress view, no row matches and the list does not move.
                    PickingItem listItem = mParent.mPickingItemAdapter.getItem(i);
                    if (listItem.mstrBarcode.equals(strBarcode)) {
                        ((ListView) mParent.findViewById(R.id.lstPicking)).setSelection(i); //対象までスクロール
                        break;
                    }
                }

                //評価
                if(mParent.mstrQtyMode.equals("0")) {
                    // Count mode adds one per scan. Example: planned 5 with 5 already entered
                    // gives 6 > 5, so it is over; with 4 entered, 5 is not over and the unit is
                    // recorded.
                    if(item.mdblEntryQty+1>item.mdblYoteiQty) {
                        // An mstrOverQty of "0" refuses an over-quantity outright; any other value
                        // asks whether to continue.
                        if (mParent.mstrOverQty.equals("0")) {
                            mParent.mAlertDialog = new AlertDialog.Builder(mParent).
                                    setTitle(strBarcode).
                                    setMessage(getString(R.string.S29_OverQty)).
                                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            mParent.mbooStop=false;
                                        }
                                    }).
                                    setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mParent.mbooStop=false;
                                        }
                                    }).
                                    show();
                            TextView tv = mParent.mAlertDialog.findViewById(android.R.id.message);
                            tv.setTextSize(18);
                            tv.setFocusable(true);
                            tv.requestFocus();
                            mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                            return;
                        } else {
                            // Continue prompt: OK records one unit anyway with mode argument 0,
                            // plays the OK sound and empties the field, while Cancel or back
                            // clears mbooStop; the NG sound plays as soon as the prompt appears.
                            final TextView tv = new AlertDialog.Builder(mParent).
                                    setTitle(strBarcode).
                                    setMessage(getString(R.string.S29_OverQty)+"\n"+getString(R.string.S30_Continue)).
                                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            mParent.mbooStop=false;
                                        }
                                    }).
                                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //登録
                                            mParent.mdlSetItemValue(0, 1.0, item);
                                            mParent.mdlSoundPlay(mParent,mParent.mSoundOK);
                                            txtBarcode.setText("");
                                        }
                                    }).
                                    setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mParent.mbooStop=false;
                                        }
                                    }).show().
                                    findViewById(android.R.id.message);
                            tv.setTextSize(18);
                            tv.setFocusable(true);
                            tv.requestFocus();
                            mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                            return;
                        }
                    }else{
                        // Within plan: record one unit with mode argument 0, play the OK sound and
                        // empty the field for the next scan.
                        mParent.mdlSetItemValue(0, 1.0, item);
                        mParent.mdlSoundPlay(mParent,mParent.mSoundOK);
                        txtBarcode.setText("");
                        return;
                    }
                }else {

                    //ダイアログ表示
                    LinearLayout layDialog=(LinearLayout)LayoutInflater.from(mParent).inflate(R.layout.dialog_picking_item,null);
                    // Name and message rows are hidden instead of being shown blank when the
                    // item's strings are empty.
                    if (item.mstrName.equals("")) {
                        layDialog.findViewById(R.id.lblName).setVisibility(View.GONE);
                    } else {
                        ((TextView) layDialog.findViewById(R.id.lblName)).setText(item.mstrName);
                    }

                    if (item.mstrMessage.equals("")) {
                        layDialog.findViewById(R.id.lblMessage).setVisibility(View.GONE);
                    } else {
                        ((TextView) layDialog.findViewById(R.id.lblMessage)).setText(item.mstrMessage);
                    }

                    ((TextView) layDialog.findViewById(R.id.lblYoteiQty)).setText(mParent.mdlGetDoubleValue(item.mdblYoteiQty));
                    ((TextView) layDialog.findViewById(R.id.lblEntryQty)).setText(mParent.mdlGetDoubleValue(item.mdblEntryQty));
                    // Mode "1" labels the input as an additional quantity and every other mode as
                    // a changed quantity, matching how the OK handler below compares it.
                    if (mParent.mstrQtyMode.equals("1")) {
                        ((TextView) layDialog.findViewById(R.id.lblQtyCaption)).setText(getString(R.string.S26_AdditionalQty));
                    } else {
                        ((TextView) layDialog.findViewById(R.id.lblQtyCaption)).setText(getString(R.string.S25_ChangeQty));
                    }

                    final EditText edtQty = layDialog.findViewById(R.id.txtQty);
                    // Limits the entry to 10 characters; the input type allows digits, a decimal
                    // point and a sign, so negative values can be typed.
                    InputFilter lengthFilter = new InputFilter.LengthFilter(10);
                    edtQty.setInputType(InputType.TYPE_CLASS_NUMBER   //<論理和で連結可>
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    edtQty.setFilters(new InputFilter[]{lengthFilter});
                    edtQty.setText("");
                    // button1 is the AlertDialog's positive button, so moving focus down from the
                    // quantity field lands on OK.
                    edtQty.setNextFocusDownId(android.R.id.button1);

                    //アラートダイアログ
                    final AlertDialog d = (new AlertDialog.Builder(mParent)).
                            setTitle(strBarcode).
                            setView(layDialog).
                            setPositiveButton(getString(R.string.S11_OK), null).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mParent.mbooStop=false;
                                }
                            }).
                            setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mParent.mbooStop=false;
                                }
                            }).
                            create();

                    //アラートダイアログフォーカスイベント
                    edtQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Keeps the soft keyboard visible on the dialog window while the
                            // quantity field has focus.
                            if (hasFocus) d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    });

                    //アラートダイアログキーダウンイベント
                    edtQty.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Acting only on key-up makes one Enter press click OK once instead of
                            // on both down and up; returning false still lets the field see the
                            // key.
                            if(event.getAction()!=KeyEvent.ACTION_UP)return false;
                            if(keyCode==KeyEvent.KEYCODE_ENTER){
                                Button b = d.findViewById(android.R.id.button1);
                                b.performClick();
                            }
                            return false;
                        }
                    });
                    // The positive button was built with a null listener and is rewired after
                    // show(), because getButton only returns it once the dialog is shown. A View
                    // listener also replaces the builder's auto-dismiss, so a bad entry keeps the
                    // dialog open.
                    d.show();
                    // Focus and selection let typed digits replace the field's content at once.
                    edtQty.requestFocus();
                    edtQty.selectAll();

                    //OKボタンクリック
                    d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Empty or non-numeric text makes Double.valueOf throw,
                                        // which reaches the catch below before cancel() runs.
                                        Double dblValue = Double.valueOf(edtQty.getText().toString());
                                        // Mode "1" adds the input to the entered amount before
                                        // comparing, and mode "2" compares the input alone; any
                                        // other mode value skips the check. Example with planned 5
                                        // and entered 4: input 2 is over in mode "1" (6 > 5) but
                                        // not in mode "2" (2 ≤ 5).
                                        if((mParent.mstrQtyMode.equals("1")&& dblValue+item.mdblEntryQty>item.mdblYoteiQty) || (mParent.mstrQtyMode.equals("2")&& dblValue>item.mdblYoteiQty)){
                                            //過度数量
                                            if (mParent.mstrOverQty.equals("0")) {
                                                // Refusal dialog, kept in mAlertDialog like the
                                                // other refusals; its OK or cancel clears mbooStop.
                                                mParent.mAlertDialog = new AlertDialog.Builder(mParent).
                                                        setTitle(item.mstrBarcode).
                                                        setMessage(getString(R.string.S29_OverQty)).
                                                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                mParent.mbooStop=false;
                                                            }
                                                        }).
                                                        setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                mParent.mbooStop=false;
                                                            }
                                                        }).
                                                        show();
                                                TextView tv = mParent.mAlertDialog.findViewById(android.R.id.message);
                                                tv.setTextSize(18);
                                                tv.setFocusable(true);
                                                tv.requestFocus();
                                                mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                                            }else{
                                                // Continue prompt: OK records with mode argument 0
                                                // in mode "1" and 1 otherwise, following the two
                                                // comparisons above, then plays the OK sound and
                                                // empties the barcode field.
                                                final TextView tv =
                                                        new AlertDialog.Builder(mParent).
                                                                setTitle(item.mstrBarcode).
                                                                setMessage(getString(R.string.S29_OverQty)+"\n"+getString(R.string.S30_Continue)).
                                                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog) {
                                                                        mParent.mbooStop=false;
                                                                    }
                                                                }).
                                                                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (mParent.mstrQtyMode.equals("1")){
                                                                            mParent.mdlSetItemValue(0,dblValue,item);
                                                                        }else {
                                                                            mParent.mdlSetItemValue(1, dblValue, item);
                                                                        }
                                                                        mParent.mdlSoundPlay(mParent,mParent.mSoundOK);
                                                                        txtBarcode.setText("");
                                                                    }
                                                                }).
                                                                setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        mParent.mbooStop=false;
                                                                    }
                                                                }).show().
                                                                findViewById(android.R.id.message);
                                                tv.setTextSize(18);
                                                tv.setFocusable(true);
                                                tv.requestFocus();
                                                mParent.mdlSoundPlay(mParent,mParent.mSoundNG);
                                            }
                                        }else{
                                            //登録
                                            if (mParent.mstrQtyMode.equals("1")){
                                                mParent.mdlSetItemValue(0,dblValue,item);
                                            }else {
                                                mParent.mdlSetItemValue(1, dblValue, item);
                                            }
                                            mParent.mdlSoundPlay(mParent,mParent.mSoundOK);
                                            txtBarcode.setText("");
                                        }
                                        // cancel(), unlike dismiss(), runs this dialog's
                                        // OnCancelListener, which clears mbooStop; it runs on both
                                        // the recorded path and right after an over-quantity
                                        // dialog is shown.
                                        d.cancel();
                                    } catch (Exception e) {
                                        // Parse failure: an error dialog with an enlarged message
                                        // and the NG sound; the quantity dialog underneath stays
                                        // open because cancel() was not reached.
                                        TextView tv = new AlertDialog.Builder(mParent).
                                                setIcon(android.R.drawable.ic_menu_manage).
                                                setTitle(getString(R.string.S14_Information)).
                                                setMessage(getString(R.string.S27_ErrorQty)).
                                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        mParent.mbooStop=false;
                                                    }
                                                }).
                                                setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mParent.mbooStop=false;
                                                    }
                                                }).
                                                show().
                                                findViewById(android.R.id.message);
                                        tv.setTextSize(18);
                                        mParent.mdlSoundPlay(mParent,mParent.mSoundNG);
                                    }
                                }
                            });
                }
            } catch (Exception ex) {
                // Any unexpected exception in the read flow releases the busy flag so the next
                // scan is accepted.
                ex.printStackTrace();
                mParent.mbooStop=false;
            }
        }
    };
    //バーコードリーダー起動
    private final Runnable runOpenBarcodeReader = new Runnable() {
        // Builds the camera reader inside layCamera with this fragment as listener, so decoded
        // barcodes return through onRead; if construction throws, mBarcodeReader stays null and
        // the error is logged at ASSERT priority and shown as a toast.
        @Override
        public void run() {
            try {
                FrameLayout layCamera = mParent.findViewById(R.id.layCamera);
                mBarcodeReader = new BarcodeReaderView(getContext(), getLayoutInflater(), layCamera, PickingFragment.this);
                mBarcodeReader.startScan(false);
            } catch (Exception e) {
                Log.println(Log.ASSERT, "[##### DEBUG #####]", "Exception:" + e.getMessage());
                Toast.makeText(mParent, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears any views already in the container before inflating; attachToRoot is false
        // because the fragment framework attaches the returned view itself.
        container.removeAllViews();
        return inflater.inflate(R.layout.fragment_picking, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the hosting activity to be MainActivity; any other host throws
        // ClassCastException here.
        mParent = (MainActivity) getActivity(); //親アクテビティ定義
        // Lets the activity reach this fragment through its mFragment field.
        mParent.mFragment = this;   //親アクテビティにこのクラスのポインタをセット

        ArrayList<PickingItem> arrayHead = new ArrayList<>();
        // The adapter starts empty and is shared through the activity; mdlRedrawDetails fills it
        // from mPickingItem.
        mParent.mPickingItemAdapter = new PickingItemAdapter(mParent, R.layout.row_picking_items, arrayHead);
        ListView lstPicking = mParent.findViewById(R.id.lstPicking);
        lstPicking.setAdapter(mParent.mPickingItemAdapter);

        //アダプタのクリックイベント
        lstPicking.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps are ignored when mstrManualEdit is "0", or while another operation
                // holds mbooStop.
                if (mParent.mstrManualEdit.equals("0"))return;  //編集不可
                if(mParent.mbooStop)return;
                // Held until the edit dialog is cancelled or one of its follow-up dialogs clears
                // it.
                mParent.mbooStop=true;

                // The position refers to the filtered adapter, so the item comes from the rows
                // currently shown.
                final PickingItem aItem = (PickingItem) parent.getItemAtPosition(position);    //カーソル位置から該当データを取得

                //ダイアログ表示
                LinearLayout layDialog=(LinearLayout)LayoutInflater.from(mParent).inflate(R.layout.dialog_picking_item,null);
                if(aItem.mstrName.equals("")){
                    layDialog.findViewById(R.id.lblName).setVisibility(View.GONE);
                }else {
                    ((TextView) layDialog.findViewById(R.id.lblName)).setText(aItem.mstrName);
                }

                if(aItem.mstrMessage.equals("")){
                    layDialog.findViewById(R.id.lblMessage).setVisibility(View.GONE);
                }else {
                    ((TextView) layDialog.findViewById(R.id.lblMessage)).setText(aItem.mstrMessage);
                }

                ((TextView)layDialog.findViewById(R.id.lblYoteiQty)).setText(mParent.mdlGetDoubleValue(aItem.mdblYoteiQty));
                ((TextView)layDialog.findViewById(R.id.lblEntryQty)).setText(mParent.mdlGetDoubleValue(aItem.mdblEntryQty));
                ((TextView)layDialog.findViewById(R.id.lblQtyCaption)).setText(getString(R.string.S25_ChangeQty));

                // Same quantity field setup as the scan dialog, but a tapped row is always edited
                // as a replacement amount.
                final EditText edtQty=layDialog.findViewById(R.id.txtQty);
                InputFilter lengthFilter = new InputFilter.LengthFilter(10);
                edtQty.setInputType(InputType.TYPE_CLASS_NUMBER   //<論理和で連結可>
                        |InputType.TYPE_NUMBER_FLAG_DECIMAL
                        |InputType.TYPE_NUMBER_FLAG_SIGNED);
                edtQty.setFilters(new InputFilter[] {lengthFilter});
                edtQty.setText("");
                edtQty.setNextFocusDownId(android.R.id.button1);

                //アラートダイアログ
                final AlertDialog d = (new AlertDialog.Builder(mParent)).
                        setTitle(aItem.mstrBarcode).
                        setView(layDialog).
                        setPositiveButton(getString(R.string.S11_OK),null).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mParent.mbooStop=false;
                            }
                        }).
                        setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mParent.mbooStop=false;
                            }
                        }).
                        create();

                //アラートダイアログフォーカスイベント
                edtQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                });

                //アラートダイアログキーダウンイベント
                edtQty.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if(event.getAction()!=KeyEvent.ACTION_UP)return false;
                        if(keyCode==KeyEvent.KEYCODE_ENTER){
                            Button b = d.findViewById(android.R.id.button1);
                            b.performClick();
                            // Unlike the scan dialog's listener, Enter is consumed here after
                            // clicking OK.
                            return true;
                        }
                        return false;
                 }
                });

                d.show();
                edtQty.requestFocus();
                edtQty.selectAll();

                //OKボタンクリック
                d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Double dblValue = Double.valueOf(edtQty.getText().toString());
                                    // Replacement check only. Example: planned 5, an input of 6 is
                                    // over, while 5 or less is recorded with mode argument 1.
                                    if (dblValue > aItem.mdblYoteiQty) {
                                        //過度数量
                                        if (mParent.mstrOverQty.equals("0")) {
                                            mParent.mAlertDialog = new AlertDialog.Builder(mParent).
                                                    setTitle(aItem.mstrBarcode).
                                                    setMessage(getString(R.string.S29_OverQty)).
                                                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            mParent.mbooStop=false;
                                                        }
                                                    }).
                                                    setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            mParent.mbooStop=false;
                                                        }
                                                    }).
                                                    show();
                                            TextView tv = mParent.mAlertDialog.findViewById(android.R.id.message);
                                            tv.setTextSize(18);
                                            tv.setFocusable(true);
                                            tv.requestFocus();
                                            mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                                        }else{
                                            // Continue prompt: OK records with mode argument 1 and
                                            // plays no sound; Cancel or back clears mbooStop.
                                            TextView tv =
                                                new AlertDialog.Builder(mParent).
                                                        setTitle(aItem.mstrBarcode).
                                                        setMessage(getString(R.string.S29_OverQty)+"\n"+getString(R.string.S30_Continue)).
                                                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                mParent.mbooStop=false;
                                                            }
                                                        }).
                                                        setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                mParent.mdlSetItemValue(1,dblValue,aItem);
                                                            }
                                                        }).
                                                        setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                mParent.mbooStop=false;
                                                            }
                                                        }).show().
                                                        findViewById(android.R.id.message);
                                            tv.setTextSize(18);
                                            tv.setFocusable(true);
                                            tv.requestFocus();
                                            mParent.mdlSoundPlay(mParent,mParent.mSoundNG);
                                        }
                                    }else{
                                        //登録
                                        mParent.mdlSetItemValue(1,dblValue,aItem);
                                        mParent.mdlSoundPlay(mParent,mParent.mSoundOK);
                                    }
                                    // Cancelling runs the listener that clears mbooStop.
                                    d.cancel();
                                } catch (Exception e) {
                                    // This error dialog's handlers are empty, so the quantity
                                    // dialog stays open and its own Cancel or cancel still clears
                                    // mbooStop.
                                    TextView tv = new AlertDialog.Builder(mParent).
                                            setIcon(android.R.drawable.ic_menu_manage).
                                            setTitle(getString(R.string.S14_Information)).
                                            setMessage(getString(R.string.S27_ErrorQty)).
                                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                }
                                            }).
                                            setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).
                                            show().
                                            findViewById(android.R.id.message);
                                    tv.setTextSize(18);
                                    mParent.mdlSoundPlay(mParent,mParent.mSoundNG);
                                }
                            }
                        });
            }
        });

        //リスト初期描画
        mParent.mintIndex = 2;
        // The initial view shows all items, with mintIndex set to 2 just above.
        mdlRedrawDetails();

        //処理中ボタン
        TextView lblWorking=mParent.findViewById(R.id.lblWorking);
        // Working tab: highlights itself white, greys the other two tabs and shows only items
        // still below plan. The guard blocks switching during another operation and is released
        // right after the synchronous redraw.
        lblWorking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParent.mbooStop) return;
                mParent.mbooStop = true;

                mParent.findViewById(R.id.lblWorking).setBackgroundColor(Color.parseColor("#ffffff"));
                mParent.findViewById(R.id.lblCompleted).setBackgroundColor(Color.parseColor("#cccccc"));
                mParent.findViewById(R.id.lblAll).setBackgroundColor(Color.parseColor("#cccccc"));

                mParent.mintIndex = 0;
                mdlRedrawDetails();
                mParent.mbooStop = false;
            }
        });

        //完了ボタン
        TextView lblCompleted=mParent.findViewById(R.id.lblCompleted);
        // Completed tab: same pattern with mintIndex 1, showing items whose entered amount has
        // reached the plan.
        lblCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParent.mbooStop) return;
                mParent.mbooStop = true;

                mParent.findViewById(R.id.lblWorking).setBackgroundColor(Color.parseColor("#cccccc"));
                mParent.findViewById(R.id.lblCompleted).setBackgroundColor(Color.parseColor("#ffffff"));
                mParent.findViewById(R.id.lblAll).setBackgroundColor(Color.parseColor("#cccccc"));

                mParent.mintIndex = 1;
                mdlRedrawDetails();
                mParent.mbooStop = false;
            }
        });

        //全てボタン
        TextView lblAll=mParent.findViewById(R.id.lblAll);
        // All tab: same pattern with mintIndex 2, showing every item.
        lblAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParent.mbooStop) return;
                mParent.mbooStop = true;

                mParent.findViewById(R.id.lblWorking).setBackgroundColor(Color.parseColor("#cccccc"));
                mParent.findViewById(R.id.lblCompleted).setBackgroundColor(Color.parseColor("#cccccc"));
                mParent.findViewById(R.id.lblAll).setBackgroundColor(Color.parseColor("#ffffff"));

                mParent.mintIndex = 2;
                mdlRedrawDetails();
                mParent.mbooStop = false;
            }
        });

        //コントロール初期化準備
        if(mParent.mintDevice==0){  //カメラタイプ
            // mintDevice 0 uses the camera, so the barcode entry row is hidden; any other value is
            // a scanner device, which hides the camera area and wires up the text field instead.
            mParent.findViewById(R.id.layBarcode).setVisibility(View.GONE);
        }else{  //ガンタイプ
            mParent.findViewById(R.id.layCamera).setVisibility(View.GONE);
            final EditText txtBarcode=mParent.findViewById(R.id.txtBarcode);

            //Editフォーカスイベント
            txtBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus it hides txtDummy, tints the field, keeps the soft keyboard visible
                    // and asks the input method to show it; on losing focus the field turns grey.
                    if(hasFocus) {
                        //ダミー非表示
                        mParent.findViewById(R.id.txtDummy).setVisibility(View.GONE);

                        //キーパットを使用
                        txtBarcode.setBackgroundColor(Color.parseColor("#99ffff"));
                        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);//キーボードを表示したまま
                        InputMethodManager inputMethodManager = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);  //キーボード表示状態を制御するためのオブジェクト
                        inputMethodManager.showSoftInput(txtBarcode,0);
                    }else {
                        txtBarcode.setBackgroundColor(Color.parseColor("#eeeeee"));
                    }
                }
            });

            //Editキーダウンイベント
            txtBarcode.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter ends a scanner's input. Both its down and up events are consumed, so
                    // the field never handles Enter itself.
                    if(keyCode==KeyEvent.KEYCODE_ENTER){
                        if(event.getAction()==KeyEvent.ACTION_DOWN) {
                            // While busy, the newly scanned text is discarded instead of queued.
                            if (mParent.mbooStop) {
                                ((EditText) mParent.findViewById(R.id.txtBarcode)).setText("");
                                return true;
                            }
                            mParent.mbooStop = true;
                            // mbooStop is set before posting, so a second Enter that arrives
                            // before the runnable runs is discarded; the post defers the read
                            // until this key event has returned.
                            mHandler.postDelayed(mReadRunnable, 1);
                        }else {
                            // Key-up puts focus back on the field with its text selected for the
                            // next scan.
                            final EditText txtBarcode = mParent.findViewById(R.id.txtBarcode);
                            txtBarcode.requestFocus();
                            txtBarcode.selectAll();
                        }
                        return true;
                    }
                    // Other keys are not consumed, so scanned characters reach the field normally.
                    return false;
                }
            });
        }

        //コミットイベント
        mParent.findViewById(R.id.btnCommit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Held until the not-finished notice or the confirmation is dismissed.
                if(mParent.mbooStop)return;
                mParent.mbooStop=true;

                //未処理あるか
                for (int i=0;i<mParent.mPickingItem.size();i++) {
                    PickingItem aItem=mParent.mPickingItem.get(i);
                    if (aItem.mdblEntryQty.compareTo(aItem.mdblYoteiQty)<0){
                        TextView tv = new AlertDialog.Builder(mParent).
                                setTitle(getString(R.string.S14_Information)).
                                setMessage(getString(R.string.S32_NotCommit)).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mParent.mbooStop=false;
                                    }
                                }).
                                setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop=false;
                                    }
                                }).
                                show().
                                findViewById(android.R.id.message);
                        tv.setTextSize(18);
                        tv.setFocusable(true);
                        tv.requestFocus();
                        mParent.mdlSoundPlay(mParent,mParent.mSoundNG);
                        return;
                    }
                }

                //登録確認
                TextView tv = new AlertDialog.Builder(mParent).
                        setTitle(getString(R.string.S14_Information)).
                        setMessage(getString(R.string.S31_AllCommit)).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mParent.mbooStop=false;
                            }
                        }).
                        setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // Reached only when every item is at or above plan: OK runs mdlCommit
                            // and plays the OK sound, while Cancel or back clear mbooStop.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //コミット実行
                                mParent.mdlCommit();
                                mParent.mdlSoundPlay(mParent,mParent.mSoundOK);
                            }
                        }).
                        setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mParent.mbooStop=false;
                            }
                        }).show().
                        findViewById(android.R.id.message);
                // Enlarges the confirmation message and gives it focus, as the other dialogs do.
                tv.setTextSize(18);
                tv.setFocusable(true);
                tv.requestFocus();
            }
        });
    }

    /**
     * Rebuilds the shared adapter from mPickingItem according to mintIndex: 0 keeps items below
     * plan, 1 keeps the rest and 2 keeps all. Clearing first makes each call replace the list
     * instead of appending to it.
     */
    public void mdlRedrawDetails() {
        //リスト再描画
        mParent.mPickingItemAdapter.clear();
        PickingItem item;
        for(int i = 0; i < mParent.mPickingItem.size(); i++) {
            item = mParent.mPickingItem.get(i);
            // Example: planned 3 and entered 2 gives -1 < 0, shown for index 0 and 2; entered 3
            // gives 0, shown for index 1 and 2. Any other mintIndex shows nothing.
            if(item.mdblEntryQty-item.mdblYoteiQty<0){
                if((mParent.mintIndex==0)||(mParent.mintIndex==2)) {
                    mParent.mPickingItemAdapter.add(item);
                }
            }else{
                if((mParent.mintIndex==1)||(mParent.mintIndex==2)) {
                    mParent.mPickingItemAdapter.add(item);
                }
            }
        }

        // Camera devices have no barcode field to refocus.
        if(mParent.mintDevice==0)return;

        //フォーカス
        mHandler.postDelayed(mFocusRunnable,1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips until mParent is assigned. Then the camera reader is opened only for mintDevice 0
        // when none is open, posted so it runs after onResume returns.
        if (mParent == null) return;

        //バーコードリーダースタート
        if (mBarcodeReader == null)  if(mParent.mintDevice==0) mHandler.postDelayed(runOpenBarcodeReader, 1);
    }

    @Override
    public void onPause() {
        super.onPause();

        //バーコードリーダーストップ
        if(mBarcodeReader!=null) {
            try {
                // The reference is dropped even if stopScan throws, so the next onResume opens a
                // fresh reader.
                mBarcodeReader.stopScan();
            } catch (Exception e) {
                Log.println(Log.ASSERT, "[##### DEBUG #####]", "Exception:" + e.getMessage());
                Toast.makeText(mParent, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            mBarcodeReader = null;
        }
    }

    //カメラスキャン検知
    @Override
    public void onRead() {
        // Reader callback: reads arriving while another operation holds mbooStop are dropped.
        if(mParent.mbooStop) return;
        mParent.mbooStop = true;

        try{
            // Plays the read sound and copies the decoded barcode into txtBarcode, then hands off
            // to the same runnable the scanner path uses.
            mParent.mdlSoundPlay(mParent,mParent.mSoundRead);
            final EditText  txtBarcode = mParent.findViewById(R.id.txtBarcode);
            txtBarcode.setText(mBarcodeReader.getBarcode());
            mHandler.postDelayed(mReadRunnable, 1);
        }catch (Exception e){
            Log.println(Log.ASSERT, "[##### DEBUG #####]","Exception:"+e.getMessage());
            Toast.makeText(mParent,e.getMessage(), Toast.LENGTH_LONG).show();
            // On failure the guard is released so the camera can deliver the next read.
            mParent.mbooStop = false;
        }
    }
}
