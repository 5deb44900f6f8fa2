/*
 * Drives BTLEPlugin under Robolectric. ShadowBTLEPlugin records each native callback as a string
 * in calls, and Panel advertises and answers over the shadowed GATT client. Before each test,
 * launch swaps in a new plug-in singleton and empties its static characteristic list by
 * reflection, clears the recorded calls, and only then starts MainActivity, so init reaches the
 * new instance. GATT answers and native callbacks run only while the main looper is idled. The
 * idle times therefore decide what has happened by each assertion.
 */
package jp.co.brimerex.mobilepanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShadowBTLEPlugin.idle;
import static stubs.ShadowBTLEPlugin.scan;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.Panel;
import stubs.ShadowBTLEPlugin;

@RunWith(RobolectricTestRunner.class)
public class BTLEPluginTest {
	private static final String NAME = "VG-640/0001";
	private static final byte[] FIRST = {0x01, 0x02};
	private static final byte[] SECOND = {0x03, 0x04};
	/**
	 * JUnit makes a new test object per test, so each test gets a new Panel, and Panel's static
	 * counter gives it a new device address.
	 */
	private final Panel panel = new Panel(NAME);

	@Before
	public void launch() throws Exception {
		// Each test is a new run of the game: a fresh plug-in and characteristic list.
		Constructor<BTLEPlugin> constructor = BTLEPlugin.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		// Replaces the private static singleton with one built through the private constructor;
		// otherwise links, queues and state from an earlier test would carry over.
		Field instance = BTLEPlugin.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, constructor.newInstance());
		// The list is static, so it is emptied here and only the UUIDs a test passes to start are
		// used.
		Field characteristics = BTLEPlugin.class.getDeclaredField("DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS");
		characteristics.setAccessible(true);
		((List<?>) characteristics.get(null)).clear();
		ShadowBTLEPlugin.calls.clear();
		// Must come after the reset, because onCreate calls init on whatever instance is current.
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Keeps only status callbacks for the delegate and parses the number between the prefix and
	 * the closing parenthesis; "nativeStatusCallback(42, 7)" gives 7.
	 */
	private static List<Integer> statuses() {
		String prefix = "nativeStatusCallback(" + ShadowBTLEPlugin.DELEGATE + ", ";
		List<Integer> statuses = new ArrayList<>();
		for (String call : ShadowBTLEPlugin.calls) {
			if (call.startsWith(prefix)) {
				statuses.add(Integer.valueOf(call.substring(prefix.length(), call.length() - 1)));
			}
		}
		return statuses;
	}

	/**
	 * Reads the written list of the panel's current link only. After a drop and a reconnect,
	 * earlier writes are not included, as the last test relies on. {0x01, 0x02} becomes "0102".
	 */
	private List<String> written() {
		List<String> written = new ArrayList<>();
		for (byte[] packet : panel.gatt().written) {
			written.add(BTLEPlugin.bytesToHexString(packet).toString());
		}
		return written;
	}

	/**
	 * Calls is cleared after the scan so that statuses() sees only what Connect causes. The 100 ms
	 * idle lets the link come up and the descriptor writes be answered.
	 */
	private void connect(String service, String... characteristics) {
		ShadowBTLEPlugin.start(service, characteristics);
		scan(panel);
		ShadowBTLEPlugin.calls.clear();
		assertTrue(BTLEPlugin.Connect(NAME));
		idle(100);
	}

	/**
	 * The default set has no READ characteristic.
	 */
	private void connect() {
		connect(Panel.SERVICE, Panel.NOTIFY, Panel.INDICATE, Panel.WRITE);
	}

	@Test
	public void startDeviceReportsDeviceReadyToTheDelegate() {
		assertTrue(ShadowBTLEPlugin.start(Panel.SERVICE, Panel.NOTIFY, Panel.INDICATE, Panel.WRITE));
		assertEquals(Arrays.asList("nativeStatusCallback(42, 10)"), ShadowBTLEPlugin.calls);
	}

