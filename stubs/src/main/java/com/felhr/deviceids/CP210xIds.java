/* Stand-in for com.felhr.deviceids.CP210xIds (UsbSerial library): Silicon Labs CP210x ids. */
package com.felhr.deviceids;

public final class CP210xIds {
    private static final int[][] IDS = {
        {0x10C4, 0xEA60}, {0x10C4, 0xEA61}, {0x10C4, 0xEA63}, {0x10C4, 0xEA70},
        {0x10C4, 0xEA71}, {0x10C4, 0xEA80}
    };

    private CP210xIds() {}

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return Ids.contains(IDS, vendorId, productId);
    }
}
