/* Stand-in for com.felhr.deviceids.CH34xIds (UsbSerial library): WCH CH340/CH341 ids. */
package com.felhr.deviceids;

public final class CH34xIds {
    /**
     * Only Silicon Labs' own pairs are listed, while the library's table also lists many other
     * vendors' devices.
     */
    private static final int[][] IDS = {
        {0x1A86, 0x7523}, {0x1A86, 0x7522}, {0x1A86, 0x5523}, {0x4348, 0x5523}
    };

    private CH34xIds() {}

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return Ids.contains(IDS, vendorId, productId);
    }
}
