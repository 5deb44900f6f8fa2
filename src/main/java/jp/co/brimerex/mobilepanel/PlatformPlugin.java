/*
 * Answers device and app queries through static methods, mostly by reading the Activity that init
 * stores on the shared instance. isTablet, getAppName, getAppVersion, getAppRevision and getUuid
 * need init to have run first. The Build, time-zone and manufacturer queries read only system
 * values. getDeviceName builds on isAmazonDevice to pick one of two platform labels.
 */
package jp.co.brimerex.mobilepanel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.TimeZone;

//------------------------------------------------------------------------------
// プラットフォーム・プラグインクラス
//------------------------------------------------------------------------------
public class PlatformPlugin
{
	private final static String							TAG								= "PlatformPlugin";							// ログ出力タグ
	private final static String							AMAZON_DEVICE					= "Amazon";									// Amazonデバイス名
	private final static String							AMAZON_PLATFORM					= "amazon-fireos";							// Amazonプラットフォーム名
	private final static String							ANDROID_PLATFORM				= "Android";								// Androidプラットフォーム名
	
	// インスタンス変数
	private static PlatformPlugin						instance						= new PlatformPlugin();						// 自身のインスタンス
	
	// フィールド変数
	private Activity									mActivity						= null;										// Activityインスタンス
	public LocationManager								mLocationManager				= null;										// 現在地測位管理
	
	//--------------------------------------------------------------------------
	// インスタンス取得
	//--------------------------------------------------------------------------
	public static PlatformPlugin getInstance()
	{
		return instance;
	}
	
	//--------------------------------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------------------------------
	private PlatformPlugin()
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
	// タブレットのUIかどうかの判定
	//--------------------------------------------------------------------------
	public static int isTablet()
	{
		PlatformPlugin instance = PlatformPlugin.getInstance();
		
		// The mask keeps only the screen-size bits, whose values run small 1, normal 2, large 3,
		// xlarge 4. An xlarge screen gives 4 >= 3 and counts as a tablet, while a normal phone
		// screen gives 2 and does not.
		boolean isTablet = (instance.mActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		
		// Returned as 1 or 0 rather than a boolean.
		return isTablet ? 1 : 0;
	}

	//--------------------------------------------------------------------------
	// アプリ名取得
	//--------------------------------------------------------------------------
	public static String getAppName()
	{
		PlatformPlugin instance = PlatformPlugin.getInstance();
		
		Context context = instance.mActivity.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		// Stays empty when the package lookup fails, so the caller gets "" and the stack trace is
		// only printed.
		String appName = "";
		
		try {
			PackageInfo packageInfo = pm.getPackageInfo(instance.mActivity.getPackageName(), PackageManager.GET_META_DATA);
			// loadLabel resolves the application's label resource into text.
			appName = packageInfo.applicationInfo.loadLabel(pm).toString();
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return appName;
	}
	
	//--------------------------------------------------------------------------
	// アプリバージョン取得
	//--------------------------------------------------------------------------
	public static float getAppVersion()
	{
		PlatformPlugin instance = PlatformPlugin.getInstance();
		
		PackageInfo packageInfo = null;
		
		try {
			PackageManager packageMgr = instance.mActivity.getPackageManager();
			packageInfo = packageMgr.getPackageInfo(instance.mActivity.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The version name is read as a decimal number, so a name of "1.5" returns 1.5f.
		return Float.parseFloat(packageInfo.versionName);
	}
	
	//--------------------------------------------------------------------------
	// アプリリビジョン番号取得
	//--------------------------------------------------------------------------
	public static int getAppRevision()
	{
		PlatformPlugin instance = PlatformPlugin.getInstance();
		
		PackageInfo packageInfo = null;
		
		try {
			PackageManager packageMgr = instance.mActivity.getPackageManager();
			packageInfo = packageMgr.getPackageInfo(instance.mActivity.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// versionCode is the package's integer build number, separate from the name that
		// getAppVersion parses.
		return packageInfo.versionCode;
	}
	
	//--------------------------------------------------------------------------
	// デバイス名(プラットフォーム)取得
	// @return デバイス名(プラットフォーム)
	//         (Android/amazon-fireos)
	//--------------------------------------------------------------------------
	public static String getDeviceName()
	{
		Log.d(TAG, "getDeviceName");
		
		String ret = "";
		
		// Any manufacturer other than exactly "Amazon" falls through to the Android label.
		if ( PlatformPlugin.isAmazonDevice() == true ) {
			ret = AMAZON_PLATFORM;
		}
		else {
			ret = ANDROID_PLATFORM;
		}
		
		return ret;
	}
	
	//--------------------------------------------------------------------------
	// 端末固有IDの取得
	//  ANDROID_ID：Settings.Secure.ANDROID_ID
	//--------------------------------------------------------------------------
	public static String getUuid()
	{
		Log.d(TAG, "getUuid");
		
		PlatformPlugin instance = PlatformPlugin.getInstance();
		
		// 端末固有IDの取得
		return Settings.Secure.getString(instance.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	//--------------------------------------------------------------------------
	// Modelの取得
	//--------------------------------------------------------------------------
	public static String getModel()
	{
		Log.d(TAG, "getModel");
		// End-user model name of the device.
		return Build.MODEL;
	}
	
	//--------------------------------------------------------------------------
	// Productnameの取得
	//--------------------------------------------------------------------------
	public static String getProductName()
	{
		Log.d(TAG, "getProductName");
		// Overall product name of the build.
		return Build.PRODUCT;
	}
	
	//--------------------------------------------------------------------------
	// OSバージョンの取得
	//    Build.VERSION.RELEASE.
	//--------------------------------------------------------------------------
	public static String getOSVersion()
	{
		Log.d(TAG, "getOSVersion");
		// User-visible release string such as "4.4", distinct from the API level that
		// getSDKVersion returns.
		return Build.VERSION.RELEASE;
	}
	
	//--------------------------------------------------------------------------
	// SDKバージョンの取得
	//    Build.VERSION.SDK.
	//--------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public static String getSDKVersion()
	{
		Log.d(TAG, "getSDKVersion");
		// The API level in string form, for example "19", read through the deprecated field, which
		// is why the warning is suppressed.
		return Build.VERSION.SDK;
	}
	
	//--------------------------------------------------------------------------
	// タイムゾーンIDの取得
	//--------------------------------------------------------------------------
	public static String getTimeZoneID()
	{
		Log.d(TAG, "getTimeZoneID");
		
		// Returns the default zone's ID, for example "Asia/Tokyo".
		return TimeZone.getDefault().getID();
	}

	//--------------------------------------------------------------------------
	// AMAZONデバイスか判定
	//--------------------------------------------------------------------------
	public static boolean isAmazonDevice()
	{
		// equals is case-sensitive, so a manufacturer reported as "amazon" would not match.
		return Build.MANUFACTURER.equals(AMAZON_DEVICE);
	}

}
