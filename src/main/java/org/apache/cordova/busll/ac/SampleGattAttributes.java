/*
 * Holds the UUID strings that the GATT code compares against and parses: the door service, its
 * write and notify characteristics, and the descriptor that switches notifications.
 */
package org.apache.cordova.busll.ac;

/**
 * 门禁控制器的 GATT 服务与特征 UUID
 */
public class SampleGattAttributes {
    //门禁服务
    public static final String Service_uuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
    //写入命令的特征
    public static final String Characteristic_uuid_TX = "0000ffe1-0000-1000-8000-00805f9b34fb";
    //门禁应答（通知）的特征
    public static final String Characteristic_uuid_RC = "0000ffe2-0000-1000-8000-00805f9b34fb";
    /**
     * This is the descriptor on the notify characteristic that enable_RC_ble writes to turn the
     * door's notifications on or off.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
