package com.w38s;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.boskuota01.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import server.Launch;
import utils.BluetoothPrinter;
import utils.PrintBitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest extends ScreenTest {
    private BluetoothDevice device;
    private BluetoothSocket socket;

    /** A paired printer on the host's Bluetooth; Robolectric's one socket is told which device it reaches. */
    private void pairPrinter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        shadowOf(device).setName("RPP02");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ReflectionHelpers.setField(socket, "mDevice", device);
    }

    private TransactionDetailsActivity openPrintDialog() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(5));
        clickMenu(activity.optionsMenu, "Print");
        Launch.waitFor(() -> activity.printButton != null && activity.printButton.isEnabled());
        return activity;
    }

    private String print(TransactionDetailsActivity activity, String paper) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.price)).setText("Rp 25.000");
        ((AutoCompleteTextView) dialog.findViewById(R.id.paperSize)).setText(paper);
        activity.printButton.performClick();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        StringBuilder bytes = new StringBuilder();
        Launch.waitFor(() -> {
            try {
                while (sink.available() > 0) bytes.append((char) sink.read());
            } catch (java.io.IOException e) {
                return true;
            }
            return bytes.toString().endsWith("-----\n\n\u001Ba\u0000");
        });
        assertTrue(dialog.isShowing());
        return bytes.toString();
    }

    @Test
    public void printsReceiptOnTheSavedPrinter() throws Exception {
        pairPrinter();
        new utils.Config(RuntimeEnvironment.getApplication()).getPreferences().edit().putString("print_device", device.getAddress()).apply();
        TransactionDetailsActivity activity = openPrintDialog();
        String receipt = print(activity, "58mm");
        assertTrue(receipt, receipt.startsWith("\u001Ba\u0001\n\u001Ba\u0000          BUDI SANTOSO\n16/12/2025 11:00\n\n\u001Ba\u0001\u001D!\u0001TOKEN PLN\u001D!\u0000\n"));
        assertTrue(receipt, receipt.contains("Meter number         14012345678\nName                    SUTRISNO\nPower                 R1/1300 VA\n"
                + "Price                  Rp 25.000\n\n\u001Ba\u0001TOKEN\n\u001D!\u0001    1234-5678-9012-3456-7890\u001D!\u0000\n"));
        assertEquals("58mm", activity.config.getPreferences().getString("print_size", ""));

        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:00:11");
        for (BluetoothDevice seen : Arrays.asList(device, found)) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, seen));
        }
        AutoCompleteTextView devices = ShadowDialog.getLatestDialog().findViewById(R.id.devices);
        Launch.waitFor(() -> devices.getAdapter().getCount() == 2);
        assertEquals("66:77:88:99:00:11", devices.getAdapter().getItem(1));
    }

    @Test
    public void wideReceiptUses44Columns() throws Exception {
        pairPrinter();
        new utils.Config(RuntimeEnvironment.getApplication()).getPreferences().edit().putString("print_device", device.getAddress()).apply();
        String receipt = print(openPrintDialog(), "80mm");
        assertTrue(receipt, receipt.contains("Meter number                     14012345678\nName                                SUTRISNO\n"));
        assertTrue(receipt, receipt.contains("\u001D!\u0001                 TOKEN PLN\u001D!\u0000"));
    }

    @Test
    public void deniedBluetoothPermissionsAreNotAskedAgain() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(5));
        clickMenu(activity.optionsMenu, "Print");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void connectFailureShowsOnTheDeviceField() throws Exception {
        pairPrinter();
        socket.close();
        TransactionDetailsActivity activity = Launch.open(byId(5));
        clickMenu(activity.optionsMenu, "Print");
        AutoCompleteTextView devices = ShadowDialog.getLatestDialog().findViewById(R.id.devices);
        devices.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Launch.waitFor(() -> activity.deviceLayout.getError() != null);
        assertEquals("Connecting failed", activity.deviceLayout.getError().toString());
        assertTrue(!activity.printButton.isEnabled());
    }

    @Test
    public void longLabelsAndValuesWrap() {
        assertEquals("Customer name\n     SUTRISNO BIN SLAMET RAHARJO\n                          WIJAYA\n",
                BluetoothPrinter.formatRow("Customer name", "SUTRISNO BIN SLAMET RAHARJO WIJAYA"));
        assertEquals(" Thank you for shopping with us\n           come again", BluetoothPrinter.formatLine("Thank you for shopping with us come again"));
    }

    @Test
    public void bitmapBecomesRasterBytes() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.DKGRAY);
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0, 0, 0x40}, PrintBitmap.toBytes(bitmap));
    }
}
