/*
 * Shows SettingList name and value pairs as ListView rows, using the row layout id given to the
 * constructor. An empty value is replaced by the not-set string in red, and any other value is
 * drawn in dark blue.
 */
package jp.norrilor.trl.picking;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class SettingListAdapter extends ArrayAdapter<SettingList> {
    private int ViewResourceId;
    private LayoutInflater layoutInflater_;

    public SettingListAdapter(Context context, int textViewResourceId, List<SettingList> objects) {
        super(context, textViewResourceId, objects);
        ViewResourceId = textViewResourceId;
        layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    // ビューを受け取る
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // 受け取ったビューがnullなら新しくビューを生成
        SettingList list = getItem(position);
        View view = convertView;
        if (view == null) {
            // A row with no recycled view is inflated from the stored layout id, with no parent.
            view = layoutInflater_.inflate(ViewResourceId, null);
        }
        ((TextView) view.findViewById(R.id.lblName)).setText(list.mstrName);
        ((TextView) view.findViewById(R.id.lblValue)).setText(list.mstrValue);
        // Both branches set the color because recycled rows keep their last color. Without the
        // else, a reused row would keep the red of an earlier empty value.
        if (list.mstrValue.equals("")) {
            ((TextView) view.findViewById(R.id.lblValue)).setTextColor(Color.parseColor("#FF0000"));
            ((TextView) view.findViewById(R.id.lblValue)).setText(getContext().getString(R.string.S10_NoSetting));
        } else {
            ((TextView) view.findViewById(R.id.lblValue)).setTextColor(Color.parseColor("#000099"));
        }
        return view;
    }
}
