/*
 * Stand-in for WCH's CH34x USB-serial driver, which no registry serves, together with the device on
 * its line: a soil sensor that answers Modbus "read input registers" frames. Only the members the
 * app calls, and plug(), with which the start and the tests plug a sensor in or out.
 */
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

public class CH34xUARTDriver {

    // The plugged sensor's input registers, or null when none is plugged.
    private static volatile int[] registers;
    private static volatile boolean allowed;

    private final Context context;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile boolean open;
    private int baudRate;
    private byte dataBit;
    private byte parity;

    /**
     * The manager and the permission action are ignored here; the real driver uses them to find
     * the device and to request USB permission.
     */
    public CH34xUARTDriver(UsbManager manager, Context context, String permissionAction) {
        this.context = context;
    }

    /**
     * Plugs in a sensor holding these registers (humidity x10, temperature x10, conductivity, pH x10,
     * N, P, K, salt), which the app may use only when allowed; null unplugs it.
     */
    public static void plug(int[] sensorRegisters, boolean permissionGranted) {
        allowed = permissionGranted;
        registers = sensorRegisters;
    }

    public boolean UsbFeatureSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public int ResumeUsbList() {
        if (registers == null) {
            return -1;
        }
        if (!allowed) {
            return -2;
        }
        open = true;
        return 0;
    }

    public int ResumeUsbPermission() {
        return registers != null && !allowed ? -2 : 0;
    }

    public boolean isConnected() {
        return open;
    }

    public boolean UartInit() {
        return open;
    }

    /**
     * stopBit and flowControl are ignored here, while the real driver programs them into the chip.
     */
    public boolean SetConfig(int baud, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        if (!open) {
            return false;
        }
        this.baudRate = baud;
        this.dataBit = dataBit;
        this.parity = parity;
        return true;
    }

    public int WriteData(byte[] buf, int length) {
        int[] regs = registers;
        if (!open || regs == null) {
            return -1;
        }
        // The frame goes straight to the emulated sensor and its reply is queued at once, where
        // the real driver sends it over USB.
        answer(regs, buf, length);
        return length;
    }

    // The sensor's side: it listens at 9600 8N1 and answers function 0x04 without checking the CRC.
    private void answer(int[] regs, byte[] frame, int length) {
        if (baudRate != 9600 || dataBit != 8 || parity != 0 || length != 8 || frame[1] != 0x04) {
            return;
        }
        int start = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        int count = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
        if (start + count > regs.length) {
            return;
        }
        byte[] reply = new byte[5 + 2 * count];
        reply[0] = frame[0];
        reply[1] = 0x04;
        reply[2] = (byte) (2 * count);
        for (int i = 0; i < count; i++) {
            reply[3 + 2 * i] = (byte) (regs[start + i] >> 8);
            reply[4 + 2 * i] = (byte) regs[start + i];
        }
        int crc = 0xFFFF;
        for (int i = 0; i < reply.length - 2; i++) {
            crc ^= reply[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        reply[reply.length - 2] = (byte) crc;
        reply[reply.length - 1] = (byte) (crc >> 8);
        synchronized (pending) {
            pending.write(reply, 0, reply.length);
        }
    }

    public int ReadData(byte[] buf, int length) {
        synchronized (pending) {
            byte[] bytes = pending.toByteArray();
            if (bytes.length > 0) {
                int n = Math.min(length, bytes.length);
                System.arraycopy(bytes, 0, buf, 0, n);
                pending.reset();
                pending.write(bytes, n, bytes.length - n);
                return n;
            }
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    public void CloseDevice() {
        open = false;
        synchronized (pending) {
            pending.reset();
        }
    }
}
