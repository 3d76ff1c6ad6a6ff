/*
 * Finds, connects to and scans for Bluetooth printers, reporting each outcome through a Listener,
 * and lays out receipt text for 32 or 44 columns. start() must run after setListener and before
 * getDevices or scan, since those use the adapter it stores. connect() fills the socket that
 * disconnect() closes, and scan() registers a receiver that close() removes. The static formatters
 * build on wrap, centre and row and return newline-separated strings.
 */
package utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/** A receipt printer on Bluetooth's serial port profile, and the ESC/POS text layout of its two paper widths. */
@SuppressLint("MissingPermission")
public class BluetoothPrinter {
    /**
     * The serial port profile's service UUID, used to open the RFCOMM socket.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Columns of a 58 mm and of an 80 mm receipt. */
    private static final int COLUMNS = 32;
    private static final int WIDE_COLUMNS = 44;

    private Listener listener;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    /**
     * The context the scan receiver was registered with, kept so that close() unregisters it from
     * that same context.
     */
    private Context scanContext;
    private BroadcastReceiver scanReceiver;

    public interface Listener {
        void onNotSupported();

        void onPermissionMissing();

        void onBluetoothDisabled();

        void onReady(BluetoothAdapter adapter);

        void onScanPermissionMissing();

        void onConnecting();

        void onConnected(BluetoothSocket socket);

        void onConnectFailed(BluetoothDevice device, IOException e);
    }

    public interface DeviceFound {
        void onFound(BluetoothDevice device);
    }

    public static class Commands {
        public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
        public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        public static final byte[] SIZE_NORMAL = {0x1D, 0x21, 0x00};
        public static final byte[] SIZE_DOUBLE_HEIGHT = {0x1D, 0x21, 0x01};
        public static final byte[] SIZE_DOUBLE = {0x1D, 0x21, 0x11};
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Checks in order: no adapter, missing connect permission on Android 12 and later, then
     * Bluetooth off; exactly one listener method is called. The adapter is stored even when
     * unsupported, as null.
     */
    public void start(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.onNotSupported();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionMissing();
        } else if (!adapter.isEnabled()) {
            listener.onBluetoothDisabled();
        } else {
            listener.onReady(adapter);
        }
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /** The paired devices. */
    public ArrayList<BluetoothDevice> getDevices() {
        // Copies the bonded set into a list; adapter is null unless start() found one, so this
        // needs a start() that reached the adapter.
        return new ArrayList<>(adapter.getBondedDevices());
    }

    /** Reports onConnecting, then connects off the main thread and reports onConnected or onConnectFailed. */
    public void connect(BluetoothDevice device) {
        listener.onConnecting();
        // The socket's connect() blocks, hence the thread; the listener methods below run on that
        // thread, not the main thread.
        new Thread(() -> {
            try {
                BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                newSocket.connect();
                // The field is set only after a successful connect, so disconnect() never closes a
                // socket that failed to open.
                socket = newSocket;
                listener.onConnected(newSocket);
            } catch (IOException e) {
                listener.onConnectFailed(device, e);
            }
        }).start();
    }

    /** Starts discovery; each device found is handed to found until close(). */
    public void scan(Context context, DeviceFound found) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            listener.onScanPermissionMissing();
            return;
        }
        // Only the first scan after close() registers a receiver; later calls reuse it, so the
        // first found callback keeps receiving devices.
        if (scanReceiver == null) {
            scanContext = context;
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) found.onFound(device);
                }
            };
            context.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }
        // Cancelling a running discovery first makes each call start a fresh one.
        if (adapter.isDiscovering()) adapter.cancelDiscovery();
        adapter.startDiscovery();
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // Cleared even if close throws, so repeated calls do nothing.
            socket = null;
        }
    }

    /** Stops a scan and drops its receiver. */
    public void close() {
        if (scanReceiver != null) {
            scanContext.unregisterReceiver(scanReceiver);
            scanReceiver = null;
            scanContext = null;
        }
        // Discovery is cancelled even when no receiver was registered; the null check covers a
        // printer whose start() never ran.
        if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
    }

    /** Text centred on a 58 mm line, wrapped to more lines when longer. */
    public static String formatLine(String text) {
        // Example: "Total" (5 characters) gets (32 - 5) / 2 = 13 leading spaces; no trailing
        // spaces are added.
        return centre(wrap(text, COLUMNS), COLUMNS);
    }

    /** A label and its value on one 58 mm line, or the label's lines then the value right-aligned when they don't fit. */
    public static String formatRow(String label, String value) {
        return row(label, value, COLUMNS);
    }

    public static String formatWideLine(String text, boolean centred) {
        String lines = wrap(text, WIDE_COLUMNS);
        return centred ? centre(lines, WIDE_COLUMNS) : lines;
    }

    public static String formatWideText(String text) {
        return wrap(text, WIDE_COLUMNS);
    }

    public static String formatWideRow(String label, String value) {
        return row(label, value, WIDE_COLUMNS);
    }

    private static String row(String label, String value, int columns) {
        // The +1 keeps at least one space between label and value. Example: "Price" and "Rp
        // 20.500" need 5 + 1 + 9 = 15 ≤ 32, so 18 spaces go between them.
        if (label.length() + 1 + value.length() <= columns) {
            return label + spaces(columns - label.length() - value.length()) + value + "\n";
        }
        // Too long for one line: first the label's wrapped lines, then each wrapped value line
        // padded on the left so it ends at the last column.
        StringBuilder builder = new StringBuilder(wrap(label, columns)).append("\n");
        for (String line : wrap(value, columns).split("\n")) {
            builder.append(spaces(columns - line.length())).append(line).append("\n");
        }
        return builder.toString();
    }

    /** Breaks text into lines of at most columns characters, at spaces where it can. */
    private static String wrap(String text, int columns) {
        StringBuilder builder = new StringBuilder();
        String rest = text.trim();
        while (rest.length() > columns) {
            // The last space at index columns or before, so the piece before it fits; cut ≤ 0
            // means no usable space, and the word is broken hard at columns, e.g. a 40-letter word
            // on 32 columns gives 32 then 8.
            int cut = rest.lastIndexOf(' ', columns);
            if (cut <= 0) cut = columns;
            builder.append(rest.substring(0, cut).trim()).append("\n");
            rest = rest.substring(cut).trim();
        }
        return builder.append(rest).toString();
    }

    private static String centre(String lines, int columns) {
        StringBuilder builder = new StringBuilder();
        // Limit -1 keeps trailing empty lines; an odd leftover puts the extra space on the right,
        // which isn't written.
        for (String line : lines.split("\n", -1)) {
            if (builder.length() > 0) builder.append("\n");
            builder.append(spaces((columns - line.length()) / 2)).append(line);
        }
        return builder.toString();
    }

    private static String spaces(int count) {
        // Negative counts, from lines longer than columns, give an empty string.
        return new String(new char[Math.max(count, 0)]).replace('\0', ' ');
    }
}
