/*
 * Sets up the print dialog's buttons once it is shown, reading and writing fields of the owning
 * TransactionDetailsActivity. The positive button is stored as the activity's printButton and
 * prints. The neutral button starts the activity's printer scan, and each device found is added to
 * the dropdown. The buttons are fetched in onShow because an AlertDialog has none before it is
 * shown. Printing first saves paper size, header and footer to preferences, then runs the
 * activity's background print.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/** The print dialog's buttons: "search" scans for printers, "print" keeps the form and prints, neither closes it. */
@SuppressLint("MissingPermission")
public class PrintDialogShowListener implements DialogInterface.OnShowListener {
    private final TransactionDetailsActivity activity;
    private final ArrayList<String> deviceNames;
    private final AutoCompleteTextView deviceDropdown;
    private final AlertDialog dialog;
    private final ArrayList<BluetoothDevice> deviceList;
    private final TextInputEditText priceInput;
    private final AutoCompleteTextView paperSize;
    private final TextInputEditText headerInput;
    private final TextInputEditText footerInput;

    public PrintDialogShowListener(TransactionDetailsActivity activity, ArrayList<String> deviceNames, AutoCompleteTextView deviceDropdown,
                                   View dialogView, AlertDialog dialog, ArrayList<BluetoothDevice> deviceList, TextInputEditText priceInput,
                                   AutoCompleteTextView paperSize, TextInputEditText headerInput, TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceDropdown = deviceDropdown;
        this.dialog = dialog;
        this.deviceList = deviceList;
        this.priceInput = priceInput;
        this.paperSize = paperSize;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        activity.printButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Print stays disabled until the activity's socket is connected, so with no printer
        // attached the button can't be pressed.
        activity.printButton.setEnabled(activity.printSocket != null && activity.printSocket.isConnected());
        activity.printButton.setOnClickListener(v -> print());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> activity.printer.scan(activity, this::onDeviceFound));
    }

    private void onDeviceFound(BluetoothDevice device) {
        // A device whose address is already listed is skipped, so repeated scan results add no
        // duplicates. Without a device layout nothing is added.
        if (activity.deviceLayout == null || activity.hasDeviceWithAddress(deviceList, device.getAddress())) return;
        deviceList.add(device);
        // deviceNames and deviceList grow together, so a dropdown position matches the same index
        // in deviceList. A device without a name shows its address instead.
        deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
        deviceDropdown.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        activity.deviceLayout.setEnabled(true);
    }

    private void print() {
        String price = String.valueOf(priceInput.getText());
        // An empty price field keeps the activity's previous price.
        if (!price.isEmpty()) activity.priceInput = price;
        activity.config.getPreferences().edit()
                .putString("print_size", paperSize.getText().toString())
                .putString("print_header", String.valueOf(headerInput.getText()))
                .putString("print_footer", String.valueOf(footerInput.getText()))
                .apply();
        activity.printReceiptInBackground();
    }
}
