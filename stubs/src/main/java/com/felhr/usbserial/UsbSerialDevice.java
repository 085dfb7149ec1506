/*
 * Stand-in for com.felhr.usbserial.UsbSerialDevice of the UsbSerial library, which Maven Central
 * does not serve. Own code with only the members the app calls: it claims the serial interface of
 * a USB device, finds its bulk endpoints, sets the line (CDC ACM and PL2303 class requests,
 * CP210x, FTDI and CH34x vendor requests), writes with bulk transfers, and runs a reader thread
 * that queues one USB request a packet long and hands each packet's bytes to the read callback.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.felhr.deviceids.CH34xIds;
import com.felhr.deviceids.CP210xIds;
import com.felhr.deviceids.FTDISioIds;
import com.felhr.deviceids.PL2303Ids;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private enum Chip { CDC, PL2303, CP210X, FTDI, CH34X }

    private static final int TIMEOUT = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private final int interfaceIndex;
    private final Chip chip;
    private UsbInterface dataInterface;
    private UsbInterface controlInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private volatile UsbReadCallback callback;
    private volatile boolean running;
    private Thread reader;
    private volatile UsbRequest readRequest;
    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex, Chip chip) {
        this.device = device;
        this.connection = connection;
        this.interfaceIndex = interfaceIndex;
        this.chip = chip;
    }

    /** A driver for the device's chip, or the CDC ACM driver; null when neither fits. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex) {
        int vid = device.getVendorId();
        int pid = device.getProductId();
        Chip chip;
        if (FTDISioIds.isDeviceSupported(device)) chip = Chip.FTDI;
        else if (CP210xIds.isDeviceSupported(vid, pid)) chip = Chip.CP210X;
        else if (PL2303Ids.isDeviceSupported(vid, pid)) chip = Chip.PL2303;
        else if (CH34xIds.isDeviceSupported(vid, pid)) chip = Chip.CH34X;
        else if (isCdcDevice(device)) chip = Chip.CDC;
        else return null;
        return new UsbSerialDevice(device, connection, interfaceIndex, chip);
    }

    /** True when the device has a CDC data interface. */
    public static boolean isCdcDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) return true;
        }
        return false;
    }

    public boolean open() {
        if (connection == null) return false;
        if (interfaceIndex >= 0 && interfaceIndex < device.getInterfaceCount()) {
            dataInterface = device.getInterface(interfaceIndex);
        } else {
            for (int i = 0; i < device.getInterfaceCount() && dataInterface == null; i++) {
                UsbInterface iface = device.getInterface(i);
                if (hasBulkPair(iface)) dataInterface = iface;
            }
        }
        if (dataInterface == null || !hasBulkPair(dataInterface)) return false;
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = dataInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = ep;
            else outEndpoint = ep;
        }
        controlInterface = dataInterface;
        if (chip == Chip.CDC) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = device.getInterface(i);
                    break;
                }
            }
        }
        if (!connection.claimInterface(dataInterface, true)) return false;
        if (controlInterface != dataInterface) connection.claimInterface(controlInterface, true);
        initChip();
        setLine();
        running = true;
        reader = new Thread(this::readLoop, "UsbSerialReader");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private static boolean hasBulkPair(UsbInterface iface) {
        boolean in = false, out = false;
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = true;
            else out = true;
        }
        return in && out;
    }

    private int control(int requestType, int request, int value, int index, byte[] data) {
        return connection.controlTransfer(requestType, request, value, index, data, data == null ? 0 : data.length, TIMEOUT);
    }

    private void initChip() {
        int index = controlInterface.getId();
        switch (chip) {
            case CP210X:
                control(0x41, 0x00, 0x0001, index, null);          // IFC_ENABLE
                control(0x41, 0x07, 0x0303, index, null);          // SET_MHS: DTR and RTS on
                break;
            case FTDI:
                control(0x40, 0x00, 0x0000, 0, null);              // reset
                control(0x40, 0x01, 0x0303, 0, null);              // modem control: DTR and RTS on
                break;
            case CH34X:
                control(0x40, 0xA1, 0x0000, 0, null);              // serial init
                control(0x40, 0xA4, ~0x60 & 0xFFFF, 0, null);      // handshake: DTR and RTS on
                break;
            default:
                control(0x21, 0x22, 0x0003, index, null);          // SET_CONTROL_LINE_STATE: DTR and RTS
                break;
        }
    }

    private void setLine() {
        if (connection == null || controlInterface == null) return;
        int index = controlInterface.getId();
        switch (chip) {
            case CP210X: {
                byte[] rate = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
                control(0x41, 0x1E, 0, index, rate);                // SET_BAUDRATE
                control(0x41, 0x03, (dataBits << 8) | (parity << 4) | (stopBits == 2 ? 2 : 0), index, null);
                break;
            }
            case FTDI: {
                // 3 MHz base clock with 1/8 steps, the eighths coded as FTDI's sub-integer bits
                int divisor = (3000000 * 8 + baudRate / 2) / baudRate;
                int[] fraction = {0, 3, 2, 4, 1, 5, 6, 7};
                int encoded = (divisor >> 3) | (fraction[divisor & 7] << 14);
                control(0x40, 0x03, encoded & 0xFFFF, (encoded >> 16) & 0xFFFF, null);
                control(0x40, 0x04, dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11), 0, null);
                break;
            }
            case CH34X: {
                int factor = 1532620800 / baudRate;
                int divisor = 3;
                while (factor > 0xFFF0 && divisor > 0) {
                    factor >>= 3;
                    divisor--;
                }
                factor = 0x10000 - factor;
                control(0x40, 0x9A, 0x1312, (factor & 0xFF00) | divisor, null);
                control(0x40, 0x9A, 0x0F2C, factor & 0xFF, null);
                control(0x40, 0x9A, 0x2518, 0xC0 | (dataBits - 5) | (stopBits == 2 ? 0x04 : 0), null);
                break;
            }
            default: {
                // CDC SET_LINE_CODING: rate (LE), stop bits (0 = 1), parity, data bits
                byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                        (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
                control(0x21, 0x20, 0, index, coding);
                break;
            }
        }
    }

    private void readLoop() {
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) return;
        readRequest = request;
        int size = Math.max(inEndpoint.getMaxPacketSize(), 1);
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (running) {
            buffer.clear();
            if (!request.queue(buffer, size)) break;
            UsbRequest done = connection.requestWait();
            if (done == null || !running) break;
            int n = buffer.position();
            if (n <= 0) continue;
            byte[] data = chip == Chip.FTDI ? stripFtdiStatus(buffer.array(), n) : Arrays.copyOf(buffer.array(), n);
            UsbReadCallback cb = callback;
            if (cb != null && data.length > 0) cb.onReceivedData(data);
        }
        readRequest = null;
        request.close();
    }

    /** FTDI chips put two status bytes at the start of every packet. */
    private byte[] stripFtdiStatus(byte[] buffer, int n) {
        int packet = inEndpoint.getMaxPacketSize();
        byte[] out = new byte[n];
        int len = 0;
        for (int start = 0; start < n; start += packet) {
            int end = Math.min(start + packet, n);
            for (int i = start + 2; i < end; i++) out[len++] = buffer[i];
        }
        return Arrays.copyOf(out, len);
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLine();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLine();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLine();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLine();
    }

    /** Only "off" is offered, which needs no request. */
    public void setFlowControl(int flowControl) {
    }

    public int read(UsbReadCallback callback) {
        this.callback = callback;
        return 0;
    }

    /**
     * Each chunk of at most 16384 bytes is sent at once on the caller's thread, and the
     * bulkTransfer result is ignored. The library instead puts the bytes in a buffer that its own
     * write thread drains.
     */
    public void write(byte[] data) {
        if (outEndpoint == null) return;
        for (int offset = 0; offset < data.length; offset += 16384) {
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(offset + 16384, data.length));
            connection.bulkTransfer(outEndpoint, chunk, chunk.length, TIMEOUT);
        }
    }

    /**
     * Stops the reader and releases the claimed interfaces, but the connection stays open. The
     * library's close also closes the UsbDeviceConnection.
     */
    public void close() {
        running = false;
        UsbRequest request = readRequest;
        if (request != null) request.cancel();
        if (reader != null) {
            try {
                reader.join(500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (dataInterface != null) connection.releaseInterface(dataInterface);
        if (controlInterface != null && controlInterface != dataInterface) connection.releaseInterface(controlInterface);
    }
}
