/*
 * Adapts PickingItem objects to list rows that show barcode, name, an optional message and an
 * entered/planned count whose background colour shows progress. Row views are inflated from the
 * layout id given to the constructor, or reused when the list passes one back, so every field is
 * rewritten on each call. Quantities are formatted with MainActivity.mdlGetDoubleValue.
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
// リストアイテムアダプター（作業一覧）
/*************************************************************************************************************/
public class PickingItemAdapter  extends ArrayAdapter<PickingItem> {

    private LayoutInflater layoutInflater_;
    private int ViewResourceId;

    public PickingItemAdapter (Context context, int textViewResourceId, List<PickingItem> objects) {

        super(context, textViewResourceId, objects);            // super
        ViewResourceId = textViewResourceId;
        layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /*****************************************************************************************************************/
    // getView
    /*****************************************************************************************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PickingItem box = this.getItem(position);
        View view;

        if (convertView != null) {
            view = convertView;
        } else {
            // A new row is inflated only when the list offers no recycled view.
            view = layoutInflater_.inflate(ViewResourceId, null);
        }

        // Item Barcode 設定
        TextView ViewCode = view.findViewById(R.id.lblItemBarcode);
        ViewCode.setText(box.mstrBarcode);

        // 商品名称 設定
        TextView ViewName = view.findViewById(R.id.lblName);
        ViewName.setText(box.mstrName);

        // アイテムメッセージ
        if (box.mstrMessage.equals("")) {
            // Visibility is set in both branches because a recycled row may still hide the message
            // from an earlier item.
            TextView ViewMessage = view.findViewById(R.id.lblItemMessage);
            ViewMessage.setVisibility(android.view.View.GONE);
        } else {
            TextView ViewMessage = view.findViewById(R.id.lblItemMessage);
            ViewMessage.setText(box.mstrMessage);
            ViewMessage.setVisibility(android.view.View.VISIBLE);
        }

        // アイテム数と色設定
        TextView ViewCount = view.findViewById(R.id.lblItemCount);
        // Shown as entered/planned, e.g. '3/5'.
        ViewCount.setText(MainActivity.mdlGetDoubleValue(box.mdblEntryQty) + "/" + MainActivity.mdlGetDoubleValue(box.mdblYoteiQty));
        // Tested in order: nothing entered (grey), entered equal to planned (light green), above
        // planned (bright green), otherwise in progress (yellow). E.g. 0/5 is grey, 5/5 light
        // green, 6/5 bright green and 3/5 yellow. The zero test unboxes the Double, so 0.0
        // matches.
        if(box.mdblEntryQty == 0) {
            // 未実行
            ViewCount.setBackgroundColor(Color.parseColor("#eeeeee"));
        } else if(box.mdblEntryQty.equals(box.mdblYoteiQty)) {
            // 完了
            ViewCount.setBackgroundColor(Color.parseColor("#99ff99"));
        } else if (box.mdblEntryQty.compareTo(box.mdblYoteiQty) > 0) {
            // 過剰
            ViewCount.setBackgroundColor(Color.parseColor("#00ff00"));
        } else {
            // 実行中
            ViewCount.setBackgroundColor(Color.parseColor("#ffff99"));
        }

        return view;

    }

}
