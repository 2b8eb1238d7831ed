/*
 * Feeds hand-built advertisement bytes to ScanRecordUtil.parseFromBytes. The cases are one 128-bit
 * UUID field followed by a name and zero padding, one list of two 16-bit UUIDs, and one
 * advertisement with no UUID field, whose result is null rather than an empty list.
 */
package org.apache.cordova.busll.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import java.util.List;

import org.apache.cordova.busll.ac.util.ScanRecordUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordUtilTest {
    @Test
    public void parsesTheServiceUuidFieldsOfAnAdvertisement() {
        // The field 17,7 holds 16 UUID bytes, least significant first, so they read in reverse
        // against the expected string; the trailing zero length ends the parse.
        byte[] nameAnd128Bit = {2, 1, 6, 17, 7, (byte) 0x9e, (byte) 0xca, (byte) 0xdc, 0x24, 0x0e, (byte) 0xe5, (byte) 0xa9, (byte) 0xe0,
                (byte) 0x93, (byte) 0xf3, (byte) 0xa3, (byte) 0xb5, 0x01, 0x00, 0x40, 0x6e, 5, 9, 'd', 'o', 'o', 'r', 0, 0, 0, 0};
        assertEquals(List.of(ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")),
                ScanRecordUtil.parseFromBytes(nameAnd128Bit).getServiceUuids());

        // The field 5,3 is type 03 with four data bytes, holding two UUIDs each low byte first; 0d
        // 18 gives 180d.
        byte[] sixteenBitList = {2, 1, 6, 5, 3, 0x0d, 0x18, (byte) 0xe0, (byte) 0xff};
        assertEquals(List.of(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"), ParcelUuid.fromString(SampleGattAttributes.Service_uuid)),
                ScanRecordUtil.parseFromBytes(sixteenBitList).getServiceUuids());

        assertNull(ScanRecordUtil.parseFromBytes(new byte[]{2, 1, 6, 5, 9, 'd', 'o', 'o', 'r', 0, 0}).getServiceUuids());
    }
}
