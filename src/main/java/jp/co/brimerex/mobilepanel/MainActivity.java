/*
 * Starts the app by making a new Cocos2dxGLSurfaceView the whole content view, then handing this
 * Activity to the four plug-in singletons. The plug-ins' static entry points, as the tests call
 * them, work only after this onCreate has run.
 */
package jp.co.brimerex.mobilepanel;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

//------------------------------------------------------------------------------
// 起動アクティビティクラス
//------------------------------------------------------------------------------
public class MainActivity extends Activity
{
	//--------------------------------------------------------------------------
	// 生成
	//    エンジンのビュー表示・各プラグインへのActivityインスタンス引渡し
	//--------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// エンジンのビュー生成・表示
		setContentView(new Cocos2dxGLSurfaceView(this));
		
		// プラグイン初期化
		PlatformPlugin.getInstance().init(this);
		UtilityPlugin.getInstance().init(this);
		IndicatorPlugin.getInstance().init(this);
		BTLEPlugin.getInstance().init(this);
	}
}
