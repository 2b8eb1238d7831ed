/*
 * Runs a Cordova plugin that scans for Bluetooth LE door-access devices, then connects to one to
 * send an open/close/jog or configuration command. A JavaScript call enters through execute, which
 * stores the action and callback in fields and dispatches to search, action or config. A search
 * starts a timed scan whose callbacks fill mBlueToothList; a delayed runnable on a private
 * HandlerThread stops it and answers with the matching devices. Commands connect through the bound
 * BluetoothLeService and advance through its broadcasts: services discovered sends the pending
 * message, data available answers the caller and disconnects, and a 10-second runnable answers
 * with an error if no reply arrives.
 */
package org.apache.cordova.busll.ac;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.busll.ac.model.BlueTooth;
import org.apache.cordova.busll.ac.model.dto.DeviceDTO;
import org.apache.cordova.busll.ac.service.BluetoothLeService;
import org.apache.cordova.busll.ac.util.ScanRecordUtil;
import org.json.JSONArray;
import org.json.JSONException;

public class AccessControl extends CordovaPlugin {
    private static final String TAG = "BUSLLBLE." + AccessControl.class.getSimpleName();
    //步骤1：定义Handler定时器，用于停止搜索
    private Handler mHandler; //设置成线程类Handler
    //请求打开蓝牙
    private static final int REQUEST_ENABLE_BT = 1;

    //申请定位请求返回码
    private static final int REQUEST_LOCATION = 2;

    //配置方法名
    private static final String ACTION_SEARCH = "search";
    private static final String ACTION_SEARCHS = "searchs";
    private static final String ACTION_CONFIG = "config";
    private static final String ACTION_ACTION = "action";

    private static final String RESET = "reset";
    private static final String RESET_RESULT = "ROK";

    private static final String SET_INTERVAL = "interval";
    private static final String SET_INTERVAL_RESULT = "\nROK";

    private static final String CONNECT_RESULT = "\n1OK";
    private static final String DISCONNECT_RESULT = "\n0OK";
    private static final String JOG_RESULT = "\n2OK";

    //控制命令集
    private static final String CMD_JOG = "jog";
    private static final String CMD_OPEN = "open";
    private static final String CMD_CLOSE = "close";
    private static final String CMD_RESET = "reset";


    private static final String MSG_SET_INTERVAL_SHORT = "RLOFF";
    private static final String MSG_SET_INTERVAL_LONG = "RLDD";

    private CallbackContext mCallbackContext;

    private List<BlueTooth> mBlueToothList = Collections.synchronizedList(new ArrayList<>());
    private List<BlueTooth> mTempList = new ArrayList<>();

