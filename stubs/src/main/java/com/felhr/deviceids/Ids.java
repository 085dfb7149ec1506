/*
 * Stand-in for the com.felhr.deviceids tables of the UsbSerial library (not served by Maven
 * Central): vendor/product id pairs of the USB serial chips.
 */
package com.felhr.deviceids;

final class Ids {
    private Ids() {}

    static boolean contains(int[][] table, int vendorId, int productId) {
        for (int[] ids : table) {
            if (ids[0] == vendorId && ids[1] == productId) return true;
        }
        return false;
    }
}
