/*
 * Mutable record for one product line of a slip: barcode, name, message, planned and entered
 * quantities, plus the time, terminal and operator that MainActivity stamps on each entry.
 */
package jp.norrilor.trl.picking;

/*************************************************************************************************************/
// リストアイテム（商品マスタ）
/*************************************************************************************************************/
public class PickingItem {

    String      mstrBarcode;            // バーコード
    String      mstrName;               // 商品名称
    String      mstrMessage;            // メッセージ
    Double      mdblYoteiQty;           // 予定数
    Double      mdblEntryQty;           // 入力数量
    String      mstrDateTime;           // 入力日時 yyyy/MM/dd HH:mm:ss
    String      mstrTerminalNo;         // 端末番号
    String      mstrOperator;           // 作業者

}
