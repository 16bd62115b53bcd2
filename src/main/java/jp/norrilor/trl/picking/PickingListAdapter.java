/*
 * Adapts PickingList slips to list rows that show slip code, date-time and a state label whose
 * text and background colour come from the slip's state. Rows are inflated from the constructor's
 * layout id or reused from convertView, and every field is rewritten on each call.
 */
package jp.norrilor.trl.picking;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/*************************************************************************************************************/
// リストアイテムアダプター（ピッキング一覧）
/*************************************************************************************************************/
public class PickingListAdapter extends ArrayAdapter<PickingList> {

    private LayoutInflater layoutInflater_;
    private int ViewResourceId;

    public PickingListAdapter (Context context, int textViewResourceId, List<PickingList> objects) {

        super(context, textViewResourceId, objects);            // super
        ViewResourceId = textViewResourceId;
        layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /*****************************************************************************************************************/
    // getView
    /*****************************************************************************************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PickingList box = this.getItem(position);
        View view;

        if (convertView != null) {
            view = convertView;
        } else {
            // A new row is inflated only when the list offers no recycled view.
            view = layoutInflater_.inflate(ViewResourceId, null);
        }

        // 伝票コード 設定
        TextView ViewCode = view.findViewById(R.id.lblSlipCode);
        ViewCode.setText(box.mstrSlipCode);

        // Picking DateTime 設定
        TextView ViewDateTime = view.findViewById(R.id.lblDateTime);
        ViewDateTime.setText(box.mstrDateTime);

        // 状態の表示
        TextView ViewState = view.findViewById(R.id.lblItemCount);
        // Grey for unprocessed, yellow for processing and light green for completed, the same
        // colours the item rows use for zero, partial and matching counts. The state label is
        // found through the lblItemCount view id.
        switch (box.menmState) {
            case UNPROCESSED:   // 未処理
                ViewState.setText(getContext().getResources().getString(R.string.S03_Waiting));
                ViewState.setBackgroundColor(Color.parseColor("#eeeeee"));
                break;
            case PROCESSING:   // 処理中
                ViewState.setText(getContext().getResources().getString(R.string.S04_Working));
                ViewState.setBackgroundColor(Color.parseColor("#ffff99"));
                break;
            case COMPLETED:   // 処理済み
                ViewState.setText(getContext().getResources().getString(R.string.S05_Completed));
                ViewState.setBackgroundColor(Color.parseColor("#99ff99"));
                break;
        }

        return view;

    }

}
