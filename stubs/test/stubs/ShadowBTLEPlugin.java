/*
 * Stand-in for the native game (C++) under Robolectric: a shadow of BTLEPlugin that implements its
 * three native callbacks and keeps, in order, every call they received. It is registered in
 * robolectric.properties. start() and scan() make the game's opening Bluetooth calls.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.brimerex.mobilepanel.BTLEPlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@Implements(BTLEPlugin.class)
public class ShadowBTLEPlugin {
	public static final long DELEGATE = 42;
	/** Every native callback received, in order, written as a call. */
	public static final List<String> calls = new ArrayList<>();

	@Implementation
	protected void nativeSetPeripheralList(String name) {
		calls.add("nativeSetPeripheralList(" + name + ")");
	}

	@Implementation
	protected void nativeStatusCallback(long delegate, int status) {
		calls.add("nativeStatusCallback(" + delegate + ", " + status + ")");
	}

	@Implementation
	protected void nativeNotifyCallback(long delegate, byte[] data) {
		calls.add("nativeNotifyCallback(" + delegate + ", " + BTLEPlugin.bytesToHexString(data) + ")");
	}

	/** The game's opening calls: the delegate, the service and characteristics, then startDevice. */
	public static boolean start(String service, String... characteristics) {
		BTLEPlugin.setDelegate(DELEGATE);
		BTLEPlugin.setServiceUDID(service);
		for (String characteristic : characteristics) {
			BTLEPlugin.setCharacteristicUDID(characteristic);
		}
		boolean started = BTLEPlugin.startDevice();
		idle(100);
		return started;
	}

	/** The game's Search, while the given panels advertise once each. */
	public static void scan(Panel... panels) {
		BTLEPlugin.Search();
		idle(0);
		for (Panel advertising : panels) {
			advertising.advertise();
		}
		idle(5000);
	}

	/** Lets the main looper, and with it the engine's queue, run for this long. */
	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}
}
