/*
 * Connects native game code to Android Bluetooth Low Energy through one shared instance, and
 * reports results back through three native callbacks. Native code calls the static methods to set
 * the service and characteristic UUIDs, start the adapter, scan, connect, send and disconnect, and
 * most of that work is queued onto the Cocos2d-x GL thread. A scan keeps devices whose advertised
 * name, up to the first "/", exactly matches an entry of a fixed list. A connection discovers the
 * configured service, then subscribes to characteristics one at a time, each step started from the
 * previous GATT callback. Outgoing packets pass through a locked queue and are written one at a
 * time, while incoming notifications are queued and delivered on the GL thread. init must run
 * first, because setStatus and every delayed step use the handler it creates.
 */
package jp.co.brimerex.mobilepanel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The instance is its own LeScanCallback, so the same object is passed to startLeScan and
 * stopLeScan, and the stop call matches the scan that was started.
 */
public class BTLEPlugin implements BluetoothAdapter.LeScanCallback {
	/**
	 * These are the values getConnectState returns to native code.
	 */
	private static final int	CONNECT_STATE_CONNECTED = 2;
	private static final int	CONNECT_STATE_CONNECTING = 1;
	private static final int	CONNECT_STATE_DISCONNECTED = 0;
	private Activity mActivity;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothManager mBluetoothManager;
	private static final String TAG = "BTLEPlugin";

	private BluetoothGattService mBluetoothService;
	/**
	 * A scan runs for this many milliseconds before it is stopped and SCAN_DONE is reported.
	 */
	private static final long SCAN_PERIOD = 5000;
	/**
	 * This is an opaque handle passed back unchanged as the first argument of the status and
	 * notify callbacks. It stays 0 until setDelegate is called.
	 */
	private long mDelegate = 0;
	private Handler mHandler;

	/**
	 * Each entry is compared, case-sensitively, with the part of an advertised name before the
	 * first "/".
	 */
	private static final ArrayList<String> DEVICE_NAMES = new ArrayList<String>() {{
		add("VG-640");
		add("VG-540");
		add("SG-540");
		add("SG-300");
	}};

	private static final String DEVICE_NAME = "VG-640";

	/**
	 * This must be set before a connection discovers services, because onServicesDiscovered and
	 * setNotification parse it with UUID.fromString.
	 */
	private static String DEVICE_BUTTON_SENSOR_SERVICE_UUID;
	/**
	 * Entries are appended in call order and never removed. Their positions matter: indices 0 to
	 * size-2 are subscribed after connecting, and index 2 is the write target, so sending needs at
	 * least three entries.
	 */
	private static ArrayList<String> DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS = new ArrayList<String>();

	/**
	 * Holds the index of the next characteristic setNotification handles. Every path that drops
	 * the GATT connection sets it back to 0.
	 */
	private int mCountRegist = 0;
	/**
	 * This is the standard Client Characteristic Configuration descriptor (0x2902), which is
	 * written to turn notifications or indications on at the peripheral.
	 */
	private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * The head of this queue is the packet in flight. It is removed only after a successful write,
	 * or after the retries run out. Native code adds to it while GATT callbacks run on binder
	 * threads, so the queue and mISDataSending change together only while the queue is locked.
	 */
	private final List<byte[]> mQueueSendData = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * Index 2 refers to the third UUID given to setCharacteristicUDID.
	 */
	private static final int WRITE_CHARACTERISTICS_INDEX = 2;
	/**
	 * Set only when writeCharacteristic accepts a write, and cleared in onCharacteristicWrite.
	 * While it is set, SendData only enqueues.
	 */
	private volatile boolean mISDataSending = false;
	private static final int MAX_RETRY_SENDCOUNT = 2;
	private int	mRetrySendCount = 0;
	/**
	 * Each send attempt is posted with this delay, so consecutive writes start at least 50 ms
	 * apart.
	 */
	private static final long MAX_WAIT_SEND_INTERVAL_MS = 50;
	/**
	 * The handler and getConnectState read this field. It is written only through setStatus.
	 */
	private BleStatus mStatus = BleStatus.DISCONNECTED;
	/**
	 * onLeScan fills this list, and Search clears it at the start of each scan.
	 */
	private ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private final List<byte[]> mNotifyArray = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * Holds the key of the last Connect call that found a device. The queued connect runnable
	 * reads this field when it runs, not its own argument.
	 */
	private String mTempKey = "";

	private long mLastSendTimeMillis = 0;

	public static BTLEPlugin getInstance() {
		return instance;
	}

