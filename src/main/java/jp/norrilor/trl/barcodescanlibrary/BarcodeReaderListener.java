/*
 * Callback contract for the reader view: onRead carries no data, so the receiver fetches the value
 * with getBarcode.
 */
package jp.norrilor.trl.barcodescanlibrary;

import java.util.EventListener;

/**************************************************/
/* バーコードリーダリスナーの定義				*/
/**************************************************/
public interface BarcodeReaderListener extends EventListener {
    void onRead();
}
