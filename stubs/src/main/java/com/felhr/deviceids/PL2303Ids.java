/* Stand-in for com.felhr.deviceids.PL2303Ids (UsbSerial library): Prolific PL2303 ids. */
package com.felhr.deviceids;

public final class PL2303Ids {
    /**
     * Only Prolific's own pairs are listed, while the library's table also lists other vendors'
     * devices.
     */
    private static final int[][] IDS = {
        {0x067B, 0x2303}, {0x067B, 0x23A3}, {0x067B, 0x23B3}, {0x067B, 0x23C3},
        {0x067B, 0x23D3}, {0x067B, 0x23E3}
    };

    private PL2303Ids() {}

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return Ids.contains(IDS, vendorId, productId);
    }
}