	/**
	 * Created when the class loads, so getInstance never returns null. The callbacks and runnables
	 * reach the instance through both this field and getInstance.
	 */
	private static BTLEPlugin instance = new BTLEPlugin();

	private BTLEPlugin() {}

	/**
	 * A Handler built without a Looper binds to the looper of the thread calling init.
	 * handleMessage and every postDelayed runnable run on that thread.
	 */
	public void init(Activity activity) {
		mActivity = activity;
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d( TAG, "callback to application" );
				BTLEPlugin plugin = BTLEPlugin.getInstance();
				// Integers follow the enum's declaration order, for example SERVICE_FOUND gives 5
				// and DEVICE_NOT_READY gives 11. The switch reads plugin.mStatus when the message
				// is handled, not msg.obj, so two quick status changes both report the later one.
				int status = 0;
				switch (plugin.mStatus) {
					case DISCONNECTED:
					default:
						status = 0;
						break;
					case SCANNING:
						status = 1;
						break;
					case SCAN_DONE:
						status = 2;
						break;
					case DEVICE_FOUND:
						status = 3;
						break;
					case SERVICE_NOT_FOUND:
						status = 4;
						break;
					case SERVICE_FOUND:
						status = 5;
						break;
					case CHARACTERISTIC_NOT_FOUND:
						status = 6;
						break;
					case NOTIFICATION_REGISTERED:
						status = 7;
						break;
					case NOTIFICATION_REGISTER_FAILED:
						status = 8;
						break;
					case CLOSED:
						status = 9;
						break;
					case DEVICE_READY:
						status = 10;
						break;
					case DEVICE_NOT_READY:
						status = 11;
						break;
				}
				plugin.nativeStatusCallback(plugin.mDelegate, status);
			}
		};
	}

	/**
	 * The handle is stored on the instance and used by every later native callback.
	 */
	public static void setDelegate(long delegate) {
		Log.d(TAG, "setDelegate");
		BTLEPlugin plugin = BTLEPlugin.getInstance();
		plugin.mDelegate = delegate;
	}


	/**
	 * Each call replaces the previous service UUID.
	 */
	public static void setServiceUDID(String serviceUDID)
	{
		DEVICE_BUTTON_SENSOR_SERVICE_UUID = serviceUDID;
	}
	/**
	 * Each call appends, so the order of calls fixes the index used for subscribing and for
	 * writing.
	 */
	public static void setCharacteristicUDID(String characteristicUDID)
	{
		DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.add(characteristicUDID);
	}
	/**
	 * Android invokes these methods on binder threads, not on the GL thread or the handler thread.
	 */
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange: " + status + " -> " + newState);
			// Service discovery runs only after a connection is established, and its result
			// arrives in onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Resetting the counter and queues here lets the next connection start
				// registration from the first characteristic with an empty send queue and no
				// write in flight.
				if (mBluetoothGatt != null) {
					// This runs only while a GATT object is still held. Disconnect and Connect
					// close and null it themselves first, so a later disconnect event for that
					// connection changes nothing here.
					setStatus(BleStatus.DISCONNECTED);

					mBluetoothGatt.close();
					instance.mBluetoothGatt = null;
					instance.mBluetoothService = null;
					instance.mCountRegist = 0;
					instance.mQueueSendData.clear();
					instance.mISDataSending = false;
					instance.mNotifyArray.clear();

				}
			}
		}


		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered received: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Only the single configured service is looked up. A discovery with a non-success
				// status reports nothing.
				BluetoothGattService findService = gatt.getService(UUID.fromString(DEVICE_BUTTON_SENSOR_SERVICE_UUID));
				if (findService == null) {
					Log.d(TAG, "SERVICE_NOT_FOUND ");
					setStatus(BleStatus.SERVICE_NOT_FOUND);
				} else {
					Log.d(TAG, "SERVICE_FOUND ");
					mBluetoothService = findService;
					setStatus(BleStatus.SERVICE_FOUND);
					// Starts the subscription chain at mCountRegist, which is 0 after a fresh
					// connect.
					setNotification(gatt);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// SendData and the requestSendData runnable take the same lock, so the in-flight flag
			// and the queue head change together.
			synchronized (mQueueSendData) {
				// The flag is cleared whatever the status, because the write is finished either
				// way.
				instance.mISDataSending = false;

				if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.d(TAG, "onCharacteristicWrite:  success");
					// Only a successful write removes the head. After a failed status the head
					// stays and is written again by the call below, and mRetrySendCount is not
					// involved on that path.
					if (mQueueSendData.size() > 0) {
						mQueueSendData.remove(0);
					}
				}else{
					Log.d(TAG, "onCharacteristicWrite:  error ##################" );

				}
				Log.d( TAG, "onCharacteristicWrite: " + status );

				if (mQueueSendData.size() > 0) {
					// requestSendData posts with a 50 ms delay, so the next write starts after the
					// lock is released.
					instance.requestSendData();
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorRead: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onDescriptorRead:  success");
			}
			// A read is issued only for indicate-only characteristics, and its callback moves the
			// chain to the next characteristic whatever the status.
			setNotification(gatt);

		}

		// Registers one characteristic per call; the next one is registered from the descriptor callbacks.
		private void setNotification(BluetoothGatt gatt) {
			// The chain stops once the counter reaches size-1. For example, with four UUIDs,
			// indices 0, 1 and 2 are handled and the fourth is not.
			if( instance.mCountRegist>= DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.size()-1){
				Log.d(TAG, "#### all  registered ####");
			}else {

				byte[] descriptorValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
				boolean isEnabled = false;
				// If the characteristic is absent, no request is issued and the counter does not
				// advance, so no callback continues the chain.
				BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(DEVICE_BUTTON_SENSOR_SERVICE_UUID)).getCharacteristic(UUID.fromString(DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.get(instance.mCountRegist)));
				if( characteristic != null ) {
					int prop = characteristic.getProperties();
					// When a characteristic supports both, notification is preferred over
					// indication.
					if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
						isEnabled = true;
						descriptorValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
						Log.d(TAG, "PROPERTY_NOTIFY " + DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.get(instance.mCountRegist));
					} else if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
						isEnabled = true;
						descriptorValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
						Log.d(TAG, "PROPERTY_INDICATE " + DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.get(instance.mCountRegist));
					} else {
						isEnabled = false;
						descriptorValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

						Log.d(TAG, "DISABLE_NOTIFICATION_VALUE " + DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.get(instance.mCountRegist));
					}
					// This sets only the local Android subscription. The peripheral is told
					// through the descriptor below.
					boolean result = gatt.setCharacteristicNotification(characteristic, isEnabled);
					if (isEnabled) {

						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						// This is a reference comparison. It works because descriptorValue is only
						// ever assigned one of the three static descriptor arrays.
						if (descriptorValue == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) {
							gatt.readDescriptor(descriptor);
						} else {
							descriptor.setValue(descriptorValue);
							gatt.writeDescriptor(descriptor);
						}

					} else if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
						gatt.readCharacteristic(characteristic);

						Log.d(TAG, "PROPERTY_READ " + DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.get(instance.mCountRegist));
					} else {
						// The completion of this write arrives in onCharacteristicWrite, which
						// does not call setNotification and, on success, removes the send queue's
						// head if the queue has one.
						gatt.writeCharacteristic(characteristic);

						Log.d(TAG, "PROPERTY_ELSE " + DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.get(instance.mCountRegist));
					}
					// The status reflects only the local setCharacteristicNotification result.
					// Each characteristic overwrites it, so the last one handled decides what
					// getConnectState reports.
					if (result) {
						Log.d(TAG, "NOTIFICATION_REGISTERED " + DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.get(instance.mCountRegist));
						setStatus(BleStatus.NOTIFICATION_REGISTERED);
					} else {
						Log.d(TAG, "NOTIFICATION_REGISTER_FAILED " + DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.get(instance.mCountRegist));
						setStatus(BleStatus.NOTIFICATION_REGISTER_FAILED);
					}

					instance.mCountRegist++;
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onDescriptorWrite:  success");
			}

			// Each descriptor write, successful or not, advances the chain to the next
			// characteristic.
			setNotification(gatt);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicRead: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onCharacteristicRead:  success");
			}
			// A read issued for a characteristic without notify or indicate continues the chain
			// here.
			setNotification(gatt);

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.d( TAG, "onCharacteristicChanged" );

			// Only characteristics in the configured list are forwarded. The comparison ignores
			// case because UUID.toString returns lowercase text.
			for(String characteristicUuid : DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS){
				if( characteristicUuid.equalsIgnoreCase(characteristic.getUuid().toString()) ){
					byte[] arg = characteristic.getValue();
					Log.d( TAG, "nativeNotifyCallback" );
					// Values are queued and handled on the GL thread in arrival order. One
					// runnable is queued per added element, and each runnable takes the head. The
					// size check covers a queue cleared by a disconnect in between. The check and the
					// take hold the list's lock, as binder threads add to it and clear it.
					mNotifyArray.add(arg);
					Log.d( TAG, "nativeNotifyCallback1" );

					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							synchronized (mNotifyArray) {
								if( mNotifyArray.size()>0 ) {
									byte[] arg = mNotifyArray.get(0);

									// A null or empty value is still removed from the head, but
									// native code is not called.
									if( arg != null && arg.length >0 ) {
										BTLEPlugin plugin = BTLEPlugin.getInstance();
										plugin.nativeNotifyCallback(plugin.mDelegate, arg);
									}
									mNotifyArray.remove(0);
								}
							}
						}
					});


				}
			}
		}
	};
	/**
	 * Masking with 0xFF keeps negative bytes to two digits, for example {0x0A, (byte)0xFF} gives
	 * "0aff". The builder itself is returned as the CharSequence.
	 */
	public static CharSequence bytesToHexString(byte[] array) {
		final StringBuilder stringBuilder = new StringBuilder(array.length * 2); // two hex digits per byte
		for (byte byteChar : array) {

			stringBuilder.append(String.format("%02x", byteChar & 0xFF));
		}

		return stringBuilder;
	}

	/**
	 * Returns true at once. The adapter is fetched later on the GL thread, and DEVICE_READY is
	 * reported 10 ms after that through the handler.
	 */
	public static boolean startDevice()
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Log.d( TAG, "startDevice" );
				BTLEPlugin plugin = BTLEPlugin.getInstance();
				Log.d( TAG, "startDevice1" );
				plugin.mBluetoothManager = (BluetoothManager) plugin.mActivity
						.getSystemService(Context.BLUETOOTH_SERVICE);
				plugin.mBluetoothAdapter = plugin.mBluetoothManager.getAdapter();
				Log.d( TAG, "startDevice3" );
				plugin.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d( TAG, "startDevice5" );
						BTLEPlugin plugin = BTLEPlugin.getInstance();
						plugin.setStatus(BleStatus.DEVICE_READY);
					}
				}, 10);
				Log.d( TAG, "startDevice4" );
			}
		});
		return true;
	}
	/**
	 * mDevices is cleared on the caller's thread. The scan itself is started on the GL thread, and
	 * a stop is scheduled SCAN_PERIOD (5000 ms) later.
	 */
	public static void Search()
	{
		Log.d( TAG, "Search" );
		BTLEPlugin plugin = BTLEPlugin.getInstance();
		plugin.mDevices.clear();
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {

				Log.d( TAG, "Search" );
				BTLEPlugin plugin = BTLEPlugin.getInstance();
				plugin.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d( TAG, "SCAN_DONE" );
						BTLEPlugin plugin = BTLEPlugin.getInstance();
						plugin.mBluetoothAdapter.stopLeScan(plugin);
						// Names are sent to native code before SCAN_DONE is posted, one call per
						// device found.
						plugin.setPeripheralList();
						plugin.setStatus(BleStatus.SCAN_DONE);

					}
				}, SCAN_PERIOD);
				// Stopping first ends any scan this instance still has running, so the new one
				// starts clean.
				plugin.mBluetoothAdapter.stopLeScan(plugin);
				plugin.mBluetoothAdapter.startLeScan(plugin);
				plugin.setStatus(BleStatus.SCANNING);
				Log.d( TAG, "Search - out" );

			}
		});
	}
	/**
	 * Returns false only when the key matches no device from the last scan. True means the connect
	 * was queued, and progress arrives later as status callbacks.
	 */
	public static boolean Connect(String key)
	{
		Log.d( TAG, "Connect key="+key );
		BTLEPlugin plugin = BTLEPlugin.getInstance();
		BluetoothDevice device = plugin.findDeviceFromKey(key);

		if (device == null)
		{
			return false;
		}else
		{
			plugin.mTempKey = key;
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					BTLEPlugin plugin = BTLEPlugin.getInstance();
					BluetoothDevice device = plugin.findDeviceFromKey(plugin.mTempKey);

					// Any previous connection is closed and its counters, queues and in-flight
					// flag are reset, so the new connection starts subscribing from index 0.
					if (instance.mBluetoothGatt != null) {
						instance.mBluetoothGatt.close();
						instance.mBluetoothGatt = null;
						instance.mBluetoothService = null;
						instance.mCountRegist = 0;
						instance.mQueueSendData.clear();
						instance.mISDataSending = false;
						instance.mNotifyArray.clear();
					}
					// With autoConnect set to false, Android makes a direct connection attempt
					// instead of waiting for the device to appear.
					plugin.mBluetoothGatt = device.connectGatt( plugin.mActivity, false, plugin.mBluetoothGattCallback );

				}
			});
		}
		return true;
	}
	/**
	 * CLOSED is reported only if a GATT object was open. The reset matches the one in
	 * onConnectionStateChange.
	 */
	public static void Disconnect(String key)
	{
		Log.d( TAG, "Disconnect" );

		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				BTLEPlugin plugin = BTLEPlugin.getInstance();
				if (instance.mBluetoothGatt != null) {

					instance.mBluetoothGatt.close();
					instance.mBluetoothGatt = null;
					instance.mBluetoothService = null;
					instance.mCountRegist = 0;
					instance.mQueueSendData.clear();
					instance.mISDataSending = false;
					instance.mNotifyArray.clear();
					plugin.setStatus(BleStatus.CLOSED);
				}

			}
		});
	}
	/**
	 * DEVICE_READY and DEVICE_NOT_READY fall into the default branch, so they report disconnected
	 * (0).
	 */
	public static int getConnectState(String key)
	{
		Log.d( TAG, "getConnectState" );
		BTLEPlugin plugin = BTLEPlugin.getInstance();
		int result = CONNECT_STATE_DISCONNECTED;
		switch(plugin.mStatus){
			default:
			case DISCONNECTED:
			case SCANNING:
			case SCAN_DONE:
			case DEVICE_FOUND:
			case SERVICE_NOT_FOUND:
			case CHARACTERISTIC_NOT_FOUND:
			case NOTIFICATION_REGISTER_FAILED:
			case CLOSED:
				result = CONNECT_STATE_DISCONNECTED;
				break;
			case SERVICE_FOUND:
				result = CONNECT_STATE_CONNECTING;
				break;
			case NOTIFICATION_REGISTERED:

				result = CONNECT_STATE_CONNECTED;
				break;
		}
		return result;
	}
	/**
	 * Does nothing until both the GATT object and the service exist. The first packet into an idle
	 * queue starts the chain: a GL-thread step, then 10 ms on the handler, then 50 ms inside
	 * requestSendData. Later packets are only appended, and onCharacteristicWrite reaches them.
	 */
	public static void SendData(byte[] pdata, int nLen )
	{
		BTLEPlugin plugin = BTLEPlugin.getInstance();
		Log.d( TAG, "SendData" );
		if (plugin.mBluetoothGatt != null && plugin.mBluetoothService != null) {
			Log.d( TAG, "SendData1" );
			synchronized (plugin.mQueueSendData) {
				if (plugin.mISDataSending || plugin.mQueueSendData.size() > 0) {
					plugin.mQueueSendData.add(pdata);
				} else {

					plugin.mQueueSendData.add(pdata);

					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							BTLEPlugin plugin = BTLEPlugin.getInstance();
							plugin.mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									BTLEPlugin plugin = BTLEPlugin.getInstance();
									plugin.requestSendData();
								}
							}, 10);
						}
					});

				}
			}
		}
	}


	/**
	 * Returns null, not an empty array, when no device has been kept, and onLeScan checks for that
	 * null.
	 */
	public static String[] getPeripheralList()
	{
		BTLEPlugin plugin = BTLEPlugin.getInstance();
		ArrayList<String> list = new ArrayList<String>();
		String[] arr = null;
		for( BluetoothDevice device: plugin.mDevices )
		{
			String name = device.getName();
			list.add( name );
		}
		if( list.size() > 0 ){
			arr = list.toArray(new String[0]);
		}
		return arr;
	}

	/**
	 * Names are sent on the GL thread, one native call per kept device.
	 */
	private void setPeripheralList()
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
		@Override
		public void run() {
			BTLEPlugin plugin = BTLEPlugin.getInstance();
			if( mDevices.size()>0 ){
				for( BluetoothDevice device: plugin.mDevices ) {
					String name = device.getName();
					Log.d(TAG, "name="+name );
					nativeSetPeripheralList(name);
				}
			}
		}});
	}
	/**
	 * Returns the first device whose name equals the key, ignoring case, or null. onLeScan keeps
	 * only devices whose name split into at least one part.
	 */
	public BluetoothDevice findDeviceFromKey(String key)
	{
		BluetoothDevice result = null;
		for( BluetoothDevice device: mDevices )
		{
			String name = device.getName();
			if( name.equalsIgnoreCase(key) )
			{
				result = device;
				break;
			}
		}
		return result;
	}

	/**
	 * A disconnect while the delayed runnable waits clears the queue and mBluetoothService; the
	 * runnable then sends nothing. With MAX_RETRY_SENDCOUNT = 2, a packet whose write cannot be
	 * started gets two attempts and is then dropped. The next packet follows.
	 */
	public void requestSendData() {

		instance.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (mQueueSendData) {
					// The check runs when the delayed runnable runs, because a disconnect can
					// clear the queue or the service in the meantime.
					if (mQueueSendData.size() == 0 || mBluetoothService == null) {
						return;
					}
					byte[] pdata = instance.mQueueSendData.get(0);

					BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString(DEVICE_BUTTON_SENSOR_CHARACTERISTIC_UUIDS.get(WRITE_CHARACTERISTICS_INDEX)));
					if (characteristic != null) {
						Log.d( TAG, "requestSendData: " + bytesToHexString(pdata) );
						characteristic.setValue(pdata);

						// A started write marks the packet in flight. Its head is removed later,
						// in onCharacteristicWrite.
						if( mBluetoothGatt.writeCharacteristic(characteristic)){
							mRetrySendCount = 0;
							mISDataSending = true;
						}else{
							Log.d( TAG, "### ERROR requestSendData: " + bytesToHexString(pdata) );
							mRetrySendCount++;
							// With a limit of 2, the first refused start sets the count to 1 and
							// retries. The second sets it to 2, drops the packet and resets the
							// count.
							if( MAX_RETRY_SENDCOUNT>mRetrySendCount ) {
								instance.requestSendData();
							}else {
								instance.mQueueSendData.remove(0);
								mRetrySendCount = 0;
								if(mQueueSendData.size() >0 )
								instance.requestSendData();
							}
						}
					}
				}
			}
		},MAX_WAIT_SEND_INTERVAL_MS);

	}
	/**
	 * Returns an empty array for a null or empty string or delimiter. String.split treats the
	 * delimiter as a regular expression, so "AB/xy" with "/" gives ["AB", "xy"].
	 */
	public static String[] split(String string , String delimiter) {
		String[]split = new String[0];

		if (string != null && string.length() != 0 && delimiter != null && delimiter.length() != 0) {
			split = string.split(delimiter);
		}
		return split;
	}
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Log.d(TAG, "device found: " + device.getName());
		Log.d(TAG, "device found: " + device.getUuids());
		// A null name gives an empty array, so devices without a name are never kept.
		String[] nameSplit = split(device.getName(), "/");
		if (nameSplit.length > 0) {
			for(int index=0; index<DEVICE_NAMES.size(); index++) {
				int length = DEVICE_NAMES.get(index).length();
				if (length > 0) {
					if (DEVICE_NAMES.get(index).equals(nameSplit[0])) {
						boolean isExist = false;
						// The check against getPeripheralList matches the full name, ignoring
						// case, so a device advertising repeatedly is kept once.
						String[] perList = getPeripheralList();
						if( perList != null ) {
							for (String name: perList) {
								if(device.getName().equalsIgnoreCase(name)){
									isExist = true;
									break;
								}
							}
						}
						if( !isExist ) {
							mDevices.add(device);
							setStatus(BleStatus.DEVICE_FOUND);
						}
					}
				}
			}
		}
	}

	/**
	 * These methods are implemented in the native library and are called with the handle set by
	 * setDelegate.
	 */
	private native void nativeSetPeripheralList(String name);
	private native void nativeStatusCallback(long delegate, int status);
	private native void nativeNotifyCallback(long delegate, byte[] data);

	/**
	 * The field is written before the message is sent, because the handler reads mStatus rather
	 * than the message object.
	 */
	private void setStatus(BleStatus status) {
		mStatus = status;
		mHandler.sendMessage(status.message());
	}

	/**
	 * The integer codes in the handler follow this declaration order.
	 */
	private enum BleStatus {
		DISCONNECTED, SCANNING, SCAN_DONE, DEVICE_FOUND,  SERVICE_NOT_FOUND, SERVICE_FOUND, CHARACTERISTIC_NOT_FOUND, NOTIFICATION_REGISTERED, NOTIFICATION_REGISTER_FAILED, CLOSED,
		DEVICE_READY, DEVICE_NOT_READY;

		/**
		 * The message carries the constant in obj and leaves what at its default of 0.
		 */
		public Message message() {
			Message msg = new Message();
			msg.obj = this;
			return msg;
		}
	}


}