	@Test
	public void scanReportsStatusesAndTheDeviceFound() {
		ShadowBTLEPlugin.start(Panel.SERVICE);
		ShadowBTLEPlugin.calls.clear();
		scan(panel);
		// Expected order: two statuses, the found name, then a last status after the 5000 ms scan
		// window.
		assertEquals(Arrays.asList("nativeStatusCallback(42, 1)", "nativeStatusCallback(42, 3)",
				"nativeSetPeripheralList(" + NAME + ")", "nativeStatusCallback(42, 2)"), ShadowBTLEPlugin.calls);
		assertArrayEquals(new String[] {NAME}, BTLEPlugin.getPeripheralList());
	}

	@Test
	public void scanKeepsTheFourNamesBeforeTheSlashOnceEach() {
		ShadowBTLEPlugin.start(Panel.SERVICE);
		Panel sameName = new Panel("SG-300/7");
		// Seven advertisements, two devices named "SG-300/7" among them, yet the expected list has
		// only "SG-300/7" and "VG-540". "VG-6401/1", lower-case "vg-540" and the null name are
		// absent.
		scan(new Panel("SG-300/7"), sameName, sameName, new Panel("VG-6401/1"), new Panel("vg-540"), new Panel(null), new Panel("VG-540"));
		assertArrayEquals(new String[] {"SG-300/7", "VG-540"}, BTLEPlugin.getPeripheralList());
	}

	@Test
	public void scanThatFoundNothingGivesNoList() {
		ShadowBTLEPlugin.start(Panel.SERVICE);
		scan(new Panel("XX-100"));
		// A scan that keeps no name yields null, not an empty array.
		assertNull(BTLEPlugin.getPeripheralList());
	}

	@Test
	public void connectRegistersNotificationsAndIsConnected() {
		connect();
		// One status per characteristic UUID set: three here, four when READ is added.
		assertEquals(Arrays.asList(7, 7, 7), statuses());
		assertEquals(2, BTLEPlugin.getConnectState(NAME));
		// A name that no scan kept is refused.
		assertFalse(BTLEPlugin.Connect("XX-100"));
	}

	@Test
	public void connectWithoutTheServiceReportsServiceNotFound() {
		connect("0000aa00-0000-1000-8000-00805f9b34fb", Panel.NOTIFY, Panel.INDICATE, Panel.WRITE);
		assertEquals(Arrays.asList(4), statuses());
		assertEquals(0, BTLEPlugin.getConnectState(NAME));
	}

	@Test
	public void refusedNotificationsReportRegisterFailed() {
		// Must be set before connect, because Panel reads it while building the characteristics
		// when the link is made.
		panel.refusesNotifications = true;
		connect();
		assertEquals(Arrays.asList(8, 8, 8), statuses());
		assertEquals(0, BTLEPlugin.getConnectState(NAME));
	}

	@Test
	public void onlyTheServiceFoundIsConnecting() {
		// One characteristic UUID the panel does not offer leaves the state at 1 rather than 2.
		connect(Panel.SERVICE, "0000aa01-0000-1000-8000-00805f9b34fb", Panel.INDICATE, Panel.WRITE);
		assertEquals(1, BTLEPlugin.getConnectState(NAME));
	}

	@Test
	public void readableCharacteristicIsReadAndRegistrationGoesOn() {
		connect(Panel.SERVICE, Panel.READ, Panel.NOTIFY, Panel.INDICATE, Panel.WRITE);
		assertEquals(Arrays.asList(7, 7, 7, 7), statuses());
	}

	@Test
	public void sendDataWritesPacketsInOrderOneAtATime() {
		connect();
		BTLEPlugin.SendData(FIRST, 2);
		BTLEPlugin.SendData(SECOND, 2);
		// By 60 ms only the first packet has gone out. The second waits for the first write's
		// answer.
		idle(60);
		assertEquals(Arrays.asList("0102"), written());
		idle(1000);
		assertEquals(Arrays.asList("0102", "0304"), written());
	}

