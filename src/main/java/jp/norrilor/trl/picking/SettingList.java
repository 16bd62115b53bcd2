/*
 * Holds one row of the settings list as a display name and its value text, both set once by the
 * constructor.
 */
package jp.norrilor.trl.picking;

/*************************************************************************************************************/
// リストアイテム（設定）
/*************************************************************************************************************/
public class SettingList {

    String      mstrName;           // 表示名
    String      mstrValue;          // 設定値

    public SettingList(String SettingName, String SettingValue) {
        mstrName = SettingName;
        mstrValue = SettingValue;
    }

}
