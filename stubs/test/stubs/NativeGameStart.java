/*
 * The README's start, standing in for the native game's part of a run: it launches the app's
 * Activity under Robolectric, then calls the plug-ins' static entry points as the game does and
 * prints what each returned and every native callback received. Bluetooth runs against the panel
 * stand-in. The test command leaves it out.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;
import static stubs.ShadowBTLEPlugin.idle;

import android.app.ProgressDialog;

import java.util.Arrays;

import jp.co.brimerex.mobilepanel.BTLEPlugin;
import jp.co.brimerex.mobilepanel.IndicatorPlugin;
import jp.co.brimerex.mobilepanel.MainActivity;
import jp.co.brimerex.mobilepanel.PlatformPlugin;
import jp.co.brimerex.mobilepanel.UtilityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeGameStart {
	@Test
	public void run() {
		Robolectric.buildActivity(MainActivity.class).setup();

		print("PlatformPlugin.getAppName()", PlatformPlugin.getAppName());
		print("PlatformPlugin.getAppVersion()", PlatformPlugin.getAppVersion());
		print("PlatformPlugin.getAppRevision()", PlatformPlugin.getAppRevision());
		print("PlatformPlugin.isTablet()", PlatformPlugin.isTablet());
		print("PlatformPlugin.getDeviceName()", PlatformPlugin.getDeviceName());
		print("PlatformPlugin.isAmazonDevice()", PlatformPlugin.isAmazonDevice());
		print("PlatformPlugin.getUuid()", PlatformPlugin.getUuid());
		print("PlatformPlugin.getModel()", PlatformPlugin.getModel());
		print("PlatformPlugin.getProductName()", PlatformPlugin.getProductName());
		print("PlatformPlugin.getOSVersion()", PlatformPlugin.getOSVersion());
		print("PlatformPlugin.getSDKVersion()", PlatformPlugin.getSDKVersion());
		print("PlatformPlugin.getTimeZoneID()", PlatformPlugin.getTimeZoneID());

		byte[] sjis = {(byte) 0x83, 0x70, (byte) 0x83, 0x6c, (byte) 0x83, (byte) 0x8b};
		print("UtilityPlugin.convSJIStoUTF8(83 70 83 6c 83 8b)", UtilityPlugin.convSJIStoUTF8(sjis));

		IndicatorPlugin.show("Searching...");
		indicator("IndicatorPlugin.show(\"Searching...\")");
		IndicatorPlugin.update("Connecting...");
		indicator("IndicatorPlugin.update(\"Connecting...\")");
		IndicatorPlugin.hide();
		indicator("IndicatorPlugin.hide()");

		Panel panel = new Panel("VG-640/0001");
		Panel other = new Panel("XX-100");
		print("BTLEPlugin.startDevice()", ShadowBTLEPlugin.start(Panel.SERVICE, Panel.NOTIFY, Panel.INDICATE, Panel.WRITE));
		ShadowBTLEPlugin.scan(panel, other);
		print("BTLEPlugin.getPeripheralList()", Arrays.toString(BTLEPlugin.getPeripheralList()));
		print("BTLEPlugin.Connect(\"XX-100\")", BTLEPlugin.Connect("XX-100"));
		print("BTLEPlugin.Connect(\"VG-640/0001\")", BTLEPlugin.Connect("VG-640/0001"));
		idle(100);
		print("BTLEPlugin.getConnectState(\"VG-640/0001\")", BTLEPlugin.getConnectState("VG-640/0001"));
		BTLEPlugin.SendData(new byte[] {0x01, 0x02}, 2);
		BTLEPlugin.SendData(new byte[] {0x03, 0x04}, 2);
		idle(1000);
		for (byte[] packet : panel.gatt().written) {
			print("the panel received", BTLEPlugin.bytesToHexString(packet));
		}
		panel.sendNotification(new byte[] {0x10, 0x20, 0x30});
		idle(0);
		BTLEPlugin.Disconnect("VG-640/0001");
		idle(0);
		print("BTLEPlugin.getConnectState(\"VG-640/0001\")", BTLEPlugin.getConnectState("VG-640/0001"));
		System.out.println("native callbacks received, in order:");
		for (String call : ShadowBTLEPlugin.calls) {
			System.out.println("  " + call);
		}
	}

	private static void indicator(String call) {
		idle(0);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		print(call, "message \"" + shadowOf(dialog).getMessage() + "\", showing " + dialog.isShowing());
	}

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}
}
