/*
 * Stand-in for the part of the com.felhr.usbserial library (UsbSerial) that the app calls; the
 * library is not served by Maven Central. Own code: line settings and the read callback.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    /**
     * Only these line and flow values exist here. The library's interface also defines other data
     * bits, stop bits, parities and flow-control modes.
     */
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    /** Receives each run of bytes read from the device. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
