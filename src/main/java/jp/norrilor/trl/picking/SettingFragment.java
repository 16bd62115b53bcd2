/*
 * Runs the settings screen: a nine-row list of the picking app's configuration, where tapping a
 * row opens an editor for that one value. onActivityCreated creates the list adapter on the host
 * MainActivity, wires the row taps and fills the rows from the activity's current fields. Each
 * editor writes the chosen value to that activity field, to the private "PICKING_SETTING"
 * preferences and to the matching adapter row. The activity's mbooStop flag is the shared state: a
 * tap sets it so only one editor opens at a time, and the close handlers here clear it. The folder
 * row hands off to the system folder picker, whose answer comes back through onActivityResult.
 */
package jp.norrilor.trl.picking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * 設定画面
 */
public class SettingFragment extends Fragment {
    /**
     * Inflates the settings layout with attachToRoot false, because the fragment framework adds
     * the returned view to container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    /**
     * Host activity, set in onActivityCreated. The setting values, the adapter, the tap guard and
     * the formatting helpers all live there, so every handler below reads and writes through this
     * reference.
     */
    private MainActivity mParent;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast holds only while the fragment is hosted by MainActivity; registering this
        // fragment as mFragment gives the activity a reference to the settings screen now on
        // display.
        mParent = (MainActivity) getActivity();
        mParent.mFragment = this;

        ArrayList<SettingList> settingRows = new ArrayList<>();
        // The adapter is kept on the activity and starts on an empty list; it is filled at the end
        // of this method. Rows are addressed by position, so row n is edited by case n of the
        // switch below and updated with getItem(n).
        mParent.mSettingListAdapter = new SettingListAdapter(mParent, R.layout.row_setting_list, settingRows);
        ((ListView) mParent.findViewById(R.id.lstSetting)).setAdapter(mParent.mSettingListAdapter);

