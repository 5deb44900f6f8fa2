/*
 * Stand-in for the Android Bluetooth stack's GATT client under Robolectric, registered in
 * robolectric.properties. Robolectric's own shadow calls the writeDescriptor, readDescriptor,
 * writeCharacteristic and readCharacteristic callbacks back before the call returns; a real stack
 * answers later. This one keeps Robolectric's checks and results (false where the operation could
 * not start) and delivers those callbacks later on the main looper, unless the app has closed the
 * client by then, as a closed client hears nothing more. It keeps each value written to a
 * characteristic, in order, and answers a write with nextWriteStatus, which falls back to
 * GATT_SUCCESS after one use.
 */
package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowAsyncBluetoothGatt extends ShadowBluetoothGatt {
	private final Handler mainLooper = new Handler(Looper.getMainLooper());
	/** The values that reached the device through writeCharacteristic, in order. */
	public final List<byte[]> written = new ArrayList<>();
	/** The status that the device answers the next characteristic write with. */
	public int nextWriteStatus = BluetoothGatt.GATT_SUCCESS;

	@Implementation
	protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		return answerLater(() -> super.writeDescriptor(descriptor));
	}

	@Implementation
	protected boolean readDescriptor(BluetoothGattDescriptor descriptor) {
		return answerLater(() -> super.readDescriptor(descriptor));
	}

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return answerLater(() -> super.writeCharacteristic(characteristic));
	}

	@Implementation
	protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		return answerLater(() -> super.readCharacteristic(characteristic));
	}

	private void later(Runnable answer) {
		mainLooper.post(() -> {
			if (!isClosed()) {
				answer.run();
			}
		});
	}

	private boolean answerLater(BooleanSupplier operation) {
		BluetoothGattCallback callback = getGattCallback();
		setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				later(() -> callback.onDescriptorWrite(gatt, descriptor, status));
			}

			@Override
			public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
				later(() -> callback.onDescriptorRead(gatt, descriptor, status, value));
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				written.add(characteristic.getValue());
				int answer = nextWriteStatus;
				nextWriteStatus = BluetoothGatt.GATT_SUCCESS;
				later(() -> callback.onCharacteristicWrite(gatt, characteristic, answer));
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
				later(() -> callback.onCharacteristicRead(gatt, characteristic, value, status));
			}
		});
		try {
			return operation.getAsBoolean();
		} finally {
			setGattCallback(callback);
		}
	}
}
