/*
 * Stand-in for the Bluetooth LE panel, over Robolectric's Bluetooth shadows. It advertises its name
 * to the scans that are running; once the app connects it offers a service with four
 * characteristics (NOTIFY, INDICATE, WRITE and READ, all but WRITE with the 0x2902 descriptor),
 * brings the link up, sends notifications and can drop the link.
 */
package stubs;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;

public class Panel {
	public static final String SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
	public static final String NOTIFY = "0000ff01-0000-1000-8000-00805f9b34fb";
	public static final String INDICATE = "0000ff02-0000-1000-8000-00805f9b34fb";
	public static final String WRITE = "0000ff03-0000-1000-8000-00805f9b34fb";
	public static final String READ = "0000ff04-0000-1000-8000-00805f9b34fb";
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static int count;

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	/** When set, the panel refuses notifications on every characteristic. */
	public boolean refusesNotifications;

	public Panel(String name) {
		count++;
		device = adapter.getRemoteDevice(String.format("00:00:00:00:%02X:%02X", count >> 8 & 0xFF, count & 0xFF));
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
	}

	/** Advertises once to every scan that is running. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	/** The stack's side of the current link. */
	public ShadowAsyncBluetoothGatt gatt() {
		return (ShadowAsyncBluetoothGatt) Shadow.extract(gatt);
	}

	public void sendNotification(byte[] value) {
		BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(NOTIFY));
		characteristic.setValue(value);
		gatt().getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
	}

	/** Drops the link from the panel's side. */
	public void drop() {
		gatt().notifyDisconnection(device.getAddress());
	}

	private void connected(BluetoothGatt gatt) {
		this.gatt = gatt;
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic(NOTIFY, PROPERTY_NOTIFY));
		service.addCharacteristic(characteristic(INDICATE, PROPERTY_INDICATE));
		service.addCharacteristic(characteristic(WRITE, PROPERTY_WRITE));
		service.addCharacteristic(characteristic(READ, PROPERTY_READ));
		gatt().addDiscoverableService(service);
		// The link comes up later, as it does over the air.
		new Handler(Looper.getMainLooper()).post(() -> gatt().notifyConnection(device.getAddress()));
	}

	private BluetoothGattCharacteristic characteristic(String uuid, int property) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), property, PERMISSION_READ | PERMISSION_WRITE);
		characteristic.setValue(new byte[] {0});
		if (property != PROPERTY_WRITE) {
			BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, PERMISSION_READ | PERMISSION_WRITE);
			config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			characteristic.addDescriptor(config);
			if (!refusesNotifications) {
				gatt().allowCharacteristicNotification(characteristic);
			}
		}
		return characteristic;
	}
}
