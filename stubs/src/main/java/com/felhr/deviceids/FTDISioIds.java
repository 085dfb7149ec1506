/* Stand-in for com.felhr.deviceids.FTDISioIds (UsbSerial library): FTDI chip ids. */
package com.felhr.deviceids;

import android.hardware.usb.UsbDevice;

public final class FTDISioIds {
    /**
     * These six pairs are far fewer than the library's table, which also lists other vendors'
     * FTDI-based devices.
     */
    private static final int[][] IDS = {
        {0x0403, 0x6001}, {0x0403, 0x6006}, {0x0403, 0x6010}, {0x0403, 0x6011},
        {0x0403, 0x6014}, {0x0403, 0x6015}
    };

    private FTDISioIds() {}

    public static boolean isDeviceSupported(UsbDevice device) {
        return Ids.contains(IDS, device.getVendorId(), device.getProductId());
    }
}
