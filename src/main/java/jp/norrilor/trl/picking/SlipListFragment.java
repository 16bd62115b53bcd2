/*
 * Builds the slip list screen by scanning the folder held as a document tree URI in MainActivity
 * for .TXT slip files, working out each slip's state from its companion files, and showing them
 * through a PickingListAdapter. A slip is COMPLETED when a matching .ret file is in that folder,
 * PROCESSING when an app-private .dat file exists, and UNPROCESSED otherwise. Tapping a slip loads
 * planned quantities from its .txt and entered quantities from its .dat into MainActivity's
 * picking items, then moves to step 101. Long-pressing offers, after two confirmations, to delete
 * the .ret and .dat and reset the slip. MainActivity.mbooStop is set while a dialog or load is
 * under way, and taps are ignored until it is cleared.
 */
package jp.norrilor.trl.picking;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SlipListFragment extends Fragment {
    private MainActivity mParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // Clears whatever the container still holds, so only this fragment's layout is left in it.
        container.removeAllViews();
        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_slip_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the host is MainActivity, which is also told that this fragment is the
        // current one.
        mParent = (MainActivity)getActivity();
        mParent.mFragment = this;

        // mstrFilesFolder holds a tree URI string, so the folder is reached through DocumentFile
        // rather than java.io.File.
        DocumentFile filesFolder = DocumentFile.fromTreeUri(mParent, Uri.parse(mParent.mstrFilesFolder));
        DocumentFile[] files = filesFolder.listFiles();

        String strExt = ".TXT";
        DocumentFile file;
        DocumentFile retFile;
        File datFile;
        String strSlipCode;
        String strName;
        Long dteDate;
        PickingList.PICKING_LIST_STATE enmState;
        // Formats the millisecond timestamps shown for each slip, which SimpleDateFormat.format
        // accepts as a Long.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The shared list is rebuilt from scratch each time, so slips whose files have left the
        // folder drop out.
        mParent.mPickingList.clear();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                file = files[i];
                strName = file.getName();
                // Upper-casing the name makes the extension check case-insensitive, so both
                // "a001.txt" and "A001.TXT" pass.
                if (file.isFile() && strName.toUpperCase().endsWith(strExt)) {
                    // Cuts the four characters of the extension to get the slip code, so
                    // "A001.TXT" gives "A001".
                    strSlipCode = strName.substring(0, strName.length() - 4);
                    // The .ret file is checked before the .dat, so a slip that has both counts as
                    // COMPLETED.
                    retFile = filesFolder.findFile(strSlipCode + ".ret");
                    if (retFile != null) {
                        enmState = PickingList.PICKING_LIST_STATE.COMPLETED;
                        // The time shown is always the modification time of the file that decided
                        // the state.
                        dteDate = retFile.lastModified();
                    } else {
                        // Unlike the .txt and .ret files, the .dat file lives in the app's
                        // internal files directory.
                        datFile = new File(mParent.getFilesDir(), strSlipCode + ".dat");
                        if (datFile.exists()) {
                            enmState = PickingList.PICKING_LIST_STATE.PROCESSING;
                            dteDate = datFile.lastModified();
                        } else {
                            enmState = PickingList.PICKING_LIST_STATE.UNPROCESSED;
                            dteDate = files[i].lastModified();
                        }
                    }
                    mParent.mPickingList.add(new PickingList(strSlipCode, sdf.format(dteDate), enmState));
                }
            }
        }

        List<PickingList> pickingListList = new ArrayList<>();
        // The adapter starts empty and is filled from mPickingList by mdlRedrawDetails further
        // down.
        mParent.mPickingListAdapter = new PickingListAdapter(mParent, R.layout.row_picking_list, pickingListList);
        ListView listView = mParent.findViewById(R.id.lstPicking);
        listView.setAdapter(mParent.mPickingListAdapter);

        // リスト項目長押し時のクリア処理
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id) {
                // Ignores the press while another dialog or load holds mbooStop, and otherwise
                // takes it. Every dialog path below clears it again.
                if (mParent.mbooStop) return false;
                mParent.mbooStop = true;
                final PickingList item = mParent.mPickingListAdapter.getItem(position);
                // show() comes before findViewById because the dialog's message view exists only
                // once it is shown. The label is then enlarged and focused.
                TextView lbl = new AlertDialog.Builder(mParent)
                        .setTitle(item.mstrSlipCode)
                        .setMessage(getString(R.string.S33_ClearAlert1))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mParent.mbooStop = false;
                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A second confirmation is needed before anything is deleted.
                                // Cancelling either dialog releases mbooStop.
                                TextView lbl = new AlertDialog.Builder(mParent)
                                        .setTitle(item.mstrSlipCode)
                                        .setMessage(getString(R.string.S34_ClearAlert2))
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                mParent.mbooStop = false;
                                            }
                                        })
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                File datFile;
                                                DocumentFile filesFolder;
                                                DocumentFile retFile;
                                                DocumentFile txtFile;
                                                // Deleting the .dat removes all entered quantities
                                                // for the slip.
                                                datFile = new File(mParent.getFilesDir(), item.mstrSlipCode + ".dat");
                                                if (datFile.exists()) datFile.delete();

                                                // The folder is opened again here rather than using
                                                // the one from the scan.
                                                filesFolder = DocumentFile.fromTreeUri(mParent, Uri.parse(mParent.mstrFilesFolder));
                                                retFile = filesFolder.findFile(item.mstrSlipCode + ".ret");
                                                if (retFile != null) retFile.delete();

                                                // The row's time is reset to the .txt file's
                                                // modification time, matching what the scan shows
                                                // for UNPROCESSED slips.
                                                txtFile = mdlFindTxtFile(filesFolder, item.mstrSlipCode);
                                                item.mstrDateTime = sdf.format(txtFile.lastModified());
                                                item.menmState = PickingList.PICKING_LIST_STATE.UNPROCESSED;
                                                // Redraws the rows so the reset state and time
                                                // appear at once.
                                                mParent.mPickingListAdapter.notifyDataSetChanged();

                                                mParent.mdlSoundPlay(mParent, mParent.mSoundOK);
                                                mParent.mbooStop = false;
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mParent.mbooStop = false;
                                            }
                                        })
                                        .show()
                                        .findViewById(android.R.id.message);
                                lbl.setTextSize(18.0f);
                                lbl.setFocusable(true);
                                lbl.requestFocus();
                                mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                            }
                        })
                        .setNegativeButton(getString(R.string.S12_Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mParent.mbooStop = false;
                            }
                        })
                        .show()
                        .findViewById(android.R.id.message);
                lbl.setTextSize(18.0f);
                lbl.setFocusable(true);
                lbl.requestFocus();
                // The NG sound accompanies the first warning, as it does the second one at 200.
                mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                // Returns false, leaving the event unconsumed. Any item click that follows is
                // ignored while mbooStop is set.
                return false;
            }
        });

        // リスト選択時の処理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
                if (mParent.mbooStop) return;
                mParent.mbooStop = true;
                InputStream inputStream;
                BufferedReader bufferReader;
                String[] strData;
                TextView lblError;
                // For mintDevice 0, the camera permission must be granted before a slip opens.
                if (mParent.mintDevice == 0) {
                    String[] permissions = {Manifest.permission.CAMERA};
                    boolean permissionRequestNeededFlg = false;
                    for (String permission : permissions) {
                        if (mParent.getApplicationContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            // When a rationale should be shown, the user is sent to this app's
                            // settings page instead of being asked again. Either way mbooStop is
                            // cleared and the tap must be repeated.
                            if (mParent.shouldShowRequestPermissionRationale(permission)) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", mParent.getPackageName(), null));
                                startActivity(intent);
                                mParent.mbooStop = false;
                                return;
                            } else {
                                permissionRequestNeededFlg = true;
                            }
                        }
                    }
                    if (permissionRequestNeededFlg) {
                        // Requests the missing permission and stops, so the slip opens only on a
                        // later tap once the permission is granted.
                        mParent.requestPermissions(permissions, 0);
                        mParent.mbooStop = false;
                        return;
                    }
                }
                final PickingList item = mParent.mPickingListAdapter.getItem(position);
                final DocumentFile filesFolder = DocumentFile.fromTreeUri(mParent, Uri.parse(mParent.mstrFilesFolder));
                DocumentFile retFile = filesFolder.findFile(item.mstrSlipCode + ".ret");
                // A slip with a .ret file is reported as completed and is not loaded.
                if (retFile != null) {
                    // 完了済みかチェック
                    TextView lbl = new AlertDialog.Builder(mParent)
                            .setIcon(android.R.drawable.ic_menu_manage)
                            .setTitle(getString(R.string.S14_Information))
                            .setMessage(item.mstrSlipCode + " " + getString(R.string.S15_IsCompleted))
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mParent.mbooStop = false;
                                }
                            })
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mParent.mbooStop = false;
                                }
                            })
                            .show()
                            .findViewById(android.R.id.message);
                    lbl.setTextSize(18.0f);
                    mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                } else {
                    DocumentFile txtFile = mdlFindTxtFile(filesFolder, item.mstrSlipCode);
                    String strMessage="";
                    if (txtFile != null) {
                        int i;
                        PickingItem item1;
                        // The shared items are cleared before parsing. If a load error occurs,
                        // whatever was already read stays in the list, but the step does not
                        // change.
                        mParent.mPickingItem.clear();
                        inputStream = null;
                        bufferReader = null;
                        try {
                            inputStream = mParent.getContentResolver().openInputStream(txtFile.getUri());
                            // Reads with the encoding held in mstrEncoding. A null stream becomes
                            // an exception here and is reported as a load error.
                            bufferReader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream), mParent.mstrEncoding));
                            String str;
                            while ((str = bufferReader.readLine()) != null) {
                                // The -1 limit keeps trailing empty fields, so "4901,2," gives
                                // three fields rather than two.
                                strData = str.split(",", -1);
                                if (strData.length >= 1) {
                                    item1 = null;
                                    // A repeated barcode adds its quantity to the existing item,
                                    // so lines "4901,2" and "4901,3" give a planned quantity of 5.
                                    // A repeated line with no quantity column still finds the
                                    // item, so nothing is added or changed.
                                    for (i = 0; i < mParent.mPickingItem.size(); i++) {
                                        if (mParent.mPickingItem.get(i).mstrBarcode.equals(strData[0].trim())) {
                                            item1 = mParent.mPickingItem.get(i);
                                            if (strData.length >= 2) {
                                                if (!mParent.mdlIsDouble(strData[1].trim())) throw new Exception("File format error.");
                                                item1.mdblYoteiQty += Double.parseDouble(strData[1].trim());
                                                break;
                                            }
                                        }
                                    }
                                    // Columns are barcode, planned quantity, name and message.
                                    // With only a barcode, the quantity defaults to 1 and the name
                                    // to the barcode.
                                    if (item1 == null) {
                                        item1 = new PickingItem();
                                        item1.mstrBarcode = strData[0].trim();
                                        item1.mstrName = item1.mstrBarcode;
                                        item1.mdblYoteiQty = 1d;
                                        item1.mdblEntryQty = 0d;
                                        item1.mstrDateTime = "";
                                        item1.mstrTerminalNo = "";
                                        item1.mstrOperator = "";
                                        item1.mstrMessage = "";
                                        if (strData.length >= 2) {
                                            if (!mParent.mdlIsDouble(strData[1].trim()))
                                                throw new Exception("File format error.");
                                            item1.mdblYoteiQty = Double.parseDouble(strData[1].trim());
                                        }
                                        if (strData.length >= 3) {
                                            item1.mstrName = strData[2].trim();
                                        }
                                        if (strData.length>=4) {
                                            item1.mstrMessage = strData[3].trim();
                                        }
                                        mParent.mPickingItem.add(item1);
                                    }
                                }
                            }
                            // Streams are nulled after closing so the finally block does not close
                            // them a second time.
                            bufferReader.close();
                            bufferReader = null;
                            inputStream.close();
                            inputStream = null;
                            try {
                                // The .dat holds this terminal's entries for the slip. If it is
                                // missing, a FileNotFoundException is caught below and the slip
                                // opens with zero entered.
                                inputStream = mParent.openFileInput(item.mstrSlipCode + ".dat");
                                bufferReader = new BufferedReader(new InputStreamReader(inputStream, mParent.mstrEncoding));
                                String[] s;
                                PickingItem item2;
                                while ((str = bufferReader.readLine()) != null) {
                                    s = str.split(",", -1);
                                    // Each .dat line needs exactly six fields: operation, barcode,
                                    // quantity, date-time, terminal and operator. Any other count
                                    // aborts the load.
                                    if (s.length == 6) {
                                        for (i = 0; i < mParent.mPickingItem.size(); i++) {
                                            if (mParent.mPickingItem.get(i).mstrBarcode.equals(s[1].trim())) {
                                                item2 = mParent.mPickingItem.get(i);
                                                if (!mParent.mdlIsDouble(s[2].trim()))throw new Exception("File format error.");
                                                // Lines are applied in order, so "Addition 2",
                                                // "Addition 3", "Replacement 1" leave an entered
                                                // quantity of 1. Another operation word changes no
                                                // quantity but still updates the date, terminal and
                                                // operator, and barcodes not in the slip are
                                                // skipped.
                                                if (s[0].equals("Addition")) {
                                                    item2.mdblEntryQty+=Double.parseDouble(s[2].trim());
                                                } else if (s[0].equals("Replacement")) {
                                                    item2.mdblEntryQty=Double.parseDouble(s[2].trim());
                                                }
                                                item2.mstrDateTime = s[3].trim();
                                                item2.mstrTerminalNo = s[4].trim();
                                                item2.mstrOperator = s[5].trim();
                                                break;
                                            }
                                        }
                                    } else {
                                        throw new Exception("File format error.");
                                    }
                                }
                                bufferReader.close();
                                bufferReader = null;
                                inputStream.close();
                                inputStream = null;
                            } catch (FileNotFoundException ignored) {
                            }
                            // Reached only when both files parse. The current slip is recorded and
                            // the screen moves to step 101.
                            mParent.mstrSlipCode = item.mstrSlipCode;
                            mParent.mintStep = 101;
                            mParent.mdlDrawStep();
                        } catch (Exception ex) {
                            // Format problems show the message "File format error." after the
                            // load-error text.
                            strMessage = item.mstrSlipCode + " " + getString(R.string.S17_LoadError) + "\n" + ex.getMessage();
                        }
                        finally{
                            // Closes whatever stayed open when an exception left the try block
                            // early.
                            if (bufferReader != null)try{bufferReader.close();}catch (Exception ignored){}
                            if (inputStream != null)try{inputStream.close();}catch (Exception ignored){}
                        }
                    } else {
                        strMessage = item.mstrSlipCode + " " + getString(R.string.S16_IsNotExist);
                    }
                    // An empty message means the load succeeded, so no dialog appears and mbooStop
                    // is not cleared here.
                    if (!strMessage.equals("")) {
                        lblError = new AlertDialog.Builder(mParent)
                                .setIcon(android.R.drawable.ic_menu_manage)
                                .setTitle(getString(R.string.S14_Information))
                                .setMessage(strMessage)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mParent.mbooStop = false;
                                    }
                                })
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParent.mbooStop = false;
                                    }
                                })
                                .show()
                                .findViewById(android.R.id.message);
                        lblError.setTextSize(18.0f);
                        mParent.mdlSoundPlay(mParent, mParent.mSoundNG);
                    }
                }
            }
        });
        // Fills the adapter from the list built during the scan above.
        mdlRedrawDetails();

        // Shows the no-list label when the folder held no .TXT slips.
        if (mParent.mPickingListAdapter.getCount() == 0) {
            mParent.findViewById(R.id.lblNoList).setVisibility(View.VISIBLE);
        } else {
            mParent.findViewById(R.id.lblNoList).setVisibility(View.GONE);
        }
    }

    /**
     * Copies mPickingList into the adapter. Clearing first keeps repeated calls from duplicating
     * rows, and each add notifies the ListView by the ArrayAdapter default.
     */
    public void mdlRedrawDetails() {
        mParent.mPickingListAdapter.clear();
        for (PickingList item : mParent.mPickingList) {
            mParent.mPickingListAdapter.add(item);
        }
    }

    /**
     * The slip's .txt file as the list scan matched it: the slip code, then the extension in any
     * case, so "A001.TXT" is found for "A001". Null when there is none.
     */
    private DocumentFile mdlFindTxtFile(DocumentFile filesFolder, String strSlipCode) {
        for (DocumentFile file : filesFolder.listFiles()) {
            String strName = file.getName();
            // startsWith keeps the slip-code part case-sensitive while equalsIgnoreCase lets only
            // the extension differ. For "A001", "A001.txt" matches but "a001.TXT" does not.
            if (file.isFile() && strName.startsWith(strSlipCode) && strName.equalsIgnoreCase(strSlipCode + ".txt")) return file;
        }
        return null;
    }
}