        //設定画面アイテムのタップ
        ((ListView) mParent.findViewById(R.id.lstSetting)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int intIndex, long id) {
                // Tap guard: while an editor dialog or the folder picker is open, further taps on
                // the list are ignored. The flag is set before any dialog opens, so a quick double
                // tap cannot open two editors.
                if (mParent.mbooStop) {return;}
                mParent.mbooStop = true;

                // intIndex is the tapped row position and matches the order in which the rows are
                // added at the end of onActivityCreated, e.g. a tap on the fourth row gives 3 and
                // opens the encoding choice.
                switch (intIndex) {
                    case 0:
                        //ファイルフォルダー
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // Started from the fragment rather than the activity, so the result is
                        // delivered to this fragment's onActivityResult, where the same request
                        // code is checked and the guard is released.
                        startActivityForResult(intent, mParent.mintREQUEST_CODE_ACTION_OPEN_DOCUMENT_TREE);
                        break;
                    case 1:
                        //端末番号
                        final EditText terminalNoInput = new EditText(mParent);
                        // Digits only and at most three characters, so together with the positive
                        // check below the accepted values run from 1 to 999.
                        terminalNoInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        terminalNoInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        // Prefills the current value; selectAll after show() lets the first
                        // keystroke replace it instead of appending.
                        terminalNoInput.setText(mParent.mstrTerminalNo);

                        // The positive button gets a null listener here only so that the button
                        // exists. Its real handler is attached after show(), which lets the dialog
                        // stay open when the input is rejected, since a click listener given
                        // through the builder would dismiss the dialog on every click.
                        final AlertDialog terminalDialog = new AlertDialog.Builder(mParent)
                                .setIcon(android.R.drawable.ic_menu_manage)
                                .setTitle(getString(R.string.TerminalNo))
                                .setView(terminalNoInput)
                                .setPositiveButton(getString(R.string.S11_OK), null)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // A back press and the cancel() call after a successful
                                        // save both end up here, so the guard is released on each
                                        // of those paths; the negative button dismisses without
                                        // firing this, which is why it clears the flag too.
                                        mParent.mbooStop = false;
                                    }
                                })
                                .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop = false;
                                    }
                                }).create();
                        terminalNoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    // Asks the dialog window to show the soft keyboard as soon as
                                    // the field gets focus, so a number can be typed without
                                    // tapping the field first.
                                    terminalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });
                        terminalNoInput.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                //Enterキーで確定
                                if ((event.getAction() == KeyEvent.ACTION_UP) &&
                                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                    // On release of Enter this clicks the positive button
                                    // (button1), so Enter runs exactly the same validation and
                                    // save as tapping OK; returning true consumes the key so it
                                    // never reaches the field.
                                    Button button = terminalDialog.findViewById(android.R.id.button1);
                                    button.performClick();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });

                        // The order matters: show() creates the dialog's views, focus then raises
                        // the keyboard through the listener above, and getButton only returns the
                        // button once the dialog has been shown.
                        terminalDialog.show();
                        terminalNoInput.requestFocus();
                        terminalNoInput.selectAll();
                        // Replaces the default positive handler, so the dialog closes only through
                        // the explicit cancel() on a valid number.
                        terminalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // An empty field makes Integer.valueOf throw
                                    // NumberFormatException, which lands in the catch below;
                                    // leading zeros are accepted, e.g. "007" parses to 7.
                                    int intTerminalNo = Integer.valueOf(terminalNoInput.getText().toString());

                                    // Zero is rejected like unreadable input: the NG sound plays
                                    // and the dialog stays open with the guard still set until the
                                    // user enters a valid number or cancels.
                                    if (intTerminalNo > 0) {
                                        // Zero-pads to three digits, e.g. 7 becomes "007" and 42
                                        // becomes "042", while 123 stays "123"; the padded form is
                                        // what gets stored and shown.
                                        mParent.mstrTerminalNo = String.format("%03d", intTerminalNo);
                                        // Every setting on this screen goes to the same private
                                        // PICKING_SETTING preferences file, each under its own
                                        // key.
                                        SharedPreferences objSP1 = mParent.getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor objED1 = objSP1.edit();
                                        objED1.putString("TerminalNo", mParent.mstrTerminalNo);
                                        objED1.apply();
                                        objED1.commit();
                                        // Updates the terminal row in place and redraws the list;
                                        // position 1 has to stay the terminal row in the add order
                                        // at the end of onActivityCreated.
                                        mParent.mSettingListAdapter.getItem(1).mstrValue = mParent.mstrTerminalNo;
                                        mParent.mSettingListAdapter.notifyDataSetChanged();
                                        mParent.mbooStop = false;
                                        // cancel() also fires the cancel listener, which sets the
                                        // guard to false again; both writes store false, so their
                                        // order makes no difference.
                                        terminalDialog.cancel();
                                    } else {
                                        //サウンド再生（失敗）
                                        mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                                    }
                                } catch (Exception e) {
                                    // Any failure in parsing or saving is reported by the NG sound
                                    // alone and the dialog remains open for another try.
                                    e.printStackTrace();
                                    //サウンド再生（失敗）
                                    mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                                }
                            }
                        });
                        break;
                    case 2:
                        //担当者コード
                        final EditText operatorInput = new EditText(mParent);
                        operatorInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        // Free text of up to 20 characters with no further check, so an empty
                        // field is saved as an empty string.
                        operatorInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                        operatorInput.setText(mParent.mstrOperator);

                        // Built the same way as the terminal dialog: positive button created with
                        // a null listener, the real handler attached after show().
                        final AlertDialog operatorDialog = new AlertDialog.Builder(mParent)
                                .setIcon(android.R.drawable.ic_menu_manage)
                                .setTitle(getString(R.string.Operator))
                                .setView(operatorInput)
                                .setPositiveButton(getString(R.string.S11_OK), null)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mParent.mbooStop = false;
                                    }
                                })
                                .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop = false;
                                    }
                                }).create();
                        operatorInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    operatorDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });
                        // Enter on key release clicks the positive button, so it saves the same
                        // way as tapping OK.
                        operatorInput.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                //Enterキーで確定
                                if ((event.getAction() == KeyEvent.ACTION_UP) &&
                                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                    Button button = operatorDialog.findViewById(android.R.id.button1);
                                    button.performClick();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });

                        operatorDialog.show();
                        operatorInput.requestFocus();
                        operatorInput.selectAll();
                        // Unlike the terminal dialog there is no rejection branch, so every click
                        // on OK saves the text and closes the dialog.
                        operatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //半角カンマ除去
                                mParent.mstrOperator = operatorInput.getText().toString().replace(",", "");
                                // What is stored and shown is the text with ASCII commas removed,
                                // e.g. typing "A,B" saves "AB"; only the half-width comma is
                                // replaced.
                                SharedPreferences objSP1 = mParent.getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
                                SharedPreferences.Editor objED1 = objSP1.edit();
                                objED1.putString("Operator", mParent.mstrOperator);
                                objED1.apply();
                                objED1.commit();
                                mParent.mSettingListAdapter.getItem(2).mstrValue = mParent.mstrOperator;
                                mParent.mSettingListAdapter.notifyDataSetChanged();
                                // Cleared before cancel(), whose cancel listener clears it once
                                // more.
                                mParent.mbooStop = false;
                                operatorDialog.cancel();
                            }
                        });
                        break;
                    case 3:
                        //文字コード
                        final String[] EncodingList = {"UTF-8", "Shift-JIS"};
                        String strEncoding = mParent.mstrEncoding;

                        //選択肢の初期選択を設定する
                        boolean booUTF8 = strEncoding.equals("UTF-8");
                        // Only an exact "UTF-8" preselects the first choice; any other stored
                        // value, whatever its spelling, preselects Shift-JIS.
                        int intEncodingIndex = booUTF8 ? 0 : 1;
                        // A one-element list serves as a mutable holder the anonymous listeners
                        // can share, since a captured local must be final. It starts with the
                        // preselected index, so pressing OK without touching the list keeps the
                        // current choice.
                        final ArrayList<Integer> EncodingSelection = new ArrayList<>();
                        EncodingSelection.add(intEncodingIndex);

                        //選択肢を生成する
                        new AlertDialog.Builder(mParent)
                                .setIcon(android.R.drawable.ic_menu_manage)
                                .setTitle(getString(R.string.Encoding))
                                .setSingleChoiceItems(EncodingList, intEncodingIndex, new DialogInterface.OnClickListener() {
                                    // Each tap in the list clears and re-adds, so the holder keeps
                                    // exactly one element: the last position tapped.
                                    public void onClick(DialogInterface dialog, int which) {
                                        EncodingSelection.clear();
                                        EncodingSelection.add(which);
                                    }
                                })
                                .setPositiveButton(getString(R.string.S11_OK), new DialogInterface.OnClickListener() {
                                    // A listener given through the builder makes the dialog
                                    // dismiss itself after this runs, so no cancel() is called;
                                    // the guard is released here because a plain dismiss does not
                                    // fire the cancel listener.
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!EncodingSelection.isEmpty()) {
                                            // The stored value is the encoding name itself, e.g.
                                            // choosing the second entry stores "Shift-JIS",
                                            // whereas the settings below store positions.
                                            mParent.mstrEncoding = EncodingList[EncodingSelection.get(0)];
                                            SharedPreferences objSP1 = mParent.getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor objED1 = objSP1.edit();
                                            objED1.putString("Encoding", mParent.mstrEncoding);
                                            objED1.apply();
                                            objED1.commit();
                                            // Row 3 shows the raw name, the same text as in the
                                            // initial fill.
                                            mParent.mSettingListAdapter.getItem(3).mstrValue = mParent.mstrEncoding;
                                            mParent.mSettingListAdapter.notifyDataSetChanged();
                                            mParent.mbooStop = false;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mParent.mbooStop = false;
                                    }
                                })
                                .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop = false;
                                    }
                                }).show();
                        break;
                    case 4:
                        //改行
                        final String[] CrLfList = {"CR+LF", "CR", "LF"};
                        // The line-ending setting is stored as a position string matching
                        // CrLfList: "0" for CR+LF, "1" for CR, "2" for LF. parseInt turns it into
                        // the preselected position.
                        int intCrLfIndex = Integer.parseInt(mParent.mstrCrLf);

                        //選択肢の初期選択を設定する
                        final ArrayList<Integer> CrLfSelection = new ArrayList<>();
                        CrLfSelection.add(intCrLfIndex);

                        //選択肢を生成する
                        new AlertDialog.Builder(mParent)
                                .setIcon(android.R.drawable.ic_menu_manage)
                                .setTitle(getString(R.string.CrLf))
                                .setSingleChoiceItems(CrLfList, intCrLfIndex, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CrLfSelection.clear();
                                        CrLfSelection.add(which);
                                    }
                                })
                                .setPositiveButton(getString(R.string.S11_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!CrLfSelection.isEmpty()) {
                                            // Stores the chosen position back as a string, e.g.
                                            // choosing LF stores "2"; the row then shows the text
                                            // mdlGetCrLfString gives for that code, as in the
                                            // initial fill.
                                            mParent.mstrCrLf = String.valueOf(CrLfSelection.get(0));
                                            SharedPreferences objSP1 = mParent.getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor objED1 = objSP1.edit();
                                            objED1.putString("CrLf", mParent.mstrCrLf);
                                            objED1.apply();
                                            objED1.commit();
                                            mParent.mSettingListAdapter.getItem(4).mstrValue = mParent.mdlGetCrLfString(mParent.mstrCrLf);
                                            mParent.mSettingListAdapter.notifyDataSetChanged();
                                            mParent.mbooStop = false;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mParent.mbooStop = false;
                                    }
                                })
                                .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop = false;
                                    }
                                }).show();
                        break;
                    case 5:
                        //数量オーバー
                        //No	Yes
                        final String[] OverQtyList = {getString(R.string.S07_No), getString(R.string.S06_Yes)};
                        // Stored as "0" or "1" and used directly as the position in the No/Yes
                        // list, so "1" preselects Yes.
                        int intOverQtyIndex = Integer.parseInt(mParent.mstrOverQty);

                        //選択肢の初期選択を設定する
                        final ArrayList<Integer> OverQtySelection = new ArrayList<>();
                        OverQtySelection.add(intOverQtyIndex);

                        //選択肢を生成する
                        new AlertDialog.Builder(mParent)
                                .setIcon(android.R.drawable.ic_menu_manage)
                                .setTitle(getString(R.string.OverQty))
                                .setSingleChoiceItems(OverQtyList, intOverQtyIndex, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        OverQtySelection.clear();
                                        OverQtySelection.add(which);
                                    }
                                })
                                .setPositiveButton(getString(R.string.S11_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!OverQtySelection.isEmpty()) {
                                            // Saves "0" for No or "1" for Yes; the row text comes
                                            // from mdlGetYesNo for the same code, as in the
                                            // initial fill.
                                            mParent.mstrOverQty = String.valueOf(OverQtySelection.get(0));
                                            SharedPreferences objSP1 = mParent.getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor objED1 = objSP1.edit();
                                            objED1.putString("OverQty", mParent.mstrOverQty);
                                            objED1.apply();
                                            objED1.commit();
                                            mParent.mSettingListAdapter.getItem(5).mstrValue = mParent.mdlGetYesNo(mParent.mstrOverQty);
                                            mParent.mSettingListAdapter.notifyDataSetChanged();
                                            mParent.mbooStop = false;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mParent.mbooStop = false;
                                    }
                                })
                                .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop = false;
                                    }
                                }).show();
                        break;
                    case 6:
                        //手入力許可
                        //No	Yes
                        final String[] ManualEditList = {getString(R.string.S07_No), getString(R.string.S06_Yes)};
                        // Same No/Yes coding as the over-quantity setting, kept under its own key.
                        int intManualEditIndex = Integer.parseInt(mParent.mstrManualEdit);

                        //選択肢の初期選択を設定する
                        final ArrayList<Integer> ManualEditSelection = new ArrayList<>();
                        ManualEditSelection.add(intManualEditIndex);

                        //選択肢を生成する
                        new AlertDialog.Builder(mParent)
                                .setIcon(android.R.drawable.ic_menu_manage)
                                .setTitle(getString(R.string.ManualEdit))
                                .setSingleChoiceItems(ManualEditList, intManualEditIndex, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ManualEditSelection.clear();
                                        ManualEditSelection.add(which);
                                    }
                                })
                                .setPositiveButton(getString(R.string.S11_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!ManualEditSelection.isEmpty()) {
                                            // Choosing Yes stores "1", No stores "0".
                                            mParent.mstrManualEdit = String.valueOf(ManualEditSelection.get(0));
                                            SharedPreferences objSP1 = mParent.getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor objED1 = objSP1.edit();
                                            objED1.putString("ManualEdit", mParent.mstrManualEdit);
                                            objED1.apply();
                                            objED1.commit();
                                            mParent.mSettingListAdapter.getItem(6).mstrValue = mParent.mdlGetYesNo(mParent.mstrManualEdit);
                                            mParent.mSettingListAdapter.notifyDataSetChanged();
                                            mParent.mbooStop = false;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mParent.mbooStop = false;
                                    }
                                })
                                .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop = false;
                                    }
                                }).show();
                        break;
                    case 7:
                        //数量モード
                        //モード０	モード１	モード２
                        final String[] QtyModeList = {getString(R.string.S20_QtyMode0), getString(R.string.S21_QtyMode1), getString(R.string.S22_QtyMode2)};
                        // Mode stored as a position string from "0" to "2", matching the three
                        // labels in QtyModeList in order.
                        int intQtyModeIndex = Integer.parseInt(mParent.mstrQtyMode);

                        //選択肢の初期選択を設定する
                        final ArrayList<Integer> QtyModeSelection = new ArrayList<>();
                        QtyModeSelection.add(intQtyModeIndex);

                        //選択肢を生成する
                        new AlertDialog.Builder(mParent)
                                .setIcon(android.R.drawable.ic_menu_manage)
                                .setTitle(getString(R.string.QtyMode))
                                .setSingleChoiceItems(QtyModeList, intQtyModeIndex, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        QtyModeSelection.clear();
                                        QtyModeSelection.add(which);
                                    }
                                })
                                .setPositiveButton(getString(R.string.S11_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!QtyModeSelection.isEmpty()) {
                                            // E.g. choosing the third label stores "2"; the row
                                            // shows the text mdlGetQtyMode gives for that code.
                                            mParent.mstrQtyMode = String.valueOf(QtyModeSelection.get(0));
                                            SharedPreferences objSP1 = mParent.getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor objED1 = objSP1.edit();
                                            objED1.putString("QtyMode", mParent.mstrQtyMode);
                                            objED1.apply();
                                            objED1.commit();
                                            mParent.mSettingListAdapter.getItem(7).mstrValue = mParent.mdlGetQtyMode(mParent.mstrQtyMode);
                                            mParent.mSettingListAdapter.notifyDataSetChanged();
                                            mParent.mbooStop = false;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mParent.mbooStop = false;
                                    }
                                })
                                .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop = false;
                                    }
                                }).show();
                        break;
                    case 8:
                        //読取デバイス
                        int intDeviceIndex = mParent.mintDevice;

                        //選択肢の初期選択を設定する
                        final ArrayList<Integer> DeviceSelection = new ArrayList<>();
                        // Unlike the other choices, this setting is an int on the activity and its
                        // labels come from the DeviceList string array, so the stored value is a
                        // position in that resource array.
                        DeviceSelection.add(intDeviceIndex);

                        //選択肢を生成する
                        new AlertDialog.Builder(mParent)
                                .setIcon(android.R.drawable.ic_menu_manage)
                                .setTitle(getString(R.string.ReadingDevice))
                                .setSingleChoiceItems(getResources().getStringArray(R.array.DeviceList), intDeviceIndex, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DeviceSelection.clear();
                                        DeviceSelection.add(which);
                                    }
                                })
                                .setPositiveButton(getString(R.string.S11_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!DeviceSelection.isEmpty()) {
                                            // No string conversion here; the position goes
                                            // straight into the activity's int field.
                                            mParent.mintDevice = DeviceSelection.get(0);
                                            SharedPreferences objSP1 = mParent.getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor objED1 = objSP1.edit();
                                            // Written with putInt rather than putString, so in the
                                            // preferences file this key holds an int, unlike every
                                            // other key written on this screen.
                                            objED1.putInt("Device", mParent.mintDevice);
                                            objED1.apply();
                                            objED1.commit();
                                            // The row shows the label mdlGetReadingDevice gives
                                            // for the index, as in the initial fill.
                                            mParent.mSettingListAdapter.getItem(8).mstrValue = mParent.mdlGetReadingDevice(mParent.mintDevice);
                                            mParent.mSettingListAdapter.notifyDataSetChanged();
                                            mParent.mbooStop = false;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mParent.mbooStop = false;
                                    }
                                })
                                .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop = false;
                                    }
                                }).show();
                        break;
                }
            }
        });


        //設定情報の表示
        mParent.mSettingListAdapter.clear();
        // After clearing any earlier rows, adds the nine rows in the order the switch expects:
        // folder, terminal number, operator, encoding, line ending, over quantity, manual edit,
        // quantity mode, reading device. Labels are looked up by resource name through
        // getIdentifier, so each name must match a string resource. The folder row shows the path
        // that mdlGetPathByUri gives for the stored URI string.
        mParent.mSettingListAdapter.add(new SettingList(getString(getResources().getIdentifier("FilesFolder", "string", mParent.getPackageName())), mParent.mdlGetPathByUri(mParent.mstrFilesFolder)));
        // Terminal number and operator are shown exactly as stored, e.g. "007".
        mParent.mSettingListAdapter.add(new SettingList(getString(getResources().getIdentifier("TerminalNo", "string", mParent.getPackageName())), mParent.mstrTerminalNo));
        mParent.mSettingListAdapter.add(new SettingList(getString(getResources().getIdentifier("Operator", "string", mParent.getPackageName())), mParent.mstrOperator));
        mParent.mSettingListAdapter.add(new SettingList(getString(getResources().getIdentifier("Encoding", "string", mParent.getPackageName())), mParent.mstrEncoding));
        // From here on the rows show display text from the activity's helpers, while the fields
        // keep the stored codes.
        mParent.mSettingListAdapter.add(new SettingList(getString(getResources().getIdentifier("CrLf", "string", mParent.getPackageName())), mParent.mdlGetCrLfString(mParent.mstrCrLf)));
        mParent.mSettingListAdapter.add(new SettingList(getString(getResources().getIdentifier("OverQty", "string", mParent.getPackageName())), mParent.mdlGetYesNo(mParent.mstrOverQty)));
        mParent.mSettingListAdapter.add(new SettingList(getString(getResources().getIdentifier("ManualEdit", "string", mParent.getPackageName())), mParent.mdlGetYesNo(mParent.mstrManualEdit)));
        mParent.mSettingListAdapter.add(new SettingList(getString(getResources().getIdentifier("QtyMode", "string", mParent.getPackageName())), mParent.mdlGetQtyMode(mParent.mstrQtyMode)));
        mParent.mSettingListAdapter.add(new SettingList(getString(getResources().getIdentifier("ReadingDevice", "string", mParent.getPackageName())), mParent.mdlGetReadingDevice(mParent.mintDevice)));
    }

    /**
     * Receives the folder picker's answer started in case 0 of the row handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful pick with this request code changes the folder; any other result
        // leaves the stored folder as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == mParent.mintREQUEST_CODE_ACTION_OPEN_DOCUMENT_TREE) {
                Uri uri = resultData.getData();
                // Taking a persistable read and write grant keeps access to the picked tree URI
                // after the app restarts, not only for the current session.
                mParent.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The folder is stored as the URI string; row 0 shows the path mdlGetPathByUri
                // derives from it, the same as in the initial fill.
                mParent.mstrFilesFolder = uri.toString();

                SharedPreferences objSP1 = mParent.getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
                SharedPreferences.Editor objED1 = objSP1.edit();
                objED1.putString("FilesFolder", mParent.mstrFilesFolder);
                objED1.apply();
                objED1.commit();

                mParent.mSettingListAdapter.getItem(0).mstrValue = mParent.mdlGetPathByUri(mParent.mstrFilesFolder);
                mParent.mSettingListAdapter.notifyDataSetChanged();
            }
        }

        // Runs for every result, including a cancelled picker, so backing out of the folder picker
        // also releases the tap guard set when row 0 was tapped.
        mParent.mbooStop = false;
    }
}