	@Test
	public void sendDataBeforeAConnectionIsDropped() {
		// Data sent before any link is never written, even after a later Connect.
		ShadowBTLEPlugin.start(Panel.SERVICE, Panel.NOTIFY, Panel.INDICATE, Panel.WRITE);
		BTLEPlugin.SendData(FIRST, 2);
		scan(panel);
		BTLEPlugin.Connect(NAME);
		idle(1000);
		assertTrue(written().isEmpty());
	}

	@Test
	public void disconnectBeforeAQueuedPacketGoesOutSendsNothing() {
		connect();
		BTLEPlugin.SendData(FIRST, 2);
		BTLEPlugin.Disconnect(NAME);
		idle(1000);
		assertTrue(written().isEmpty());
	}

	@Test
	public void writeThatCannotStartIsTriedTwiceThenDropped() {
		connect();
		// Robolectric's shadow then makes writeCharacteristic return false, so the write never
		// starts.
		panel.gatt().setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		BTLEPlugin.SendData(FIRST, 2);
		BTLEPlugin.SendData(SECOND, 2);
		idle(110);
		panel.gatt().setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
		idle(1000);
		assertEquals(Arrays.asList("0304"), written());
		// Two failed starts, each logged with this exact message, before the first packet is
		// dropped; the second goes out once writes succeed again.
		assertEquals(2, ShadowLog.getLogsForTag("BTLEPlugin").stream().filter(log -> log.msg.equals("### ERROR requestSendData: 0102")).count());
	}

	@Test
	public void writeThatFailsIsSentAgain() {
		connect();
		// Applies to one write only, then falls back to success. The packet is therefore written
		// twice: once answered with failure, then resent.
		panel.gatt().nextWriteStatus = BluetoothGatt.GATT_FAILURE;
		BTLEPlugin.SendData(FIRST, 2);
		idle(1000);
		assertEquals(Arrays.asList("0102", "0102"), written());
	}

	@Test
	public void notificationsReachTheNativeSideInArrivalOrder() {
		connect();
		ShadowBTLEPlugin.calls.clear();
		panel.sendNotification(FIRST);
		panel.sendNotification(SECOND);
		// The notify callbacks arrive only once the main looper runs.
		idle(0);
		assertEquals(Arrays.asList("nativeNotifyCallback(42, 0102)", "nativeNotifyCallback(42, 0304)"), ShadowBTLEPlugin.calls);
	}

	@Test
	public void disconnectReportsClosedOnlyWhenALinkExisted() {
		// With no link yet, Disconnect reports nothing.
		BTLEPlugin.Disconnect(NAME);
		idle(0);
		assertTrue(ShadowBTLEPlugin.calls.isEmpty());
		connect();
		ShadowBTLEPlugin.calls.clear();
		BTLEPlugin.Disconnect(NAME);
		idle(0);
		assertEquals(Arrays.asList(9), statuses());
		assertEquals(0, BTLEPlugin.getConnectState(NAME));
	}

	@Test
	public void linkDroppedByTheDeviceReportsDisconnectedAndConnectStartsAfresh() {
		connect();
		ShadowBTLEPlugin.calls.clear();
		panel.drop();
		idle(0);
		assertEquals(Arrays.asList(0), statuses());
		ShadowBTLEPlugin.calls.clear();
		// After the device drops the link, Connect runs the whole registration again and reaches
		// state 2.
		assertTrue(BTLEPlugin.Connect(NAME));
		idle(100);
		assertEquals(Arrays.asList(7, 7, 7), statuses());
		assertEquals(2, BTLEPlugin.getConnectState(NAME));
	}

	@Test
	public void linkLostWhileAWriteIsInFlightLeavesTheNextLinkSending() {
		connect();
		BTLEPlugin.SendData(FIRST, 2);
		// 59 ms plus one task is enough to start the first write, while its answer stays queued on
		// the looper.
		idle(59);
		// The write starts; the device's answer is still on its way when the link drops.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(Arrays.asList("0102"), written());
		panel.drop();
		BTLEPlugin.Connect(NAME);
		idle(100);
		BTLEPlugin.SendData(SECOND, 2);
		idle(1000);
		// Only the packet sent on the new link appears, so the lost write did not hold up the
		// queue.
		assertEquals(Arrays.asList("0304"), written());
	}
}