    //请求权限
    private static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_PRIVILEGED
    };

    /**
     * Returns true when ACCESS_COARSE_LOCATION is not held, so initialize asks for the whole
     * PERMISSIONS_LOCATION set; returns false when it is held.
     */
    public boolean needAskPermission() {
        for (int i = 0; i < PERMISSIONS_LOCATION.length; i++) {
            if (cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up the scan callback, the HandlerThread for timeouts and both timeout runnables, then
     * binds BluetoothLeService and registers the GATT receiver. These must exist before execute
     * runs, because every later step uses these fields.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        //首先请求定位权限
        if (needAskPermission()) {
            getLocationPermission();
        }
        //步骤2：获取蓝牙适配器，蓝牙适配器是单设备的，因此手机端蓝牙设备是个单例
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //API21以上的方法消息类
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+ the scanner and ScanCallback are used; older devices fall back to
            // mLeScanCallback and startLeScan.
            mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (mDeviceIDs != null) {
                        int rssi = result.getRssi();
                        BluetoothDevice device = result.getDevice();
                        List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
                        String deviceName = device.getName();
                        // A result counts only if the device has a name, advertises service UUIDs,
                        // and the first UUID equals SampleGattAttributes.Service_uuid; the name
                        // must also be one of the IDs requested by the current search.
                        if (deviceName != null && serviceUuids != null && SampleGattAttributes.Service_uuid.equals(serviceUuids.get(0).toString())) {
                            if (mDeviceIDs.contains(deviceName)) {
                                Log.d(TAG, "execute Scan found, device =" + deviceName);
                                BlueTooth blueTooth = new BlueTooth(deviceName, rssi, device.getAddress());
                                // contains and remove use BlueTooth.equals, so a repeat sighting
                                // replaces the older entry and the list keeps the latest rssi and
                                // address for each device.
                                if (!mBlueToothList.contains(blueTooth)) {
                                    mBlueToothList.add(blueTooth);
                                } else {
                                    mBlueToothList.remove(blueTooth);
                                    mBlueToothList.add(blueTooth);
                                }
                            }
                        }
                    }
                    super.onScanResult(callbackType, result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    Log.d(TAG, "execute batch Scan finished!");
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }

        //步骤3：创建线程，用于延时控制
        HandlerThread handlerThread = new HandlerThread("扫描蓝牙" + System.currentTimeMillis());
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()); //子线程的消息队列

        //步骤5：扫描时间到后停止扫描并回传结果
        mStopScanRunnable = () -> {
            Log.d(TAG, "stop Scan found!");
            mScanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBLEScanner.stopScan(mScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

            // The scan callback may still be adding entries, so the copy lets the sort and loop
            // run on a stable snapshot in BlueTooth's natural order.
            mTempList = new ArrayList<>(mBlueToothList);
            Collections.sort(mTempList);
            DeviceDTO device = null;
            List<DeviceDTO> results = new ArrayList<>();
            for (BlueTooth blueTooth : mTempList) {
                String id = blueTooth.getId();
                String address = blueTooth.getAddress();
                // Each matching DTO gets the sighted MAC written into it, which a later action or
                // config call can use to connect. device keeps the first match in sorted order.
                for (DeviceDTO dev : mDevices) {
                    if (dev.getId().equals(id)) {
                        dev.setMac(address);
                        results.add(dev);
                        if (device == null) {
                            device = dev;
                        }
                    }
                }
            }
            Log.d(TAG, "Scan found mBlueToothList=" + mBlueToothList.size());
            if (mCallbackContext != null) {
                // "searchs" answers with every match as a JSON array, even an empty one; "search"
                // answers with only the first match, or an error when nothing matched.
                if (ACTION_SEARCHS.equals(mCallAction)) {
                    mCallbackContext.success(JSON.toJSONString(results));
                } else {
                    if (device != null) {
                        mCallbackContext.success(JSON.toJSONString(device));
                    } else {
                        mCallbackContext.error("未找到门禁");
                    }
                }
            }

        };

        // Connect timeout: if no GATT disconnect has cleared mIsConnecting within
        // DISCONNECT_PERIOD, the service is closed and the waiting caller gets an error. Clearing
        // the callback afterwards keeps a late reply from answering it twice.
        mStopConnectRunnable = () -> {
            if (mBluetoothLeService != null && mIsConnecting) {
                Log.e(TAG, "execute stop connect now!");
                mBluetoothLeService.close();
                mIsConnected = false;
                if (mCallbackContext != null) {
                    mCallbackContext.error("蓝牙门禁开启失败");
                    mCallbackContext = null;
                }
            }
            mIsConnecting = false;
        };

        // BlueService
        Intent gattServiceIntent = new Intent(cordova.getActivity(), BluetoothLeService.class);
        cordova.getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerGattUpdateReceiver();
    }

    /**
     * On API 33+ the registration passes an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts
     * from other apps out of this receiver.
     */
    private void registerGattUpdateReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * DISCONNECT_PERIOD bounds one connect, send and reply cycle, in milliseconds. SCAN_PERIOD is
     * the scan length used when the seconds argument cannot be read.
     */
    private static final long DISCONNECT_PERIOD = 10_000;
    private static final long SCAN_PERIOD = 1000;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBLEScanner = null;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // When the service fails to initialize, the host activity is finished.
            if (!mBluetoothLeService.initialize()) {
                cordova.getActivity().finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Closes the service's connection before dropping the reference, so a later call never
            // reaches a dead binder through this field.
            mBluetoothLeService.close();
            mBluetoothLeService = null;
        }
    };

    private BluetoothLeService mBluetoothLeService;
    /**
     * The action of the latest execute call; the data-available branch reads it to choose the
     * success message. A GATT disconnect clears it.
     */
    private String mCallAction;

    private Runnable mStopScanRunnable;
    private Runnable mStopConnectRunnable;
    private ScanCallback mScanCallback = null;
    /**
     * Pre-Lollipop callback: it hands the raw scan record to the Cordova thread pool to be parsed,
     * then applies the same name, UUID and ID checks as the API 21+ callback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            (device, rssi, scanRecord) -> {
                cordova.getThreadPool().execute(() -> {
                    List<ParcelUuid> list = ScanRecordUtil.parseFromBytes(scanRecord).getServiceUuids();
                    String deviceName = device.getName();
                    if (deviceName != null && list != null && SampleGattAttributes.Service_uuid.equals(list.get(0).toString())) {
                        if (this.mDeviceIDs.contains(deviceName)) {
                            BlueTooth blueTooth = new BlueTooth(deviceName, rssi, device.getAddress());
                            if (!mBlueToothList.contains(blueTooth)) {
                                mBlueToothList.add(blueTooth);
                            } else {
                                mBlueToothList.remove(blueTooth);
                                mBlueToothList.add(blueTooth);
                            }
                        }
                    }
                });
            };
    /**
     * Blocks overlapping scans; set when a scan starts and cleared only by mStopScanRunnable.
     */
    private boolean mScanning = false;
    private Set<String> mDeviceIDs = new HashSet<>(); // 每次需要搜索的设备清单
    /**
     * Set when a command starts connecting; cleared by the GATT disconnect broadcast or by the
     * connect timeout.
     */
    private boolean mIsConnecting = false; //如果正在连接，就不允许再次连接

    /**
     * Entry point for JavaScript calls. The action and callback are stored in shared fields, so a
     * newer call takes over the reply of any operation still pending.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (mBluetoothAdapter == null) {
            Toast.makeText(this.cordova.getActivity(), "蓝牙功能不可用", Toast.LENGTH_LONG).show();
            cordova.getActivity().finish();
        }
        Log.d(TAG, "execute begin, action = " + action);
        mCallAction = action;
        this.mCallbackContext = callbackContext;
        // Clears the target device so a failed parse in action or config is reported as "no
        // device" and never reuses the previous one.
        mCallDevice = null;
        switch (action) {
            case ACTION_SEARCH:
            case ACTION_SEARCHS:
                return searchLeDevice(args, callbackContext);
            case ACTION_CONFIG:
                return configLeDevice(args, callbackContext);
            case ACTION_ACTION:
                return actionLeDevice(args, callbackContext);
            // Returning false makes Cordova report the action as invalid.
            default:
                return false;
        }
    }

    private List<DeviceDTO> mDevices;
    /**
     * Expects args[0] = scan seconds and args[1] = JSON array of DeviceDTO. It starts the scan and
     * schedules mStopScanRunnable, which sends the real answer later.
     */
    private boolean searchLeDevice(JSONArray args, final CallbackContext callbackContext) {
        // A fresh list for each search keeps sightings from an earlier scan out of this result.
        mBlueToothList = Collections.synchronizedList(new ArrayList<>());
        //步骤0：先进行初步鉴权
        boolean canScan = mBluetoothAdapter.isEnabled() && cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        this.mCallbackContext = callbackContext;
        long scanPeriod = SCAN_PERIOD;
        try {
            int seconds = args.getInt(0);
            // Example: args [3, [...]] gives 3 * 1000 = 3000 ms before the scan stops. If getInt
            // throws, the 1000 ms default stays.
            scanPeriod = seconds * 1000; //步骤4：扫描时间
            // If parsing throws, mDevices keeps whatever list it held from an earlier call.
            mDevices = JSON.parseObject( args.getJSONArray(1).toString(), new TypeReference<List<DeviceDTO>>() {
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mDevices == null || mDevices.isEmpty()) {
            callbackContext.error("没有任何可以开的门禁，请联系物业。");
            return true;
        }
        if (canScan && !mScanning) {
            // 每次进行搜索先重置要搜索的消息，要搜索的设备ID集合
            mDeviceIDs = new HashSet<>();
            List<ScanFilter> scanFilters = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (DeviceDTO device : mDevices) {
                    mDeviceIDs.add(device.getId());
                    if (device.getMac() != null && !device.getMac().isEmpty()) {
                        // Each filter built here has no criteria; the name and UUID matching
                        // happens in the scan callback.
                        ScanFilter scanFilter = new ScanFilter.Builder().build();
                        scanFilters.add(scanFilter);
                    }
                }
            } else {
                for (DeviceDTO device : mDevices) {
                    mDeviceIDs.add(device.getId());
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d(TAG, "execute start Scan now");
                mScanning = true;
                // Fetches the scanner again at scan time, in case the adapter was off during
                // initialize.
                mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // 扫描参数模式设置
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                //使用带参的搜索器
                mBLEScanner.startScan(scanFilters, scanSettings, mScanCallback);
            } else {
                mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            Log.d(TAG, "scanPeriod = " + scanPeriod);
            // The stop runnable is what ends the scan and replies, so this post must happen on
            // every started scan.
            mHandler.postDelayed(mStopScanRunnable, scanPeriod);
        } else {
            // While a scan is already running, nothing new starts. mCallbackContext now points at
            // this call, so it receives the running scan's result.
            if (!canScan) {
                if (mCallbackContext != null) {
                    mCallbackContext.error("扫描蓝牙需要定位权限，请先授予定位权限并且打开蓝牙。");
                }
                // Asks the user to turn Bluetooth on if it is off; the scan is not retried
                // afterwards.
                getBLEEnablePermission();
            }

        }
        return true;
    }


    private DeviceDTO mCallDevice;
    /**
     * Expects args[0] = command name and args[1] = DeviceDTO JSON with a MAC. The reply arrives
     * later from the GATT receiver or from the connect timeout.
     */
    private boolean actionLeDevice(JSONArray args, CallbackContext callbackContext, String... actions) {
        String cmd = "";
        try {
            cmd = args.getString(0);
            mCallDevice = JSON.parseObject(args.getJSONObject(1).toString(), DeviceDTO.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mCallDevice == null) {
            if (mCallbackContext != null) {
                mCallbackContext.error("未指定蓝牙门禁");
            }
            return true;
        }
        mCallCmd = cmd;
        // Each command sends the matching string stored in the device DTO; an unknown command or a
        // missing string leaves mSendBleMsg null and is refused.
        if (CMD_JOG.equals(cmd)) {
            mSendBleMsg = mCallDevice.getJog();
        } else if (CMD_OPEN.equals(cmd)) {
            mSendBleMsg = mCallDevice.getOpen();
        } else if (CMD_CLOSE.equals(cmd)) {
            mSendBleMsg = mCallDevice.getClose();
        } else if (CMD_RESET.equals(cmd)) {
            mSendBleMsg = mCallDevice.getReset();
        } else {
            mSendBleMsg = null;
        }

        // Only one connection runs at a time; a second request while mIsConnecting is set is
        // refused, not queued.
        if (mSendBleMsg == null || mIsConnecting) {
            if (mCallbackContext != null) {
                mCallbackContext.error(mIsConnecting ? "正忙,请稍候再试" : "无权执行该动作");
            }
        } else {
            mIsConnecting = true;
            Log.d(TAG, "actionLeDevice connect now1");
            // Only connects here; the message is sent once the service broadcasts that GATT
            // services were discovered.
            mBluetoothLeService.connect(mCallDevice.getMac());
            mHandler.postDelayed(mStopConnectRunnable, DISCONNECT_PERIOD);
        }
        return true;
    }

    private String mCallCmd;

    /**
     * Expects args[0] = command, args[1] = DeviceDTO JSON, args[2] = parameter. It builds a
     * configuration message and then connects the same way as actionLeDevice.
     */
    private boolean configLeDevice(JSONArray args, CallbackContext callbackContext, String... actions) {
        String cmd = "";
        String param = "";
        try {
            cmd = args.getString(0);
            mCallDevice = JSON.parseObject(args.getJSONObject(1).toString(), DeviceDTO.class);
            param = args.getString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (mCallDevice == null) {
                mCallbackContext.error("未指定蓝牙门禁");
                return true;
            }
            this.mCallCmd = cmd;
            if (CMD_JOG.equals(cmd)) {
                // Example: command open with param "12345" sends getOpen() + "A12345$"; jog uses
                // "C" and close uses "B" in the same place.
                if (param == null || param.length() != 5) {
                    mCallbackContext.error("参数错误,请输入5个可见字符");
                    return true;
                } else {
                    mSendBleMsg = mCallDevice.getJog() + "C" + param + "$";
                }
            } else if (CMD_OPEN.equals(cmd)) {
                if (param == null || param.length() != 5) {
                    mCallbackContext.error("参数错误,请输入5个可见字符");
                    return true;
                } else {
                    mSendBleMsg = mCallDevice.getOpen() + "A" + param + "$";
                }
            } else if (CMD_CLOSE.equals(cmd)) {
                if (param == null || param.length() != 5) {
                    mCallbackContext.error("参数错误,请输入5个可见字符");
                    return true;
                } else {
                    mSendBleMsg = mCallDevice.getClose() + "B" + param + "$";
                }
            } else if (SET_INTERVAL.equals(cmd)) {
                // Example: param "5" sends "RLOFF5"; param "120" sends "RLDD120#". Any other
                // length is rejected.
                if (param == null || !(param.length() == 1 || param.length() == 3)) {
                    mCallbackContext.error("参数错误,输入字符数0-9或000-999");
                    return true;
                } else if (param.length() == 1) {
                    mSendBleMsg = MSG_SET_INTERVAL_SHORT + param;
                } else {
                    mSendBleMsg = MSG_SET_INTERVAL_LONG + param + "#";
                }
            } else {
                mSendBleMsg = null;
            }

            // The same busy and no-message checks as actionLeDevice; the connect timeout also
            // applies here.
            if (mSendBleMsg == null || mIsConnecting) {
                mCallbackContext.error(mIsConnecting ? "正忙,请稍候再试" : "无权执行该动作");
            } else {
                mIsConnecting = true;
                Log.d(TAG, "actionLeDevice connect now2");
                mBluetoothLeService.connect(mCallDevice.getMac());
                mHandler.postDelayed(mStopConnectRunnable, DISCONNECT_PERIOD);
            }
        } catch (Exception e) {
            if (mCallDevice == null) {
                mCallbackContext.error("蓝牙门禁开启失败");
            }
        }
        return true;
    }

    /**
     * Opens the system prompt to enable Bluetooth only when it is off; the answer arrives in
     * onActivityResult.
     */
    private void getBLEEnablePermission() {
        if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            cordova.startActivityForResult(this, intent, REQUEST_ENABLE_BT);
        }
    }

    private void getLocationPermission() {
        cordova.requestPermissions(this, REQUEST_LOCATION, PERMISSIONS_LOCATION);
    }

    /**
     * Only grantResults[0], which matches the first entry of PERMISSIONS_LOCATION, decides which
     * toast appears; nothing is retried.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(cordova.getActivity(), "安卓6.0及以上扫描蓝牙需要定位权限。授予该权限方可进行蓝牙操作。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(cordova.getActivity(), "安卓6.0及以上扫描蓝牙需要定位权限。感谢你授予权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only shows a toast; a search refused earlier must be called again by the caller.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(cordova.getActivity(), "打开蓝牙成功。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(cordova.getActivity(), "拒绝打开蓝牙,将无法打开门禁。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //BLE API
    //处理蓝牙服务发出的连接状态与数据广播
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Drives the command cycle from BluetoothLeService broadcasts, delivered on the activity's
        // main thread: services discovered sends, data available replies, disconnect resets state.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver, action=" + action);
            if (null == action) return;
            switch (action) {
                case ACTION_GATT_CONNECTED:
                    Log.d(TAG, "ACTION_GATT_CONNECTED!");
                    break;
                // Resets every per-command field and cancels the timeout, so the next command can
                // connect and a late timeout cannot report a failure.
                case ACTION_GATT_DISCONNECTED:
                    Log.d(TAG, "ACTION_GATT_DISCONNECTED!");
                    mIsConnected = false;
                    mIsConnecting = false;
                    mHandler.removeCallbacks(mStopConnectRunnable);
                    mConnectedBlueTooth = null;
                    mCallAction = null;
                    mCallDevice = null;
                    break;
                case ACTION_GATT_SERVICES_DISCOVERED:
                    Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED!");
                    displayGattServices(mBluetoothLeService.getSupportedGattServices());
                    // The message is nulled after sending, so a repeated discovery broadcast
                    // during the same connection does not send it twice.
                    if (mSendBleMsg != null) {
                        //3.发送动作
                        mBluetoothLeService.sendMessage(mSendBleMsg);
                        mSendBleMsg = null;
                    }
                    break;
                case ACTION_DATA_AVAILABLE:
                    Log.d(TAG, "ACTION_DATA_AVAILABLE!");
                    mIsConnected = true;
                    // A disconnect is requested once any reply arrives; the resulting DISCONNECTED
                    // broadcast is what clears mIsConnecting.
                    mBluetoothLeService.disconnect();
                    //接收到Service这个结果后，断开蓝牙连接，触发Gatt_disconnected事件
                    //处理交流
                    if (mCallbackContext != null) {
                        String msg = "";
                        String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                        // The message depends on both the stored action and the command. If data
                        // is null, or the action is neither action nor config, msg stays empty but
                        // success is still sent.
                        if (ACTION_ACTION.equals(mCallAction)) {
                            if (data != null) {
                                if (CMD_JOG.equals(mCallCmd)) {
                                    msg = "点动成功";
                                } else if (CMD_CLOSE.equals(mCallCmd)) {
                                    msg = "常闭成功";
                                } else if (CMD_OPEN.equals(mCallCmd)) {
                                    msg = "常开成功";
                                } else if (CMD_RESET.equals(mCallCmd)) {
                                    msg = "重置成功";
                                } else {
                                    msg = "动作失败";
                                }
                                Log.d(TAG, "msg= " + data);
                            }
                        } else if (ACTION_CONFIG.equals(mCallAction)) {
                            if (data != null) {
                                if (CMD_JOG.equals(mCallCmd)) {
                                    msg = "点动密码修改成功";
                                } else if (CMD_CLOSE.equals(mCallCmd)) {
                                    msg = "常闭密码修改成功";
                                } else if (CMD_OPEN.equals(mCallCmd)) {
                                    msg = "常开密码修改成功";
                                } else if (SET_INTERVAL.equals(mCallCmd)) {
                                    msg = "点动时长设置成功";
                                } else {
                                    msg = "配置失败";
                                }
                                Log.d(TAG, "msg= " + data);
                            }
                        }
                        mCallbackContext.success(msg);
                        // Clearing the callback lets the caller be answered only once, even if the
                        // timeout or another broadcast fires later.
                        mCallbackContext = null;
                    }
                    break;
            }
        }
    };


    /**
     * When the service reports a status of at least 2 and mIsConnected is set, enable_RC_ble(true)
     * is called twice, 100 ms apart. The sleep blocks the thread that delivered the broadcast.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        if (gattServices.size() > 0) {
            if (mBluetoothLeService.get_connected_status(gattServices) >= 2 && mIsConnected) {
                mBluetoothLeService.enable_RC_ble(true);
                try {
                    Thread.sleep(100);//阻断当前线程
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mBluetoothLeService.enable_RC_ble(true);
            }
        }
    }

    //本地数据
    private BlueTooth mConnectedBlueTooth;
    /**
     * Becomes true only when a data reply arrives; cleared on disconnect, timeout, pause and
     * destroy.
     */
    private boolean mIsConnected = false;
    /**
     * The pending command string built by action or config, consumed by the services-discovered
     * branch.
     */
    private String mSendBleMsg;

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Registers again after onPause unregistered the receiver, so GATT broadcasts reach the
        // plugin while it is in the foreground.
        registerGattUpdateReceiver();
    }

    //回收蓝牙
    @Override
    public void onPause(boolean multitasking) {
        // Drops an open connection and stops listening while in the background; the try block
        // absorbs the exception thrown when the receiver is not registered.
        super.onPause(multitasking);
        if (mIsConnected) {
            mBluetoothLeService.disconnect();
            mIsConnected = false;
        }
        try {
            cordova.getActivity().unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            // 接收器未注册时忽略
        }
    }

    //销毁蓝牙
    @Override
    public void onDestroy() {
        // Removing both runnables before quitting the looper keeps a pending stop or timeout from
        // running against a torn-down plugin.
        super.onDestroy();
        if (mIsConnected) {
            mBluetoothLeService.disconnect();
            mIsConnected = false;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mStopScanRunnable);
            mHandler.removeCallbacks(mStopConnectRunnable);
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
        try {
            // unbindService throws when the service is not bound, which the catch absorbs.
            cordova.getActivity().unbindService(mServiceConnection);
            mBluetoothLeService = null;
        } catch (Exception e) {
            // 服务未绑定时忽略
        }
    }

    /**
     * The receiver only handles intents whose action equals one of these four strings.
     */
    static final String ACTION_GATT_CONNECTED = "org.apache.cordova.busll.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "org.apache.cordova.busll.ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_SERVICES_DISCOVERED =
            "org.apache.cordova.busll.ACTION_GATT_SERVICES_DISCOVERED";
    static final String ACTION_DATA_AVAILABLE = "org.apache.cordova.busll.ACTION_DATA_AVAILABLE";

    /**
     * Builds the filter used by every registration of mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }


}
