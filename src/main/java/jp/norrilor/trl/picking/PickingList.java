/*
 * Holds one slip for the slip list: its code, a date-time string and a state of unprocessed,
 * processing or completed. All three are set by the constructor and read by PickingListAdapter.
 */
package jp.norrilor.trl.picking;

/*************************************************************************************************************/
// リストアイテム（指示）
/*************************************************************************************************************/
public class PickingList {

    String      mstrSlipCode;           // 伝票コード
    String      mstrDateTime;           // 日時
    PICKING_LIST_STATE menmState;       // 状態

    // コンストラクタ
    public PickingList(String SlipCode, String DateTime, PICKING_LIST_STATE ST) {
        mstrSlipCode = SlipCode;
        mstrDateTime = DateTime;
        menmState = ST;
    }

    // 状態 ENUM
    public enum PICKING_LIST_STATE {
        UNPROCESSED,  // 未処理
        PROCESSING,   // 処理中
        COMPLETED,   // 処理済み
    }

}
