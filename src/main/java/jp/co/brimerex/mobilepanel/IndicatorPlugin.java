/*
 * Shows, relabels and hides one non-cancelable spinner dialog tied to an Activity, through static
 * calls that can come from any thread. init must run first on the shared instance: it stores the
 * Activity and builds the dialog, which show, update and hide then reach through getInstance. Each
 * static call posts a Runnable to the Activity's UI thread. show and update pass their text
 * through the static tempMessage, so a posted Runnable uses whichever message was stored last when
 * it actually runs.
 */
package jp.co.brimerex.mobilepanel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

//------------------------------------------------------------------------------
// インジケータ・プラグインクラス
//------------------------------------------------------------------------------
public class IndicatorPlugin
{
	private final static String							TAG								= "IndicatorPlugin";						// ログ出力タグ
	/**
	 * Written on the calling thread and read later inside UI-thread Runnables, so if show and
	 * update are called back to back, both posted Runnables may set the text of the second call.
	 */
	private static String								tempMessage						= "";										// インジケータ表示用メッセージ保管
	
	// インスタンス変数
	private static IndicatorPlugin						instance						= new IndicatorPlugin();					// 自身のインスタンス
	
	// フィールド変数
	private Activity									mActivity						= null;										// Activityインスタンス
	/**
	 * Built once in init and reused by every show, update and hide, so repeated show calls
	 * redisplay the same dialog.
	 */
	private ProgressDialog								mIndicatorDialog				= null;										// インジケータ・ダイアログ
	
	//--------------------------------------------------------------------------
	// インスタンス取得
	//--------------------------------------------------------------------------
	public static IndicatorPlugin getInstance()
	{
		return instance;
	}
	
	//--------------------------------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------------------------------
	private IndicatorPlugin()
	{
	}
	
	//--------------------------------------------------------------------------
	// 初期化
	//--------------------------------------------------------------------------
	public void init(Activity activity)
	{
		mActivity = activity;
		
		// インジケータ・ダイアログ生成
		mIndicatorDialog = new ProgressDialog(mActivity);
		mIndicatorDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Placeholder text that show overwrites before the dialog appears.
		mIndicatorDialog.setMessage("Message");
		// With cancel disabled the back key cannot close the spinner, so it stays up until hide
		// dismisses it.
		mIndicatorDialog.setCancelable(false);
	}
	
	//--------------------------------------------------------------------------
	// インジケータ表示
	//--------------------------------------------------------------------------
	public static void show(String message)
	{
		Log.d(TAG, "show");
		
		// メッセージ保管
		tempMessage = message;
		
		final IndicatorPlugin mine = getInstance();
		
		// メイン・スレッドでインジケータを表示する
		Runnable runnable = new Runnable() {
			public void run() {
				
				IndicatorPlugin instance = IndicatorPlugin.getInstance();
				
				// メッセージセット
				instance.mIndicatorDialog.setMessage(IndicatorPlugin.tempMessage);
				
				// インジケータ・ダイアログ表示
				instance.mIndicatorDialog.show();
			}
		};
		// Dialog calls have to happen on the UI thread, so the work is posted and this method
		// returns before the dialog is visible.
		mine.mActivity.runOnUiThread(runnable);
	}
	
	//--------------------------------------------------------------------------
	// インジケータ非表示
	//--------------------------------------------------------------------------
	public static void hide()
	{
		Log.d(TAG, "hide");
		
		final IndicatorPlugin mine = getInstance();
		
		// メイン・スレッドでインジケータを非表示にする
		Runnable runnable = new Runnable() {
			public void run() {
				
				// インジケータ・ダイアログ非表示
				IndicatorPlugin instance = IndicatorPlugin.getInstance();
				instance.mIndicatorDialog.dismiss();
			}
		};
		mine.mActivity.runOnUiThread(runnable);
	}
	
	//--------------------------------------------------------------------------
	// インジケータ・メッセージ変更
	//--------------------------------------------------------------------------
	public static void update(String message)
	{
		Log.d(TAG, "update");
		
		// メッセージ保管
		tempMessage = message;
		
		final IndicatorPlugin mine = getInstance();
		
		// メイン・スレッドでインジケータのメッセージを変更する
		Runnable runnable = new Runnable() {
			public void run() {
				
				// メッセージセット
				IndicatorPlugin instance = IndicatorPlugin.getInstance();
				instance.mIndicatorDialog.setMessage(IndicatorPlugin.tempMessage);
			}
		};
		mine.mActivity.runOnUiThread(runnable);
	}
	
}
