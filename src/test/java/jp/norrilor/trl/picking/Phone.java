package jp.norrilor.trl.picking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.norrilor.trl.stubs.LocalDocumentsProvider;

/**
 * Plays the system and the user around the real MainActivity under Robolectric: serves a shared
 * folder through the stand-in documents provider, answers the folder picker, taps, types and
 * presses keys.
 */
class Phone {
    final File folder;
    final LocalDocumentsProvider provider;
    final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("PICKING_SETTING", Context.MODE_PRIVATE);
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Serves folder as a folder of the shared storage (not chosen yet). */
    Phone(File folder) {
        this.folder = folder;
        provider = new LocalDocumentsProvider(folder.getParentFile());
        ProviderInfo info = new ProviderInfo();
        info.authority = LocalDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ContentProviderController.of(provider).create(info);
    }

    /** Starts MainActivity as the launcher does. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts with the shared folder chosen: settings on the first start, then back to the list. */
    MainActivity startWithFolder() {
        start();
        chooseFolder();
        back();
        return activity;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void later(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Settings row 0, then answers the system folder picker with the shared folder. */
    void chooseFolder() {
        tap(R.id.lstSetting, 0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().setData(provider.treeUri(folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, answer);
        idle();
    }

    /** Writes a file into the shared folder. */
    File slip(String name, String text, String encoding) throws java.io.IOException {
        File file = new File(folder, name);
        java.nio.file.Files.write(file.toPath(), text.getBytes(encoding));
        return file;
    }

    /** The app-storage progress file of a slip. */
    File dat(String slip) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), slip + ".dat");
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    ListView list(int id) {
        return (ListView) view(id);
    }

    /** The texts of one row's TextViews, in layout order. */
    List<String> row(int listId, int position) {
        ListView list = list(listId);
        List<String> texts = new ArrayList<>();
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts;
    }

    /** The text field of the dialog on top. */
    EditText input() {
        return find(dialog().getWindow().getDecorView());
    }

    private static EditText find(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            if (view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    void tap(int listId, int position) {
        ListView list = list(listId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    void longPress(int listId, int position) {
        ListView list = list(listId);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Types text into the view that has focus and presses Enter. */
    void type(TextView field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        later(10);
    }

    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The dialog on top, or null when none is showing. */
    AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks an item of the single-choice dialog on top and presses OK. */
    void choose(int which) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getChildAt(which), which, which);
        ok();
    }
}
