/*
 * Turns Shift_JIS encoded bytes into a Java String through a static method that needs no setup.
 * init only stores an Activity, and the conversion does not use it.
 */
package jp.co.brimerex.mobilepanel;

import android.app.Activity;
import android.location.LocationManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;

//------------------------------------------------------------------------------
// ユーティリティ・プラグインクラス
//------------------------------------------------------------------------------
public class UtilityPlugin
{
	private final static String							TAG								= "UtilityPlugin";							// ログ出力タグ

	// インスタンス変数
	private static UtilityPlugin						instance						= new UtilityPlugin();						// 自身のインスタンス
	
	// フィールド変数
	private Activity									mActivity						= null;										// Activityインスタンス
	public LocationManager								mLocationManager				= null;										// 現在地測位管理
	
	//--------------------------------------------------------------------------
	// インスタンス取得
	//--------------------------------------------------------------------------
	public static UtilityPlugin getInstance()
	{
		return instance;
	}
	
	//--------------------------------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------------------------------
	private UtilityPlugin()
	{
	}
	
	//--------------------------------------------------------------------------
	// 初期化
	//    Context・Activityインスタンス引渡し
	//--------------------------------------------------------------------------
	public void init(Activity activity)
	{
		mActivity = activity;
	}
	
	//--------------------------------------------------------------------------
	// SJISコード配列から文字列への変換
	//--------------------------------------------------------------------------
	public static String convSJIStoUTF8(byte[] sjis_array)
	{
		Log.d(TAG, "convSJIStoUTF8");
		
		// Returned unchanged if the SJIS charset is unavailable, so the caller gets an empty
		// string instead of an exception.
		String utf8_str = "";
		
		try {
			// Decodes with the "SJIS" charset name. Byte sequences that are not valid in that
			// charset become replacement characters rather than throwing.
			utf8_str = new String(sjis_array, "SJIS");
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Logs the decoded text itself, so each converted string shows up in the debug log.
		Log.d(TAG, "convSJIStoUTF8:" + utf8_str);
		return utf8_str;
	}
	
}
