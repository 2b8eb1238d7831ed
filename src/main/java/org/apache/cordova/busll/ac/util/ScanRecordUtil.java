/*
 * Walks the advertisement's length-type-data fields and collects every service UUID from the 16-,
 * 32- and 128-bit UUID field types, ignoring all other fields. Short UUIDs are placed inside the
 * Bluetooth base UUID. Parsing stops at a zero length byte, as in trailing padding, or at a field
 * that runs past the end; either way, UUIDs already found are kept.
 */
package org.apache.cordova.busll.ac.util;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 解析 API 21 以下 onLeScan 回传的原始广播数据（长度/类型结构）
 */
public class ScanRecordUtil {
    //蓝牙基础 UUID 00000000-0000-1000-8000-00805f9b34fb
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805f9b34fbL;

    private final List<ParcelUuid> mServiceUuids;

    private ScanRecordUtil(List<ParcelUuid> serviceUuids) {
        mServiceUuids = serviceUuids;
    }

    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        List<ParcelUuid> uuids = new ArrayList<>();
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            // The length byte counts the type byte plus the data, so the bytes 02 01 06 form a
            // two-byte field of type 01 with data 06.
            int length = scanRecord[pos++] & 0xFF;
            if (length == 0 || pos + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos] & 0xFF;
            //0x02,0x03：16位；0x04,0x05：32位；0x06,0x07：128位服务 UUID
            int size = type >= 0x02 && type <= 0x07 ? new int[]{2, 4, 16}[(type - 2) / 2] : 0;
            // UUIDs start after the type byte, and the bound drops any trailing partial UUID.
            for (int i = pos + 1; size > 0 && i + size <= pos + length; i += size) {
                // A 128-bit UUID is stored least significant byte first, so its last 8 bytes form
                // the most significant half.
                uuids.add(size == 16
                        ? new ParcelUuid(new UUID(littleEndian(scanRecord, i + 8, 8), littleEndian(scanRecord, i, 8)))
                        : new ParcelUuid(new UUID(BASE_UUID_MSB | littleEndian(scanRecord, i, size) << 32, BASE_UUID_LSB)));
            }
            pos += length;
        }
        // Gives null rather than an empty list when no UUID field was found, so callers of
        // getServiceUuids must check for null.
        return new ScanRecordUtil(uuids.isEmpty() ? null : uuids);
    }

    /**
     * Reads size bytes starting at offset, least significant first, so bytes 0x0d 0x18 give
     * 0x180d.
     */
    private static long littleEndian(byte[] bytes, int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = value << 8 | (bytes[offset + i] & 0xFF);
        }
        return value;
    }
}
