/*
 * Shows one transaction's details screen, built either from JSON passed in the launching intent or
 * from a fetch by id. It then offers the actions that fit the transaction's state: paying or
 * confirming a bank transfer, cancelling, reordering, writing a testimonial, complaining, sharing
 * a receipt image, or printing the receipt over Bluetooth. parseTransactionDetails turns the
 * response into the transaction, receipt, detail rows and optional extras held in fields, and
 * bindViews then decides which views, buttons and menu items appear. Many flows end by restarting
 * the activity with an intent, so the screen is rebuilt from scratch. Printing is driven by
 * BluetoothPrinter listener callbacks, and a Timer polls an in-process transaction until it
 * settles.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.boskuota01.android.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import adapters.DetailsAdapter;

import dialogs.AppDialogBuilder;
import dialogs.MessageDialog;
import dialogs.OrderSheet;
import dialogs.ProductChoicesDialog;
import dialogs.WebDialog;

import models.Account;
import models.Address;
import models.Courier;
import models.PaymentMethod;
import models.Product;
import models.Receipt;
import models.Testimonial;
import models.Transaction;
import models.Voucher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import progress.LoadingDialog;

import utils.ApiClient;
import utils.AppToast;
import utils.BluetoothPrinter;
import utils.PrintBitmap;

/**
 * Screen state lives in fields because the dialogs, API callbacks and printer callbacks below read
 * and write it after the method that created them has returned; config and context are inherited
 * from BaseActivity.
 */
public class TransactionDetailsActivity extends BaseActivity {
    /**
     * Set from the optional help_button object in the response and null when that object is
     * absent; bindViews wires the server help view only when this is non-null.
     */
    private HelpButton helpButton;
    ApiClient apiClient;
    Account account;
    Transaction transaction;
    Product product;
    /**
     * SafetyNet reCAPTCHA site key from the response; when it is null or empty, the payment
     * captcha is requested with an empty token instead.
     */
    String recaptchaKey;

    DetailsAdapter detailsAdapter;
    /**
     * Rows for the details list, each a label and a value; taken from content_details when the
     * response has it, otherwise built by buildDetailRows or buildProductDetailRows.
     */
    ArrayList<String[]> details;
    /**
     * Receipt used for both printing and sharing, taken from the response's receipt object or
     * built locally in parseTransactionDetails.
     */
    Receipt receipt;
    /**
     * Passed to the share screen as print_logo; stays true unless the response carries a
     * print_logo result.
     */
    boolean printLogo = true;
    /**
     * Voucher read from ppob_product; when it is set on a successful transaction, bindViews shows
     * a pay button that opens its order sheet.
     */
    Voucher ppobProduct;
    /**
     * Price text that replaces each {HARGA} placeholder on printed and shared receipts. The print
     * dialog keeps an earlier value, while the share dialog resets it to the transaction price.
     */
    String priceInput;
    /**
     * Holds the keys account and name from bank_account; read only while a transaction is waiting
     * for payment.
     */
    HashMap<String, String> bankAccount;
    Testimonial testimonial;
    /**
     * Created only when product_choices has at least one item.
     */
    ProductChoicesDialog productChoices;

    /**
     * Socket of the connected printer. It is cleared while a connection is being made, and nothing
     * prints while it is null.
     */
    BluetoothSocket printSocket;
    BluetoothPrinter printer;
    ActivityResultLauncher<String[]> permissionLauncher;
    ActivityResultLauncher<Intent> activityLauncher;
    /**
     * One launcher serves two requests, so this code tells onActivityResult which one returned:
     * 1001 for the Bluetooth enable prompt, 543 for the share screen.
     */
    int pendingRequestCode = 0;

    /**
     * Runs pollTransactionStatus every 5 seconds while the transaction is in process; null when no
     * polling is running.
     */
    Timer pollTimer;
    Handler handler;
    /**
     * Taken from the response's income field, or 0 when the response gives only price_str.
     */
    long income = 0L;
    /**
     * Numeric price, formatted by config and handed to the details adapter in bindViews.
     */
    long price;
    boolean pendingFlag = false;
    /**
     * Set by stopPolling once the three-minute limit is reached, so onResume does not start
     * polling again. cancelPolling leaves it alone, so polling can resume after a pause.
     */
    boolean pollingStopped;
    /**
     * Guards pollTransactionStatus: a timer tick that fires while a request is still outstanding
     * sends no second request.
     */
    boolean loadingDetails;
    /**
     * Counts down the wait before payment can be confirmed again; null once it has finished.
     */
    CountDownTimer paymentCountdown;

    /**
     * Layout of the device dropdown in the open print dialog. The printer listener updates it only
     * while it is non-null, and resetDeviceSelection clears it when the dialog is cancelled.
     */
    TextInputLayout deviceLayout;
    ProgressBar progressBar;
    Button printButton;
    SwipeRefreshLayout swipeRefresh;
    LinearLayout detailsLayout;
    MaterialButton payButton;
    ImageView arrowView;
    /**
     * Stored by onCreateOptionsMenu; bindViews adds items to it only when it is already set.
     */
    Menu optionsMenu;


    /**
     * Wires the four help actions and the close button once the dialog is shown; each action
     * closes this dialog before doing its own work.
     */
    private void showHelpDialog() {
        View dialogView = View.inflate(context, R.layout.transaction_help_dialog, null);
        AppDialogBuilder builder = new AppDialogBuilder(context);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> setupHelpDialog(dialogView, dialog, dialogInterface));
        dialog.show();
    }

    /**
     * Cancel handler of the print dialog. Clearing deviceLayout makes later printer callbacks skip
     * the dropdown of the closed dialog, and any running device scan is stopped.
     */
    private void resetDeviceSelection(DialogInterface dialogInterface, int id) {
        this.deviceLayout = null;
        if (this.printer.getAdapter().isDiscovering()) {
            this.printer.getAdapter().cancelDiscovery();
        }
    }

    /**
     * Opens a bottom-sheet form for reporting a transfer (bank, account name, account number,
     * amount and date), whose send button goes to submitComplaint. Feedback is limited to one per
     * two minutes in whole seconds: if the last successful feedback was sent at T, a retry at T +
     * 90 only shows the warning toast, while one after T + 120 opens the form.
     */
    private void showPaymentHelp(String title) {
        long lastReportTime = this.config.getLastFeedbackTime();
        long twoMinutesAgo = (System.currentTimeMillis() / 1000) - 120;
        if (lastReportTime > twoMinutesAgo) {
            AppToast.make(context, this.getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, AppToast.WARNING).show();
            return;
        }

        View dialogView = View.inflate(context, R.layout.payment_help_dialog, null);
        ((TextView) dialogView.findViewById(com.github.appintro.R.id.message)).setText(title);
        AutoCompleteTextView bankName = dialogView.findViewById(R.id.bankName);
        TextInputEditText accountName = dialogView.findViewById(R.id.accountName);
        TextInputEditText accountNumber = dialogView.findViewById(R.id.accountNumber);
        TextInputEditText amount = dialogView.findViewById(R.id.amount);
        TextInputEditText transferDate = dialogView.findViewById(R.id.date);
        MaterialButton sendButton = dialogView.findViewById(R.id.button);
        // Suggestions offered by the bank name dropdown.
        final String[] bankNames = new String[]{
                "BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA", "BANK OCBC NISP",
                "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS", "BANK BUKOPIN",
                "BANK MAYAPADA", "BANK MEGA"
        };
        ArrayAdapter<String> bankNameAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, bankNames);
        bankName.setAdapter(bankNameAdapter);
        // With no input type the keyboard does not open; gaining focus opens a calendar instead,
        // through onDateFocusChange.
        transferDate.setInputType(InputType.TYPE_NULL);
        transferDate.setOnFocusChangeListener((view, hasFocus) -> onDateFocusChange(transferDate, view, hasFocus));
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(dialogView);
        // Sizing and the send button are set up once the sheet is shown, when its container view
        // exists.
        bottomSheetDialog.setOnShowListener(dialogInterface -> setupSheetButtons(dialogView, sendButton, title, bankName, accountName, accountNumber, amount, transferDate, dialogInterface));
        bottomSheetDialog.show();
    }

    /**
     * Cancel handler of the share dialog; the AlertDialog button closes the dialog by itself.
     */
    private static void onDialogIgnored(DialogInterface dialogInterface, int id) {
    }

    /**
     * Linear scan for a device whose address matches exactly; returns false for an empty list.
     */
    final boolean hasDeviceWithAddress(ArrayList<BluetoothDevice> list, String address) {
        for (BluetoothDevice device : list) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positive handler of the share dialog. A non-empty price replaces priceInput. The header is
     * cut to 32 characters and the footer to 160 before being saved to preferences, so a
     * 40-character header keeps its first 32. An empty field leaves its saved preference unchanged
     * and passes an empty string on; shareReceiptIntent turns an empty header into the account
     * name.
     */
    private void savePrintSettings(TextInputEditText price, TextInputEditText header, TextInputEditText footer, DialogInterface dialogInterface, int id) {
        if (price.getText() != null && !price.getText().toString().isEmpty()) {
            this.priceInput = price.getText().toString();
        }
        String headerText = "";
        if (header.getText() != null && !header.getText().toString().isEmpty()) {
            headerText = header.getText().length() > 32
                    ? header.getText().toString().substring(0, 32)
                    : header.getText().toString();
            if (!headerText.isEmpty()) config.getPreferences().edit().putString("print_header", headerText).apply();
            else config.getPreferences().edit().remove("print_header").apply();
        }
        String footerText = "";
        if (footer.getText() != null && !footer.getText().toString().isEmpty()) {
            footerText = footer.getText().length() > 160
                    ? footer.getText().toString().substring(0, 160)
                    : footer.getText().toString();
            if (!footerText.isEmpty()) config.getPreferences().edit().putString("print_footer", footerText).apply();
            else config.getPreferences().edit().remove("print_footer").apply();
        }
        shareReceiptIntent(headerText, footerText);
    }

    /**
     * True only when a configured payment method has this exact id and has confirmation enabled;
     * bindViews uses it to decide whether to show the confirm button.
     */
    private boolean hasActivePaymentMethod(String paymentId) {
        ArrayList<PaymentMethod> methods = this.config.getPaymentMethods();
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).getId().equals(paymentId) && methods.get(i).isConfirmEnabled()) return true;
        }
        return false;
    }

    /**
     * Codes shorter than three characters are rejected with a toast and nothing is sent. Otherwise
     * the code and the token pair from requestPaymentCaptcha go to requestPaymentConfirm.
     */
    private void onSecurityCodeConfirmed(TextInputEditText securityCodeText, String tokenKey, String tokenValue, DialogInterface dialog, int id) {
        if (securityCodeText.getText() != null && securityCodeText.getText().length() >= 3) {
            this.requestPaymentConfirm(securityCodeText.getText().toString(), tokenKey, tokenValue);
        } else {
            AppToast.make(this.context, this.getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, AppToast.ERROR).show();
        }
    }

    private static void dismissWithView(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    private static void onNoopClick(DialogInterface dialogInterface, int id) {
    }

    /**
     * Setting the peek height to the content's height lets the sheet open with all of it showing
     * rather than partly collapsed.
     */
    private static void setupBottomSheet(View view, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        view.findViewById(R.id.close).setOnClickListener(v -> dismissWithView(dialogInterface, v));
    }

    private static void onCloseDialog(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    private void onViewStatusClick(View view) {
        this.showDeliveryStatus();
    }

    private void onEditConfirmed(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        this.showEditTestimonial();
    }

    private void onHelpClick(View view) {
        this.showHelpDialog();
    }

    /**
     * Buttons of the review dialog; edit closes this dialog before opening the edit form.
     */
    private void setupEditButtons(MaterialButton closeButton, MaterialButton editButton, DialogInterface dialog) {
        closeButton.setOnClickListener(v -> onCloseDialog(dialog, v));
        editButton.setOnClickListener(v -> this.onEditConfirmed(dialog, v));
    }

    private boolean onCancelMenuClick(MenuItem item) {
        this.showCancelConfirm();
        return true;
    }

    private static void dismissOnClick(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    /**
     * Copies the account value from bankAccount. Called from the account text in the bank transfer
     * block, which bindViews shows only when bankAccount is set.
     */
    private void copyAccountNumber(View view) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(
                    this.getString(R.string.account_number),
                    this.bankAccount.get("account")
            );
            clipboard.setPrimaryClip(clip);
            AppToast.make(this.context, this.getString(R.string.account_number_copied), Toast.LENGTH_SHORT, AppToast.SUCCESS).show();
        }
    }

    /**
     * Messages need at least two characters. A shorter one shows an error on the surrounding
     * TextInputLayout, reached through the edit text's grandparent, and the dialog stays open.
     */
    private void submitTestimonialIfValid(TextInputEditText messageText, DialogInterface dialogInterface, View view) {
        if (messageText.getText() != null && messageText.getText().length() >= 2) {
            dialogInterface.dismiss();
            this.submitTestimonial(messageText.getText().toString());
        } else {
            TextInputLayout parent = (TextInputLayout) messageText.getParent().getParent();
            parent.setError(this.getString(R.string.error_testimonial_message));
            parent.setErrorEnabled(true);
        }
    }

    /**
     * Copies only the digits of the price text; for example, a price shown as 25.000 is copied as
     * 25000.
     */
    private void copyTransferAmount(View view) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(
                    this.getString(R.string.transfer_amount),
                    this.transaction.getPriceStr().replaceAll("[^\\d]", "")
            );
            clipboard.setPrimaryClip(clip);
            AppToast.make(this.context, this.getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, AppToast.SUCCESS).show();
        }
    }

    private void setupTestimonialButtons(MaterialButton closeButton, MaterialButton submitButton, TextInputEditText messageText, DialogInterface dialogInterface) {
        closeButton.setOnClickListener(v -> dismissOnClick(dialogInterface, v));
        submitButton.setOnClickListener(v -> this.submitTestimonialIfValid(messageText, dialogInterface, v));
    }

    /**
     * Posted from bindViews so that the arrow has been laid out and its height is known; the
     * bounce distance equals the arrow's own height.
     */
    private void animateArrow() {
        this.animateArrowTo(arrowView.getHeight());
    }

    /**
     * Below API 31 (S) no runtime Bluetooth permission is checked. When both CONNECT and SCAN are
     * granted, the flow moves on to the enable prompt. Otherwise both permissions are requested,
     * and onPermissionResult calls back here once all are granted.
     */
    private void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (this.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && this.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
            this.requestBluetoothEnable();
        } else {
            this.permissionLauncher.launch(new String[]{
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.BLUETOOTH_SCAN
            });
        }
    }

    private void onConfirmPaymentClick(View view) {
        // These bank ids confirm straight away without a captcha; every other payment id goes
        // through requestCaptchaOrVerify. This list is separate from the bankTransferMethods list
        // in bindViews.
        switch (this.transaction.getPaymentId()) {
            case "bank_bca":
            case "bank_bni":
            case "bank_bri":
            case "bank_mandiri":
            case "bank_jatim":
            case "bank_danamon":
            case "bank_muamalat":
                requestPaymentConfirm(null, null, null);
                break;
            default:
                requestCaptchaOrVerify();
                break;
        }
    }

    /**
     * Creates the printer and its listener once and reuses them; every call starts the printer
     * again. The listener drives the print flow: onReady opens the print dialog with the known
     * devices, the disabled and permission callbacks lead to requestBluetoothPermissions, and the
     * connect callbacks update the dialog's progress bar, print button and device field.
     */
    private void connectPrinter() {
        if (this.printer == null) {
            this.printer = new BluetoothPrinter();
            this.printer.setListener(new BluetoothPrinter.Listener() {
                // Saves the device address as print_device so the next print dialog reconnects to
                // it, and keeps the socket for printing.
                private void handleConnected(BluetoothSocket socket) {
                    TransactionDetailsActivity.this.config.getPreferences().edit()
                            .putString("print_device", socket.getRemoteDevice().getAddress())
                            .apply();

                    TransactionDetailsActivity.this.printSocket = socket;

                    // The dialog widgets are null-checked because these fields may be unset when
                    // the callback arrives.
                    View pb = TransactionDetailsActivity.this.progressBar;
                    if (pb != null) {
                        pb.setVisibility(View.GONE);
                    }

                    View printBtn = TransactionDetailsActivity.this.printButton;
                    if (printBtn != null) {
                        printBtn.setEnabled(true);
                    }

                    TextInputLayout deviceLayout = TransactionDetailsActivity.this.deviceLayout;
                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(true);
                    }
                }

                // Shows the connecting_failed error on the device field and enables the field
                // again so another device can be chosen.
                private void handleConnectFailed() {
                    View pb = TransactionDetailsActivity.this.progressBar;
                    if (pb != null) {
                        pb.setVisibility(View.GONE);
                    }

                    TextInputLayout deviceLayout = TransactionDetailsActivity.this.deviceLayout;
                    if (deviceLayout != null) {
                        deviceLayout.setError(TransactionDetailsActivity.this.getString(R.string.connecting_failed));
                        deviceLayout.setErrorEnabled(true);
                        deviceLayout.setEnabled(true);
                    }
                }

                @Override
                public void onConnectFailed(BluetoothDevice device, IOException e) {
                    // Posted to the UI thread because handleConnectFailed changes views.
                    TransactionDetailsActivity.this.runOnUiThread(this::handleConnectFailed);
                }

                @Override
                public void onBluetoothDisabled() {
                    TransactionDetailsActivity.this.requestBluetoothPermissions();
                }

                @Override
                public void onPermissionMissing() {
                    TransactionDetailsActivity.this.requestBluetoothPermissions();
                }

                @Override
                public void onNotSupported() {
                    AppToast.make(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, AppToast.ERROR).show();
                }

                @Override
                public void onConnected(BluetoothSocket bluetoothSocket) {
                    // Posted to the UI thread because handleConnected changes views.
                    TransactionDetailsActivity.this.runOnUiThread(() -> this.handleConnected(bluetoothSocket));
                }

                @Override
                public void onReady(BluetoothAdapter bluetoothAdapter) {
                    // Opens the print dialog with the printer's device list once Bluetooth is
                    // ready.
                    TransactionDetailsActivity.this.showPrintDialog(TransactionDetailsActivity.this.printer.getDevices());
                }

                @Override
                public void onScanPermissionMissing() {
                    TransactionDetailsActivity.this.requestBluetoothPermissions();
                }

                @Override
                public void onConnecting() {
                    // Clearing the socket first means a print started during the attempt finds no
                    // socket and does nothing. The device field and print button stay disabled
                    // until a connect callback arrives.
                    TransactionDetailsActivity.this.printSocket = null;

                    View pb = TransactionDetailsActivity.this.progressBar;
                    if (pb != null) {
                        pb.setVisibility(View.VISIBLE);
                    }

                    View printBtn = TransactionDetailsActivity.this.printButton;
                    if (printBtn != null) {
                        printBtn.setEnabled(false);
                    }

                    TextInputLayout deviceLayout = TransactionDetailsActivity.this.deviceLayout;
                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(false);
                    }
                }
            });
        }
        // Runs on every call, so choosing print again restarts the printer even when it already
        // exists.
        printer.start(context);
    }

    private boolean onShareMenuClick(MenuItem item) {
        this.checkStoragePermissionAndShare();
        return true;
    }

    /**
     * Writes a 58 mm receipt to the connected socket from the print thread, so printSocket must
     * already be set. When print_use_logo is on and a logo exists, the logo is resized to 66,
     * padded by 20 and written before the text. A failed logo write clears the logo preferences so
     * later prints skip it, and the text still prints. A socket IOException is reported on the UI
     * thread through onPrintError.
     */
    private void printReceipt58(String header, String footer) {
        try {
            OutputStream outputStream = this.printSocket.getOutputStream();
            if (this.config.getPreferences().getBoolean("print_use_logo", false)) {
                Bitmap logo = this.config.getLogo(1);
                if (logo != null) {
                    Bitmap scaledLogo = PrintBitmap.resize(logo, 66);
                    scaledLogo = PrintBitmap.addPadding(scaledLogo, 20);
                    try {
                        outputStream.write(PrintBitmap.toBytes(scaledLogo));
                    } catch (Exception e) {
                        this.runOnUiThread(this::onLogoPrintFailed);
                    }
                }
            }
            String printText = this.buildReceiptText58(header, footer);
            // getBytes encodes with the platform default charset.
            outputStream.write(printText.getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.Commands.ALIGN_LEFT);
        } catch (IOException e) {
            this.runOnUiThread(() -> this.onPrintError(e));
        }
    }

    private boolean onPrintMenuClick(MenuItem item) {
        this.connectPrinter();
        return true;
    }

    /**
     * Same steps as printReceipt58 for 80 mm paper: the logo is resized to 163 and the text comes
     * from buildReceiptText80.
     */
    private void printReceipt80(String header, String footer) {
        try {
            OutputStream outputStream = this.printSocket.getOutputStream();
            if (this.config.getPreferences().getBoolean("print_use_logo", false)) {
                Bitmap logo = this.config.getLogo(1);
                if (logo != null) {
                    Bitmap scaledLogo = PrintBitmap.resize(logo, 163);
                    scaledLogo = PrintBitmap.addPadding(scaledLogo, 20);
                    try {
                        outputStream.write(PrintBitmap.toBytes(scaledLogo));
                    } catch (Exception e) {
                        this.runOnUiThread(this::onLogoPrintFailedAlt);
                    }
                }
            }
            String printText = this.buildReceiptText80(header, footer);
            outputStream.write(printText.getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.Commands.ALIGN_LEFT);
        } catch (IOException e) {
            this.runOnUiThread(() -> this.onPrintErrorAlt(e));
        }
    }

    /**
     * A JSONException from opening the choices is only logged.
     */
    private void onProductChoicesClick(View view) {
        try {
            productChoices.open();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills and shows the print dialog for the given devices. When print_show_form is true (its
     * default), the paper size, header and footer fields are shown. Each device is listed by name,
     * or by address when it has no name. The device that is already connected is only preselected.
     * The one matching the saved print_device is preselected and connected, after any other
     * connection is dropped and discovery is stopped.
     */
    @SuppressLint("MissingPermission")
    private void showPrintDialog(ArrayList<BluetoothDevice> deviceList) {
        View dialogView = View.inflate(context, R.layout.print_share_dialog, null);
        TextInputEditText priceInput = dialogView.findViewById(R.id.price);
        AutoCompleteTextView paperSize = dialogView.findViewById(R.id.paperSize);
        TextInputEditText headerInput = dialogView.findViewById(R.id.header);
        TextInputEditText footerInput = dialogView.findViewById(R.id.footer);
        if (this.config.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) paperSize.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) headerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        // An edited price carries over between print dialogs; only a null or empty value falls
        // back to the transaction's price text.
        this.priceInput = this.priceInput == null || this.priceInput.isEmpty() ? this.transaction.getPriceStr() : this.priceInput;
        priceInput.setText(this.priceInput);
        AutoCompleteTextView deviceDropdown = dialogView.findViewById(R.id.devices);
        this.deviceLayout = (TextInputLayout) deviceDropdown.getParent().getParent();
        this.deviceLayout.setVisibility(View.VISIBLE);
        this.progressBar = dialogView.findViewById(R.id.progressBar);
        // Saved choices: the last connected device, the paper size (defaulting to 58mm), and the
        // header and footer texts.
        String lastDeviceAddress = this.config.getPreferences().getString("print_device", "");
        String defaultPaperSize = this.config.getPreferences().getString("print_size", "58mm");
        String defaultHeader = this.config.getPreferences().getString("print_header", "");
        String defaultFooter = this.config.getPreferences().getString("print_footer", "");
        paperSize.setText(defaultPaperSize);
        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_dropdown_item, this.config.getPaperSizes());
        paperSize.setAdapter(sizeAdapter);
        headerInput.setText(defaultHeader);
        footerInput.setText(defaultFooter);
        ArrayList<String> deviceNames = new ArrayList<>();
        for (int i = 0; i < deviceList.size(); i++) {
            deviceNames.add(deviceList.get(i).getName() != null
                    ? deviceList.get(i).getName()
                    : deviceList.get(i).getAddress());
            // The continue skips the saved-device check, so a device that is already connected is
            // not reconnected.
            if (this.printSocket != null && this.printSocket.isConnected() && this.printSocket.getRemoteDevice().getAddress().equals(deviceList.get(i).getAddress())) {
                deviceDropdown.setText(deviceNames.get(i));
                continue;
            }
            if (deviceList.get(i).getAddress().equals(lastDeviceAddress)) {
                deviceDropdown.setText(deviceNames.get(i));
                if (this.printSocket != null && this.printSocket.isConnected()) {
                    this.printer.disconnect();
                }
                if (this.printer.getAdapter().isDiscovering()) {
                    this.printer.getAdapter().cancelDiscovery();
                }
                this.printer.connect(deviceList.get(i));
            }
        }
        // With no devices, the dropdown is disabled.
        if (deviceNames.size() == 0) {
            this.deviceLayout.setEnabled(false);
        }
        deviceDropdown.setAdapter(new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        // The position indexes deviceList directly because deviceNames was filled in the same
        // order.
        deviceDropdown.setOnItemClickListener((parent, view, position, id) -> this.onDeviceSelected(deviceDropdown, deviceNames, deviceList, parent, view, position, id));
        AppDialogBuilder builder = new AppDialogBuilder(this.context);
        // Back presses and outside taps do not close the dialog; cancel goes through
        // resetDeviceSelection.
        builder.setCancelable(false);
        builder.setView(dialogView);
        builder.setNeutralButton(R.string.search2, null);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, id) -> this.resetDeviceSelection(dialogInterface, id));
        builder.setPositiveButton(R.string.print, null);
        AlertDialog dialog = builder.create();
        // The search and print buttons get null listeners here. The dialog, its inputs and both
        // device lists are handed to PrintDialogShowListener when the dialog shows.
        dialog.setOnShowListener(new PrintDialogShowListener(this, deviceNames, deviceDropdown, dialogView,
                dialog, deviceList, priceInput, paperSize, headerInput, footerInput));
        dialog.show();
    }

    /**
     * Opens helpUrl for this transaction in a WebDialog; nothing happens when the url is empty.
     * bindViews sets this as a click handler only when helpButton is non-null.
     */
    private void onHelpButtonClick(View view) {
        if (!this.helpButton.helpUrl.isEmpty()) {
            String url = this.helpButton.helpUrl;
            // The id is appended with "&" when the URL already has a query, and with "?"
            // otherwise. For example, ".../help" becomes ".../help?id=7".
            String joinChar = url.contains("?") ? "&" : "?";
            url += joinChar + "id=" + this.transaction.getId();
            WebDialog browser = new WebDialog(this);
            browser.load(this.config.getAuthUrl(url));
        }
    }

    /**
     * Printing runs on its own thread because socket writes can block. A print_size of exactly
     * 58mm picks the 58 mm layout, and any other value picks the 80 mm one. The header and footer
     * are read from the saved preferences, not from the dialog fields. Nothing happens while no
     * socket is connected.
     */
    final void printReceiptInBackground() {
        if (this.printSocket != null) {
            Thread printThread = new Thread() {
                @Override
                public void run() {
                    if (TransactionDetailsActivity.this.config.getPreferences().getString("print_size", "58mm").equals("58mm")) {
                        TransactionDetailsActivity.this.printReceipt58(
                                TransactionDetailsActivity.this.config.getPreferences().getString("print_header", ""),
                                TransactionDetailsActivity.this.config.getPreferences().getString("print_footer", "")
                        );
                    } else {
                        TransactionDetailsActivity.this.printReceipt80(
                                TransactionDetailsActivity.this.config.getPreferences().getString("print_header", ""),
                                TransactionDetailsActivity.this.config.getPreferences().getString("print_footer", "")
                        );
                    }
                }
            };
            printThread.start();
        }
    }

    /**
     * Reorder action: looks up this transaction's voucher by id and opens an order sheet for it. A
     * request error only closes the loading dialog and shows no message. Every result that has a
     * description is saved through saveDescriptions, whether or not its id matches.
     */
    private boolean onReorderMenuClick(MenuItem item) {
        LoadingDialog loadingDialog = new LoadingDialog.Builder(context).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = config.getRequestParams();
        params.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getVoucherId()));
        apiClient.post(config.getApiUrl("get"), params, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray results = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptionMap = new HashMap<>();
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject item = results.getJSONObject(i);
                                // Only the result whose id equals the transaction's voucher id
                                // opens a sheet, prefilled with the transaction's phone and
                                // customer id (null when the customer id is empty).
                                if (transaction.getVoucherId() == item.getInt("id")) {
                                    Voucher voucher = Voucher.fromJson(context, item);
                                    OrderSheet voucherSheet = new OrderSheet(TransactionDetailsActivity.this);
                                    voucherSheet.setVoucher(voucher);
                                    voucherSheet.setPhoneNumber(transaction.getPhone());
                                    voucherSheet.setCustomerId(transaction.getCustomerId().isEmpty() ? null : transaction.getCustomerId());
                                    voucherSheet.setListener(new OrderSheet.Listener() {
                                        @Override
                                        public void onOrderCreated(int id, String data) {
                                            // A created order opens its own details screen, with
                                            // the order's data when given so that screen parses it
                                            // instead of fetching, and this screen closes.
                                            Intent intent = new Intent(context, TransactionDetailsActivity.class);
                                            intent.putExtra("id", id);
                                            if (data != null) {
                                                intent.putExtra("data", data);
                                            }
                                            startActivity(intent);
                                            finish();
                                        }

                                        @Override
                                        public void onPickPhoneNumber(TextInputEditText field) {
                                            // The field is stored as the target before the contact
                                            // picker is opened.
                                            TransactionDetailsActivity.this.setContactTarget(field);
                                            TransactionDetailsActivity.this.openContactPicker();
                                        }

                                        @Override
                                        public void onPickCustomerId(TextInputEditText field) {
                                            TransactionDetailsActivity.this.setContactTarget(field);
                                            TransactionDetailsActivity.this.openContactPicker();
                                        }

                                        @Override
                                        public void onError(String message) {
                                            MessageDialog.show(context, message, false);
                                        }
                                    });
                                    voucherSheet.open();
                                }
                                if (item.has("description")) {
                                    String key = String.valueOf(item.getInt("id"));
                                    String value = item.getString("description");
                                    descriptionMap.put(key, value);
                                }
                            }
                            if (descriptionMap.size() > 0) {
                                config.saveDescriptions(descriptionMap);
                            }
                        } else {
                            MessageDialog.show(context, json.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        MessageDialog.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageDialog.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
        return true;
    }

    /**
     * Builds the 58 mm receipt text with printer commands between the parts: the header (or the
     * account name in capitals when the header is empty), the date, the title in double height, an
     * optional subtitle, the body rows, the serial block, the receipt footer, the user footer and
     * a closing dash line.
     */
    private String buildReceiptText58(String header, String footer) {
        StringBuilder builder = new StringBuilder();
        builder.append(new String(BluetoothPrinter.Commands.ALIGN_CENTER)).append("\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_LEFT))
                .append(BluetoothPrinter.formatLine(header.isEmpty() ? this.account.getDisplayName().toUpperCase() : header)).append("\n")
                .append(this.receipt.getDate()).append("\n\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_CENTER))
                .append(new String(BluetoothPrinter.Commands.SIZE_DOUBLE_HEIGHT))
                .append(this.receipt.getTitle())
                .append(new String(BluetoothPrinter.Commands.SIZE_NORMAL));
        if (!this.receipt.getSubtitle().isEmpty()) {
            builder.append("\n")
                    .append(BluetoothPrinter.formatLine(this.receipt.getSubtitle()));
        }
        builder.append("\n\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_LEFT));
        for (int i = 0; i < this.receipt.getBody().size(); i++) {
            // Two-cell rows print as label and value, with {HARGA} replaced by priceInput. Any
            // other row prints only its first cell cut to 32 characters, so a 40-character text
            // keeps characters 0 to 31.
            if (this.receipt.getBody().get(i).length == 2) {
                builder.append(BluetoothPrinter.formatRow(
                        this.receipt.getBody().get(i)[0],
                        this.receipt.getBody().get(i)[1].replace("{HARGA}", this.priceInput)
                ));
            } else {
                int length = this.receipt.getBody().get(i)[0].length();
                int charsPerLine = length > 32 ? 32 : length;
                builder.append(BluetoothPrinter.formatLine(this.receipt.getBody().get(i)[0].substring(0, charsPerLine))).append("\n");
            }
        }
        // The serial block prints only for a non-empty value. Style 2h prints it in double height,
        // 2wh in double width and height, and anything else in normal size; the size is reset to
        // normal afterwards.
        if (!this.receipt.getSnValue().isEmpty()) {
            builder.append("\n")
                    .append(new String(BluetoothPrinter.Commands.ALIGN_CENTER))
                    .append(this.receipt.getSnLabel())
                    .append("\n");
            if (this.receipt.getSnStyle().equals("2h")) {
                builder.append(new String(BluetoothPrinter.Commands.SIZE_DOUBLE_HEIGHT));
            } else if (this.receipt.getSnStyle().equals("2wh")) {
                builder.append(new String(BluetoothPrinter.Commands.SIZE_DOUBLE));
            } else {
                builder.append(new String(BluetoothPrinter.Commands.SIZE_NORMAL));
            }
            builder.append(BluetoothPrinter.formatLine(this.receipt.getSnValue()))
                    .append(new String(BluetoothPrinter.Commands.SIZE_NORMAL))
                    .append("\n");
        }
        builder.append("\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_CENTER))
                .append(BluetoothPrinter.formatLine(this.receipt.getFooter()))
                .append("\n\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_CENTER));
        // The user footer goes after the receipt's own footer and is left out when empty.
        if (!footer.isEmpty()) {
            builder.append(BluetoothPrinter.formatLine(footer))
                    .append("\n\n");
        }
        builder.append(new String(BluetoothPrinter.Commands.ALIGN_CENTER))
                .append("-----");
        return builder.toString();
    }

    /**
     * Opens the product page for this voucher with the transaction's phone, adding the customer id
     * only when it is non-empty.
     */
    private void openProductDetails(View view) {
        Intent intent = new Intent(context, ProductDetailsActivity.class);
        intent.putExtra("phoneNumber", this.transaction.getPhone());
        if (!this.transaction.getCustomerId().isEmpty()) {
            intent.putExtra("customerId", this.transaction.getCustomerId());
        }
        intent.putExtra("id", this.transaction.getVoucherId());
        startActivity(intent);
    }

    /**
     * Same layout as buildReceiptText58, but using the wide formatting helpers of BluetoothPrinter
     * and cutting single-cell rows to 44 characters.
     */
    private String buildReceiptText80(String header, String footer) {
        StringBuilder builder = new StringBuilder();
        builder.append(new String(BluetoothPrinter.Commands.ALIGN_CENTER)).append("\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_LEFT))
                .append(BluetoothPrinter.formatWideLine(header.isEmpty() ? this.account.getDisplayName().toUpperCase() : header, false)).append("\n")
                .append(BluetoothPrinter.formatWideText(this.receipt.getDate())).append("\n\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_CENTER))
                .append(new String(BluetoothPrinter.Commands.SIZE_DOUBLE_HEIGHT))
                .append(BluetoothPrinter.formatWideLine(this.receipt.getTitle(), true))
                .append(new String(BluetoothPrinter.Commands.SIZE_NORMAL));
        if (!this.receipt.getSubtitle().isEmpty()) {
            builder.append("\n")
                    .append(BluetoothPrinter.formatWideLine(this.receipt.getSubtitle(), true));
        }
        builder.append("\n\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_LEFT));
        for (int i = 0; i < this.receipt.getBody().size(); i++) {
            if (this.receipt.getBody().get(i).length == 2) {
                builder.append(BluetoothPrinter.formatWideRow(
                        this.receipt.getBody().get(i)[0],
                        this.receipt.getBody().get(i)[1].replace("{HARGA}", this.priceInput)
                ));
            } else {
                // For example, a 50-character cell keeps its first 44 characters.
                int length = this.receipt.getBody().get(i)[0].length();
                int charsPerLine = length > 44 ? 44 : length;
                builder.append(BluetoothPrinter.formatWideLine(this.receipt.getBody().get(i)[0].substring(0, charsPerLine), true)).append("\n");
            }
        }
        if (!this.receipt.getSnValue().isEmpty()) {
            builder.append("\n")
                    .append(new String(BluetoothPrinter.Commands.ALIGN_CENTER))
                    .append(BluetoothPrinter.formatWideLine(this.receipt.getSnLabel(), true))
                    .append("\n");
            if (this.receipt.getSnStyle().equals("2h")) {
                builder.append(new String(BluetoothPrinter.Commands.SIZE_DOUBLE_HEIGHT));
            } else if (this.receipt.getSnStyle().equals("2wh")) {
                builder.append(new String(BluetoothPrinter.Commands.SIZE_DOUBLE));
            } else {
                builder.append(new String(BluetoothPrinter.Commands.SIZE_NORMAL));
            }
            builder.append(BluetoothPrinter.formatWideLine(this.receipt.getSnValue(), true))
                    .append(new String(BluetoothPrinter.Commands.SIZE_NORMAL))
                    .append("\n");
        }
        builder.append("\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_CENTER))
                .append(BluetoothPrinter.formatWideLine(this.receipt.getFooter(), true))
                .append("\n\n")
                .append(new String(BluetoothPrinter.Commands.ALIGN_CENTER));
        if (!footer.isEmpty()) {
            builder.append(BluetoothPrinter.formatWideLine(footer, true))
                    .append("\n\n");
        }
        builder.append(new String(BluetoothPrinter.Commands.ALIGN_CENTER))
                .append("-----");
        return builder.toString();
    }

    private void onFooterHelpClick(View view) {
        this.showHelpDialog();
    }

    /**
     * Asks the server for a captcha image for this payment. The token is the reCAPTCHA result, or
     * empty when no site key is set. On success the base64 token is decoded and split, and the
     * image and both token parts go to showCaptchaDialog; every failure is shown in a message
     * dialog.
     */
    private void requestPaymentCaptcha(String token) {
        LoadingDialog loadingDialog = new LoadingDialog.Builder(context).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = config.getRequestParams();
        params.put("requests[payment_captcha][payment]", transaction.getPaymentId());
        params.put("requests[payment_captcha][token]", token);
        apiClient.post(config.getApiUrl("get"), params, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                MessageDialog.show(context, response, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject captchaResult = json.getJSONObject("payment_captcha");
                        if (captchaResult.getBoolean("success")) {
                            String tokenString = captchaResult.getJSONObject("results").getString("token");
                            // The decoded bytes become a string in the platform default charset.
                            byte[] tokenBytes = Base64.decode(tokenString, Base64.DEFAULT);
                            // The token decodes to "key:value", sent back as one request parameter
                            String[] tokenParts = new String(tokenBytes).split(":");
                            String captchaImage = captchaResult.getJSONObject("results").getString("captcha");
                            showCaptchaDialog(captchaImage, tokenParts[0], tokenParts[1]);
                        } else {
                            MessageDialog.show(context, captchaResult.getString("message"), false);
                        }
                    } else {
                        MessageDialog.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageDialog.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Shows the existing testimonial, or the form for a new one when none was loaded.
     */
    private void onTestimonialClick(View view) {
        if (testimonial != null) {
            this.showTestimonialReview();
        } else {
            this.showTestimonialForm();
        }
    }

    /**
     * The request code is set before launching so that onActivityResult treats the result as the
     * answer to the enable prompt.
     */
    private void requestBluetoothEnable() {
        this.pendingRequestCode = 1001;
        activityLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /**
     * Opens the order sheet for ppobProduct, prefilled with this transaction's phone and customer
     * id. The reference ends up as the billing info when that is non-null, otherwise the serial
     * number, because the second setReference replaces the first. Pick requests refill the fields
     * from this transaction instead of opening contacts.
     */
    private void onPayClick(View view) {
        OrderSheet voucherSheet = new OrderSheet(this);
        voucherSheet.setVoucher(this.ppobProduct);
        voucherSheet.setReference(this.transaction.getSn());
        voucherSheet.presetPhoneNumber(this.transaction.getPhone());
        voucherSheet.presetCustomerId(this.transaction.getCustomerId());
        voucherSheet.setReference(this.transaction.getBillingInfo() != null ? this.transaction.getBillingInfo() : this.transaction.getSn());
        voucherSheet.setListener(new OrderSheet.Listener() {
            @Override
            public void onOrderCreated(int id, String data) {
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                intent.putExtra("id", id);
                if (data != null) {
                    intent.putExtra("data", data);
                }
                startActivity(intent);
                finish();
            }

            @Override
            public void onPickPhoneNumber(TextInputEditText field) {
                field.setText(transaction.getPhone());
            }

            @Override
            public void onPickCustomerId(TextInputEditText field) {
                field.setText(transaction.getCustomerId());
            }

            @Override
            public void onError(String message) {
                MessageDialog.show(context, message, false);
            }
        });
        voucherSheet.open();
    }

    /**
     * Yes handler of the cancel dialog. On success the server message is shown as a toast, the
     * transactions list opens and this screen closes; on failure the screen stays and a message
     * dialog shows the reason.
     */
    private void onCancelTransactionConfirmed(DialogInterface dialogInterface, int id) {
        LoadingDialog loadingDialog = new LoadingDialog.Builder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = config.getRequestParams();
        params.put("id", String.valueOf(transaction.getId()));
        apiClient.post(config.getApiUrl("cancel_transaction"), params, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                MessageDialog.show(context, response, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        AppToast.make(context, json.getString("message"), Toast.LENGTH_LONG, AppToast.SUCCESS).show();
                        Intent intent = new Intent(context, TransactionsActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        MessageDialog.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageDialog.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Sends a complaint that starts with the transaction id to send-feedback, with invoice id 0.
     * Success records the time in seconds with setLastFeedbackTime, which showPaymentHelp checks
     * against its two-minute limit.
     */
    private void sendComplaint(String subject) {
        final String message = "Komplain Transaksi ID: " + transaction.getId() + " > " + subject;
        LoadingDialog loadingDialog = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = config.getRequestParams();
        params.put("message", message);
        params.put("invoice_id", "0");
        apiClient.post(config.getApiUrl("send-feedback"), params, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                MessageDialog.show(context, response, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        config.setLastFeedbackTime(System.currentTimeMillis() / 1000);
                        AppToast.make(context, json.getString("message"), Toast.LENGTH_LONG, AppToast.SUCCESS).show();
                    } else {
                        MessageDialog.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageDialog.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    private static void onCancelNoClick(DialogInterface dialogInterface, int id) {
    }

    /**
     * Sending the same text as the saved testimonial returns at once without a request. On success
     * the server message is shown and the screen restarts with its own intent.
     */
    private void submitTestimonial(String message) {
        if (testimonial != null && testimonial.getMessage().equals(message)) {
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog.Builder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = config.getRequestParams();
        params.put("message", message);
        params.put("transaction_id", String.valueOf(transaction.getId()));
        new ApiClient(this).post(config.getApiUrl("send-testimonial"), params, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                MessageDialog.show(context, response, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        AppToast.make(context, json.getString("message"), Toast.LENGTH_LONG, AppToast.SUCCESS).show();
                        finish();
                        startActivity(getIntent());
                    } else {
                        MessageDialog.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageDialog.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * A non-empty reCAPTCHA token goes on to requestPaymentCaptcha; a null or empty token shows
     * cannot_verify_request.
     */
    private void onCaptchaResult(com.google.android.gms.safetynet.SafetyNetApi.RecaptchaTokenResponse result) {
        if (result.getTokenResult() != null && !result.getTokenResult().isEmpty()) {
            requestPaymentCaptcha(result.getTokenResult());
        } else {
            MessageDialog.show(this.context, this.getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * Opens ShareActivity with the receipt and print settings. The file name is the
     * transaction_details string, a dash, the id and .png, so id 42 gives transaction_details text
     * followed by -42.png. An empty header is replaced by the account display name in capitals. A
     * pendingRequestCode of 543 makes onActivityResult share the returned image.
     */
    private void shareReceiptIntent(String header, String footer) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("file_name", this.getString(R.string.transaction_details) + "-" + this.transaction.getId() + ".png");
        intent.putExtra("header", header.isEmpty() ? this.account.getDisplayName().toUpperCase() : header);
        intent.putExtra("footer", footer);
        intent.putExtra("harga", this.priceInput);
        intent.putExtra("data", this.receipt);
        intent.putExtra("print_logo", this.printLogo);
        this.pendingRequestCode = 543;
        activityLauncher.launch(intent);
    }

    /**
     * An ApiException from the SafetyNet call shows a generic verification message; any other
     * exception shows its own message.
     */
    private void showPaymentError(Exception e) {
        if (e instanceof com.google.android.gms.common.api.ApiException) {
            MessageDialog.show(this.context, this.getString(R.string.cannot_verify_request), false);
        } else {
            MessageDialog.show(this.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    /**
     * From Android N, read permission on the URI is granted so the receiving app can open the
     * image.
     */
    private void shareImage(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        this.startActivity(Intent.createChooser(intent, this.getString(R.string.share)));
    }

    private static void dismissEditTestimonial(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    /**
     * Share dialog built from the print dialog layout, with the share title and icon. Unlike the
     * print dialog, it resets priceInput to the transaction price every time it opens, and it puts
     * the cursor at the end of the price.
     */
    private void showShareDialog() {
        View dialogView = View.inflate(context, R.layout.print_share_dialog, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.share);
        ((ImageView) dialogView.findViewById(com.github.appintro.R.id.icon)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_share_white_24dp));
        TextInputEditText price = dialogView.findViewById(R.id.price);
        TextInputEditText header = dialogView.findViewById(R.id.header);
        TextInputEditText footer = dialogView.findViewById(R.id.footer);
        if (this.config.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) header.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footer.getParent().getParent()).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        this.priceInput = this.transaction.getPriceStr();
        price.setText(this.priceInput);
        price.setSelection(this.priceInput.length());
        header.setText(this.config.getPreferences().getString("print_header", ""));
        footer.setText(this.config.getPreferences().getString("print_footer", ""));
        new AppDialogBuilder(context).setView(dialogView)
                .setNegativeButton(R.string.cancel, (dialogInterface, id) -> onDialogIgnored(dialogInterface, id))
                .setPositiveButton(R.string.next, (dialogInterface, id) -> savePrintSettings(price, header, footer, dialogInterface, id))
                .show();
    }

    /**
     * Same check as submitTestimonialIfValid, used by the edit form: at least two characters,
     * otherwise an error on the field's TextInputLayout.
     */
    private void onTestimonialSubmit(TextInputEditText messageInput, DialogInterface dialogInterface, View view) {
        if (messageInput.getText() != null && messageInput.getText().length() >= 2) {
            dialogInterface.dismiss();
            submitTestimonial(messageInput.getText().toString());
        } else {
            TextInputLayout layout = (TextInputLayout) messageInput.getParent().getParent();
            layout.setError(getString(R.string.error_testimonial_message));
            layout.setErrorEnabled(true);
        }
    }

    /**
     * Only data URIs starting with data:image/ are accepted; anything else shows an error toast.
     * The png and jpeg prefixes are removed, the rest is base64-decoded into the image, and the
     * entered code goes with the token pair to onSecurityCodeConfirmed.
     */
    private void showCaptchaDialog(String captchaData, String tokenKey, String tokenValue) {
        if (!captchaData.startsWith("data:image/")) {
            AppToast.make(context, getString(R.string.error), Toast.LENGTH_SHORT, AppToast.ERROR).show();
            return;
        }
        captchaData = captchaData.replace("data:image/png;base64,", "");
        captchaData = captchaData.replace("data:image/jpeg;base64,", "");
        View dialogView = View.inflate(context, R.layout.captcha_dialog, null);
        ImageView captchaImage = dialogView.findViewById(R.id.image);
        TextInputEditText securityCode = dialogView.findViewById(R.id.code);
        byte[] imageBytes = Base64.decode(captchaData, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        captchaImage.setImageBitmap(bitmap);
        new AppDialogBuilder(context)
                .setTitle(R.string.security_code)
                .setMessage(this.getString(R.string.security_code_message))
                .setView(dialogView)
                .setPositiveButton(R.string.send, (dialogInterface, id) -> this.onSecurityCodeConfirmed(securityCode, tokenKey, tokenValue, dialogInterface, id))
                .setNegativeButton(R.string.cancel, (dialogInterface, id) -> onNoopClick(dialogInterface, id))
                .setCancelable(false)
                .show();
    }

    private void setupEditTestimonialButtons(MaterialButton closeButton, MaterialButton submitButton, TextInputEditText messageInput, DialogInterface dialogInterface) {
        closeButton.setOnClickListener(v -> dismissEditTestimonial(dialogInterface, v));
        submitButton.setOnClickListener(v -> onTestimonialSubmit(messageInput, dialogInterface, v));
    }

    /**
     * Shows the saved testimonial with close and edit buttons.
     */
    private void showTestimonialReview() {
        View dialogView = View.inflate(context, R.layout.transaction_review_dialog, null);
        TextView name = dialogView.findViewById(R.id.user);
        TextView phone = dialogView.findViewById(R.id.phoneNumber);
        TextView date = dialogView.findViewById(R.id.date);
        TextView message = dialogView.findViewById(com.github.appintro.R.id.message);
        name.setText(testimonial.getName());
        phone.setText(testimonial.getPhone());
        date.setText(testimonial.getDate());
        message.setText(testimonial.getMessage());
        MaterialButton close = dialogView.findViewById(R.id.close);
        MaterialButton edit = dialogView.findViewById(R.id.edit);
        long now = System.currentTimeMillis() / 1000;
        // A testimonial can be edited for two days after it was written
        long editDeadline = testimonial.getTimestamp() + (2 * 24 * 60 * 60);
        // For example, a testimonial written at T seconds keeps its edit button until T + 172800,
        // and the button is hidden once now is past that.
        if (editDeadline < now) {
            edit.setVisibility(View.GONE);
        }
        AppDialogBuilder builder = new AppDialogBuilder(context);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> setupEditButtons(close, edit, dialogInterface));
        dialog.show();
    }

    /**
     * Stops polling for good, because pollingStopped keeps onResume from starting it again.
     * parseTransactionDetails posts this three minutes after polling starts.
     */
    private void stopPolling() {
        this.pollingStopped = true;
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer.purge();
            this.pollTimer = null;
        }
    }

    /**
     * Disables the pay button and counts down the given seconds, showing the remaining whole
     * seconds in its label, then restores the label and enables the button again. bindViews and
     * requestPaymentConfirm both start it.
     */
    private void startPayCountdown(final int seconds) {
        this.payButton.setEnabled(false);
        this.paymentCountdown = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onFinish() {
                TransactionDetailsActivity.this.payButton.setText(R.string.payment_confirm);
                TransactionDetailsActivity.this.payButton.setEnabled(true);
                TransactionDetailsActivity.this.paymentCountdown = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 19500 ms left shows as 19.
                long secondsLeft = millisUntilFinished / 1000;
                String text = TransactionDetailsActivity.this.getString(R.string.payment_confirm) + " (" + secondsLeft + ")";
                TransactionDetailsActivity.this.payButton.setText(text);
            }
        }.start();
    }

    /**
     * Each help action closes the help dialog before opening its own form or screen.
     */
    private void onHelp1Click(AlertDialog dialog, View v) {
        dialog.dismiss();
        this.showPaymentHelp(this.getString(R.string.transaction_help1));
    }

    /**
     * Stops the timer without setting pollingStopped, so onResume can start it again; used when
     * the screen pauses, stops, is destroyed or is left.
     */
    private void cancelPolling() {
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer.purge();
            this.pollTimer = null;
        }
    }

    private void onHelp2Click(AlertDialog dialog, View v) {
        dialog.dismiss();
        this.showPaymentHelp(this.getString(R.string.transaction_help2));
    }

    /**
     * Form for a new testimonial. Back presses and outside taps do not close it; only close, or
     * send with a valid message, does.
     */
    private void showTestimonialForm() {
        View dialogView = View.inflate(context, R.layout.form_testimonial_dialog, null);
        TextInputEditText messageInput = dialogView.findViewById(com.github.appintro.R.id.message);
        MaterialButton closeButton = dialogView.findViewById(R.id.close);
        MaterialButton submitButton = dialogView.findViewById(R.id.send);
        AppDialogBuilder builder = new AppDialogBuilder(context);
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> setupTestimonialButtons(closeButton, submitButton, messageInput, dialogInterface));
        dialog.show();
    }

    private void onHelp3Click(AlertDialog dialog, View v) {
        dialog.dismiss();
        this.sendComplaint(this.getResources().getString(R.string.transaction_help3));
    }

    /**
     * The contact page receives the whole transaction as an extra.
     */
    private void onHelp4Click(AlertDialog dialog, View v) {
        dialog.dismiss();
        Intent intent = new Intent(context, ContactUsActivity.class);
        intent.putExtra("transaction", transaction);
        startActivity(intent);
    }

    private static void dismissAlert(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Wires the help dialog's four actions: two payment-help forms, a complaint that is enabled
     * only for successful transactions, and the contact page.
     */
    private void setupHelpDialog(View dialogView, AlertDialog dialog, DialogInterface dialogInterface) {
        dialogView.findViewById(R.id.help1).setOnClickListener(v -> this.onHelp1Click(dialog, v));
        dialogView.findViewById(R.id.help2).setOnClickListener(v -> this.onHelp2Click(dialog, v));
        View help3 = dialogView.findViewById(R.id.help3);
        if (this.transaction.isSuccess()) {
            help3.setOnClickListener(v -> this.onHelp3Click(dialog, v));
        } else {
            help3.setEnabled(false);
        }
        dialogView.findViewById(R.id.help4).setOnClickListener(v -> this.onHelp4Click(dialog, v));
        dialogView.findViewById(R.id.close).setOnClickListener(v -> dismissAlert(dialog, v));
    }

    private static void clearFieldFocus(TextInputEditText dateInput, DialogInterface dialog) {
        dateInput.clearFocus();
    }

    /**
     * CalendarView months are zero-based, so 1 is added, and day and month are padded to two
     * digits, giving dd-MM-yyyy. For example, day 5 with month index 2 gives 05-03- followed by
     * the year. The picker then closes.
     */
    private static void onDateSelected(TextInputEditText dateInput, DialogInterface dialog, CalendarView view, int year, int month, int dayOfMonth) {
        String dayStr = String.valueOf(dayOfMonth);
        String monthStr = String.valueOf(month + 1);
        String yearStr = String.valueOf(year);
        if (dayStr.length() == 1) dayStr = "0" + dayStr;
        if (monthStr.length() == 1) monthStr = "0" + monthStr;
        String selectedDate = dayStr + "-" + monthStr + "-" + yearStr;
        dateInput.setText(selectedDate);
        dialog.dismiss();
    }

    /**
     * Moves the arrow down by targetY over 600 ms, then animateArrowBack brings it back. The two
     * methods call each other when an animation ends, so the bounce keeps repeating with a 1.2
     * second period.
     */
    private void animateArrowTo(final int targetY) {
        this.arrowView.animate()
                .translationY(targetY)
                .alpha(1.0f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        TransactionDetailsActivity.this.animateArrowBack(targetY);
                    }
                });
    }

    /**
     * Each date change fills the field and closes the picker.
     */
    private static void setupDatePicker(CalendarView calendarView, TextInputEditText dateInput, DialogInterface dialog) {
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) ->
                TransactionDetailsActivity.onDateSelected(dateInput, dialog, view, year, month, dayOfMonth));
    }

    private void animateArrowBack(int startY) {
        this.arrowView.animate()
                .translationY(0)
                .alpha(1.0f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        TransactionDetailsActivity.this.animateArrowTo(startY);
                    }
                });
    }

    /**
     * On focus, opens a calendar capped at the current time, so future transfer dates cannot be
     * picked. Dismissing it clears the field's focus, so focusing the field again opens the picker
     * again.
     */
    private void onDateFocusChange(TextInputEditText dateInput, View view, boolean hasFocus) {
        if (hasFocus) {
            CalendarView calendarView = new CalendarView(this.context);
            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
            AlertDialog datePickerDialog = new AppDialogBuilder(this.context)
                    .setTitle(R.string.transfer_date)
                    .setView(calendarView)
                    .setOnDismissListener(dialog -> TransactionDetailsActivity.clearFieldFocus(dateInput, dialog))
                    .create();
            datePickerDialog.setOnShowListener(dialog -> TransactionDetailsActivity.setupDatePicker(calendarView, dateInput, dialog));
            datePickerDialog.show();
        }
    }

    /**
     * Detail rows for non-shipping transactions. The product title joins the provider and voucher
     * names unless the voucher name already contains the provider name, and puts the product name
     * first unless the title already contains it; matching ignores case. For example, provider
     * Alpha, voucher Alpha 10 and product Beta give Beta Alpha 10.
     */
    private ArrayList<String[]> buildDetailRows() {
        ArrayList<String[]> details = new ArrayList<>();
        details.add(new String[]{this.getString(R.string.date), this.transaction.getDate()});
        details.add(new String[]{this.getString(R.string.transaction_id), String.valueOf(this.transaction.getId())});
        String productTitle = this.transaction.getProviderName() + " " + this.transaction.getVoucherName();
        if (this.transaction.getVoucherName().toLowerCase().contains(this.transaction.getProviderName().toLowerCase())) {
            productTitle = this.transaction.getVoucherName();
        }
        if (!productTitle.toLowerCase().contains(this.transaction.getProductName().toLowerCase())) {
            productTitle = this.transaction.getProductName() + " " + productTitle;
        }
        details.add(new String[]{this.getString(R.string.product), productTitle});
        // The customer id row uses the product's own label and appears only when a customer id
        // exists.
        if (!this.transaction.getCustomerId().isEmpty()) {
            details.add(new String[]{this.product.getCustomerIdLabel(), this.transaction.getCustomerId()});
        }
        details.add(new String[]{this.getString(R.string.phone_number), this.transaction.getPhone()});
        details.add(new String[]{this.getString(R.string.payment), this.transaction.getPaymentName()});
        details.add(new String[]{this.getString(R.string.status), this.transaction.getStatus()});
        // A successful transaction shows its serial number when non-empty; an unsuccessful one
        // shows its status info instead, when present.
        if (this.transaction.isSuccess() && !this.transaction.getSn().isEmpty()) {
            details.add(new String[]{this.getString(R.string.sn_ref), this.transaction.getSn()});
        } else if (!this.transaction.isSuccess() && this.transaction.getStatusInfo() != null && !this.transaction.getStatusInfo().isEmpty()) {
            details.add(new String[]{this.getString(R.string.status_info), this.transaction.getStatusInfo()});
        }
        // The price value is the {HARGA} placeholder rather than an amount; bindViews gives the
        // adapter the formatted price alongside these rows.
        details.add(new String[]{this.getString(R.string.price), "{HARGA}"});
        return details;
    }

    private static void dismissBottomSheet(BottomSheetDialog bottomSheet, View view) {
        bottomSheet.dismiss();
    }

    /**
     * Detail rows for shipped goods: weight, original price, quantity and total, in place of the
     * product title, customer id and status rows.
     */
    private ArrayList<String[]> buildProductDetailRows() {
        ArrayList<String[]> details = new ArrayList<>();
        details.add(new String[]{this.getString(R.string.date), this.transaction.getDate()});
        details.add(new String[]{this.getString(R.string.transaction_id), String.valueOf(this.transaction.getId())});
        details.add(new String[]{this.getString(R.string.product), this.transaction.getVoucherName()});
        details.add(new String[]{this.getString(R.string.weight), this.transaction.getWeight()});
        details.add(new String[]{this.getString(R.string.price), this.transaction.getOriginalAmount()});
        details.add(new String[]{this.getString(R.string.quantity), String.valueOf(this.transaction.getQuantity())});
        details.add(new String[]{this.getString(R.string.payment), this.transaction.getPaymentName()});
        details.add(new String[]{this.getString(R.string.total_amount), this.transaction.getPriceStr()});
        return details;
    }

    /**
     * Send handler of the payment-help sheet. Builds a multi-line complaint from the transaction
     * id, the chosen help text and the bank, name, account number, amount and date fields as
     * typed, then posts it to send-feedback. Only success closes the sheet and records the
     * feedback time; on failure the form stays open with a message.
     */
    private void submitComplaint(String message, AutoCompleteTextView bank, TextInputEditText name,
                                 TextInputEditText accountNumber, TextInputEditText amount,
                                 TextInputEditText date, DialogInterface dialog, View view) {
        int transactionId = this.transaction.getId();
        String bankName = bank.getText().toString();
        String accName = name.getText().toString();
        String accountNumberText = accountNumber.getText().toString();
        String transferAmount = amount.getText().toString();
        String transferDate = date.getText().toString();

        final String finalMessage = "Komplain Transaksi ID: " + transactionId + " > " + message +
                "\nBANK: " + bankName +
                "\nNAMA: " + accName +
                "\nNO. REK: " + accountNumberText +
                "\nJUMLAH: " + transferAmount +
                "\nTANGGAL: " + transferDate;

        LoadingDialog loadingDialog = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = config.getRequestParams();
        params.put("message", finalMessage);
        params.put("invoice_id", "0");
        apiClient.post(config.getApiUrl("send-feedback"), params, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                MessageDialog.show(context, response, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        dialog.dismiss();
                        config.setLastFeedbackTime(System.currentTimeMillis() / 1000);
                        AppToast.make(context, json.getString("message"), Toast.LENGTH_LONG, AppToast.SUCCESS).show();
                    } else {
                        MessageDialog.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageDialog.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Loads the delivery status page for this transaction and its awb number into a WebView shown
     * in a bottom sheet.
     */
    private void showDeliveryStatus() {
        View dialogView = View.inflate(context, R.layout.delivery_status_dialog, null);
        WebView webView = dialogView.findViewById(R.id.webView);
        // Returning true for every link keeps the WebView on the status page, so clicked links go
        // nowhere.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        this.config.setupWebView(this, webView);
        webView.loadUrl(this.config.getUrl("status-pengiriman/trx/" + this.transaction.getId() + "/" + this.transaction.getAwbNumber()));
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(dialogView);
        bottomSheetDialog.setOnShowListener(dialogInterface -> setupBottomSheet(dialogView, dialogInterface));
        bottomSheetDialog.show();
    }

    private void setupSheetButtons(View dialogView, MaterialButton sendButton, String message, AutoCompleteTextView bank, TextInputEditText name, TextInputEditText accountNumber, TextInputEditText amount, TextInputEditText date, DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
        dialogView.findViewById(R.id.close).setOnClickListener(v -> dismissBottomSheet(bottomSheetDialog, v));
        sendButton.setOnClickListener(v -> submitComplaint(message, bank, name, accountNumber, amount, date, dialog, v));
    }

    /**
     * Adds the shipping block under the details: origin city and province, courier, cost,
     * estimate, awb number, delivery status and receiver. The status has its underscores turned
     * into spaces and is upper-cased, so in_transit shows as IN TRANSIT.
     */
    private void addShippingView() {
        View shippingView = View.inflate(context, R.layout.transaction_details_with_shipping, null);
        String from = this.transaction.getShippingFrom().getCity() + " - " + this.transaction.getShippingFrom().getProvince();
        ((TextView) shippingView.findViewById(R.id.shippingFrom)).setText(from);
        ((TextView) shippingView.findViewById(R.id.courierName)).setText(this.transaction.getCourier().getName());
        ((TextView) shippingView.findViewById(R.id.shippingAmount)).setText(this.transaction.getCourier().getCost());
        // The {EST} placeholder in the estimation_ string is replaced by the courier's estimate.
        String etd = this.getString(R.string.estimation_).replace("{EST}", this.transaction.getCourier().getEtd());
        ((TextView) shippingView.findViewById(R.id.etd)).setText(etd);
        ((TextView) shippingView.findViewById(R.id.awbNumber)).setText(this.transaction.getAwbNumber());
        String status = this.transaction.getDeliveryStatus().replace("_", " ").toUpperCase();
        ((TextView) shippingView.findViewById(R.id.status)).setText(status);
        shippingView.findViewById(R.id.viewStatus).setOnClickListener(this::onViewStatusClick);
        ((TextView) shippingView.findViewById(R.id.shippingReceiver)).setText(this.transaction.getShippingTo().getName());
        ((TextView) shippingView.findViewById(R.id.shippingPhone)).setText(this.transaction.getShippingTo().getPhone());
        String address = this.transaction.getShippingTo().getAddress() + " " + this.transaction.getShippingTo().getCity() + " - "
                + this.transaction.getShippingTo().getProvince() + " " + this.transaction.getShippingTo().getPostalCode();
        ((TextView) shippingView.findViewById(R.id.shippingAddress)).setText(address);
        this.detailsLayout.addView(shippingView);
    }

    /**
     * Pull-to-refresh restarts the screen with the same intent. If that intent carried data, the
     * new screen parses the same data again instead of fetching.
     */
    private void onRefresh() {
        this.startActivity(this.getIntent());
        this.finish();
    }

    /**
     * Binds the parsed state to the layout and decides what this transaction offers. It must run
     * after parseTransactionDetails has filled transaction, details, price and the optional
     * extras, since every branch reads them.
     */
    private void bindViews() {
        String[] bankTransferMethods = new String[]{
                "bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm", "bank_permata",
                "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"
        };
        // A transaction waiting for payment is shown here only when its payment id is in
        // bankTransferMethods. Any other id opens the web transaction page and closes this screen
        // before any view is bound.
        if (this.transaction.isWaitingPayment() && !Arrays.asList(bankTransferMethods).contains(this.transaction.getPaymentId())) {
            this.config.openUrl(this.config.getUrl("akun/riwayat-transaksi/view/" + this.transaction.getId()));
            this.finish();
            return;
        }
        View helpView = findViewById(R.id.help);
        View footerView = findViewById(R.id.footerContent);
        // The reorder item is added only for one configured domain, and only if
        // onCreateOptionsMenu has already stored the menu; when bindViews runs before that, menu
        // items are skipped.
        if (this.config.getDomain().equals("reseller.example") && this.optionsMenu != null) {
            MenuItem reorderItem = optionsMenu.add(getString(R.string.re_order));
            reorderItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            reorderItem.setIcon(R.drawable.ic_baseline_shopping_cart_checkout_24);
            reorderItem.setOnMenuItemClickListener(this::onReorderMenuClick);
        }
        findViewById(com.github.appintro.R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.productLayout).setOnClickListener(this::openProductDetails);
        ((TextView) findViewById(R.id.voucher)).setText(this.transaction.getVoucherName());
        ((TextView) findViewById(R.id.provider)).setText(this.transaction.getProductName() + " / " + this.transaction.getProviderName());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the rows and the formatted price.
        this.detailsAdapter = new DetailsAdapter(this.details, this.config.formatPrice(this.price));
        recyclerView.setAdapter(this.detailsAdapter);
        // Shipping data decides whether the shipping block is added; without it, the details
        // container is hidden.
        if (this.transaction.getShippingFrom() != null) {
            addShippingView();
        } else {
            findViewById(R.id.details).setVisibility(View.GONE);
        }
        MaterialButton productChoicesBtn = findViewById(R.id.productChoicesBtn);
        // Successful transactions show the footer, with its help and testimonial actions, in place
        // of the top help view. The testimonial entry is hidden when the hide_testimonial option
        // is true.
        if (this.transaction.isSuccess()) {
            footerView.setVisibility(View.VISIBLE);
            helpView.setVisibility(View.GONE);
            findViewById(R.id.help2).setOnClickListener(this::onFooterHelpClick);
            if (this.testimonial != null) {
                ((ImageView) findViewById(R.id.testimonialIcon)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment_black_24dp));
            }
            findViewById(R.id.testimonial).setOnClickListener(this::onTestimonialClick);
            boolean hideTestimonial = (Boolean) this.config.getOption("hide_testimonial", Boolean.FALSE);
            if (hideTestimonial) {
                findViewById(R.id.testimonial).setVisibility(View.GONE);
            } else {
                findViewById(R.id.testimonial).setVisibility(View.VISIBLE);
            }
            // A ppob product replaces the footer with a pay button that shows its price in place
            // of {AMOUNT}, and performClick opens its order sheet at once.
            if (this.ppobProduct != null) {
                String buttonText = this.getString(R.string.pay_amount_btn).replace("{AMOUNT}", this.ppobProduct.getPriceStr());
                productChoicesBtn.setText(buttonText);
                productChoicesBtn.setOnClickListener(this::onPayClick);
                helpView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                productChoicesBtn.setVisibility(View.VISIBLE);
                productChoicesBtn.performClick();
            }
        } else {
            helpView.setOnClickListener(this::onHelpClick);
        }
        // While waiting for payment: cancel is offered in the overflow menu, the bank transfer
        // block appears when bankAccount is set, and the confirm button appears when the payment
        // method allows confirmation.
        if (this.transaction.isWaitingPayment()) {
            if (this.optionsMenu != null) {
                MenuItem cancelItem = optionsMenu.add(getString(R.string.cancel_transaction));
                cancelItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                cancelItem.setOnMenuItemClickListener(this::onCancelMenuClick);
            }
            if (this.bankAccount != null) {
                TextView paymentName = findViewById(R.id.paymentName);
                paymentName.setText(this.transaction.getPaymentName());
                if (!this.transaction.getPaymentLogo().isEmpty()) {
                    ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    // The logo replaces the payment name only after it has loaded; a failed load
                    // leaves the name showing.
                    Picasso.get()
                            .load(this.config.getImageUrl(this.transaction.getPaymentLogo()))
                            .into(paymentLogo, new com.squareup.picasso.Callback() {
                                @Override
                                public void onError(Exception e) {
                                }

                                @Override
                                public void onSuccess() {
                                    paymentLogo.setVisibility(View.VISIBLE);
                                    paymentName.setVisibility(View.GONE);
                                }
                            });
                }
                TextView account = findViewById(R.id.account);
                account.setText(this.bankAccount.get("account"));
                account.setOnClickListener(this::copyAccountNumber);
                ((TextView) findViewById(R.id.accountName)).setText(this.bankAccount.get("name"));
                TextView paymentAmount = findViewById(R.id.paymentAmount);
                paymentAmount.setText(this.transaction.getPriceStr());
                paymentAmount.setOnClickListener(this::copyTransferAmount);
                ((TextView) findViewById(R.id.transfer_help))
                        .setText(getResources().getString(R.string.transfer_help).replace("{DATE}", this.transaction.getExpiredTime()));
                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            if (this.hasActivePaymentMethod(this.transaction.getPaymentId())) {
                arrowView = findViewById(R.id.arrow);
                arrowView.post(this::animateArrow);
                payButton = findViewById(R.id.confirm_button);
                payButton.setOnClickListener(this::onConfirmPaymentClick);
                long now = System.currentTimeMillis() / 1000L;
                long threshold = now - 30;
                long lastConfirmTime = this.config.getLastConfirmTime();
                // Payment confirmation is rate limited to once every 30 seconds
                if (lastConfirmTime > threshold) {
                    // For example, a confirmation 10 seconds ago gives lastConfirmTime = now - 10
                    // and threshold = now - 30, so the button waits 20 seconds.
                    this.startPayCountdown((int) (this.config.getLastConfirmTime() - threshold));
                }
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        } else if (this.transaction.isSuccess() && this.ppobProduct == null && !this.transaction.getVoucherName().toLowerCase().startsWith("cek")) {
            if (this.optionsMenu != null) {
                MenuItem shareItem = this.optionsMenu.add(this.getString(R.string.share));
                shareItem.setIcon(R.drawable.ic_share_white_24dp);
                shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setOnMenuItemClickListener(this::onShareMenuClick);
                if (this.optionsMenu != null) {
                    MenuItem printItem = this.optionsMenu.add(this.getString(R.string.print));
                    printItem.setIcon(R.drawable.ic_print_white_24dp);
                    printItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    printItem.setOnMenuItemClickListener(this::onPrintMenuClick);
                }
            }
        }
        // Product choices apply to successful transactions without a ppob product. performClick
        // opens them at once, and the choices button takes the place of the help view and the
        // footer.
        if (this.productChoices != null && this.transaction.isSuccess() && this.ppobProduct == null) {
            productChoicesBtn.setText(this.productChoices.getButtonText());
            productChoicesBtn.setOnClickListener(this::onProductChoicesClick);
            productChoicesBtn.performClick();
            helpView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            productChoicesBtn.setVisibility(View.VISIBLE);
        }
        // The server help button takes the help view's place when the choices button and the
        // footer are hidden, so it never competes with them. (Requiring a hidden help view too
        // left no transaction that could show it.)
        if (productChoicesBtn.getVisibility() == View.GONE && helpView.getVisibility() != View.GONE
                && footerView.getVisibility() == View.GONE && this.helpButton != null) {
            ((TextView) findViewById(R.id.help1Text)).setText(this.helpButton.helpText);
            helpView.setOnClickListener(this::onHelpButtonClick);
            helpView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Result of either launch through activityLauncher. For 1001, an accepted enable prompt starts
     * the printer again and a refusal shows bluetooth_disabled. For 543, a successful result
     * carrying image_uri is shared through the chooser; other results are ignored.
     */
    private void onActivityResult(ActivityResult result) {
        if (this.pendingRequestCode == 1001) {
            if (result.getResultCode() == RESULT_OK) {
                this.printer.start(this.context);
            } else {
                AppToast.make(this.context, this.getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT, AppToast.ERROR).show();
            }
        } else if (this.pendingRequestCode == 543 && result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getStringExtra("image_uri") != null) {
            String imageUri = result.getData().getStringExtra("image_uri");
            this.shareImage(Uri.parse(imageUri));
        }
    }

    /**
     * Confirmation before cancelling; only yes sends the request.
     */
    private void showCancelConfirm() {
        new AppDialogBuilder(context).setTitle(getString(R.string.cancel_transaction))
                .setMessage(getString(R.string.cancel_transaction_message))
                .setPositiveButton(R.string.yes, (dialogInterface, id) -> this.onCancelTransactionConfirmed(dialogInterface, id))
                .setNegativeButton(R.string.no, (dialogInterface, id) -> onCancelNoClick(dialogInterface, id))
                .show();
    }

    /**
     * Rechecking sends a request whose permissions were all granted on to enabling Bluetooth. A
     * denied or cancelled (empty) request ends here, so a denial is not asked again in a loop.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        if (!result.isEmpty() && !result.containsValue(false)) {
            this.requestBluetoothPermissions();
        }
    }

    /**
     * Posts the confirmation to this transaction's payment URL, adding captcha and the token pair
     * only when given. A successful JSON reply restarts the screen with its own intent. A request
     * error, an unsuccessful reply or unreadable JSON all record the confirm time, start the
     * 30-second wait (the same limit bindViews applies on reload) and show the same info toast.
     */
    private void requestPaymentConfirm(String securityCode, String tokenKey, String tokenValue) {
        LoadingDialog loadingDialog = new LoadingDialog.Builder(context).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = config.getRequestParams();
        if (securityCode != null) {
            params.put("captcha", securityCode);
        }
        if (tokenKey != null && tokenValue != null) {
            params.put(tokenKey, tokenValue);
        }
        apiClient.post(config.getUrl("/payment/" + transaction.getPaymentId() + "/trx/" + transaction.getId() + "?format=json"), params, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                config.setLastConfirmTime(System.currentTimeMillis() / 1000);
                startPayCountdown(30);
                AppToast.make(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, AppToast.INFO).show();
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        startActivity(getIntent());
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                config.setLastConfirmTime(System.currentTimeMillis() / 1000);
                startPayCountdown(30);
                AppToast.make(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, AppToast.INFO).show();
            }
        });
    }

    /**
     * Shows the refresh spinner, then restarts the screen with the same intent.
     */
    private boolean onRefreshMenuClick(MenuItem item) {
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(true);
        }
        this.startActivity(this.getIntent());
        this.finish();
        return true;
    }

    /**
     * With a site key, SafetyNet reCAPTCHA runs first and its token goes on through
     * onCaptchaResult; the listeners are bound to this activity and are removed when it stops.
     * Without a key, the captcha is requested with an empty token.
     */
    private void requestCaptchaOrVerify() {
        if (this.recaptchaKey != null && !this.recaptchaKey.isEmpty()) {
            com.google.android.gms.safetynet.SafetyNet.getClient(this.context)
                    .verifyWithRecaptcha(this.recaptchaKey)
                    .addOnSuccessListener(this, this::onCaptchaResult)
                    .addOnFailureListener(this, this::showPaymentError);
        } else {
            this.requestPaymentCaptcha("");
        }
    }

    /**
     * Runs on the UI thread after a failed logo write. It removes the saved logo and
     * print_use_logo so later receipts print without a logo.
     */
    private void onLogoPrintFailed() {
        this.config.getPreferences().edit()
                .remove("logo")
                .remove("print_use_logo")
                .apply();

        AppToast.make(this.context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, AppToast.ERROR).show();
    }

    /**
     * Edit form prefilled with the saved message, with the cursor at its end. Saving goes through
     * onTestimonialSubmit, and submitTestimonial sends nothing when the text is unchanged.
     */
    private void showEditTestimonial() {
        View dialogView = View.inflate(context, R.layout.form_testimonial_dialog, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.edit_testimonial);
        TextInputEditText editText = dialogView.findViewById(com.github.appintro.R.id.message);
        editText.setText(testimonial.getMessage());
        editText.setSelection(testimonial.getMessage().length());
        MaterialButton cancelButton = dialogView.findViewById(R.id.close);
        MaterialButton saveButton = dialogView.findViewById(R.id.send);
        saveButton.setText(R.string.save);
        AppDialogBuilder builder = new AppDialogBuilder(context);
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> setupEditTestimonialButtons(cancelButton, saveButton, editText, dialogInterface));
        dialog.show();
    }

    /**
     * After a failed socket write, the printer is disconnected, closed and started again, and then
     * the error message is shown.
     */
    private void onPrintError(IOException e) {
        this.printer.disconnect();
        this.printer.close();
        this.printer.start(this.context);
        AppToast.make(this.context, e.getMessage(), Toast.LENGTH_SHORT, AppToast.ERROR).show();
    }

    /**
     * Fetches the transaction by id through config. A failure shows the response and leaves the
     * screen; success hands the body to parseTransactionDetails. ppobProduct is cleared first so
     * no product from earlier data remains.
     */
    private void loadTransaction(int id) {
        this.ppobProduct = null;
        LoadingDialog loadingDialog = new LoadingDialog.Builder(this.context).setMessage(this.getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        config.loadTransaction(this.apiClient, id, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                AppToast.make(context, response, Toast.LENGTH_LONG, AppToast.ERROR).show();
                onBackPressed();
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                parseTransactionDetails(response);
            }
        });
    }

    private void onLogoPrintFailedAlt() {
        this.config.getPreferences().edit()
                .remove("logo")
                .remove("print_use_logo")
                .apply();

        AppToast.make(this.context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, AppToast.ERROR).show();
    }

    /**
     * One poll tick, skipped while a request is still outstanding. When the server reports the
     * transaction is no longer in process and polling is still active, the timer is cancelled and
     * the screen reopens by id, so it fetches fresh details. Errors and bad JSON only clear the
     * busy flag, and the next tick tries again.
     */
    private void pollTransactionStatus(int id) {
        if (this.loadingDetails) return;
        this.loadingDetails = true;
        Map<String, String> params = config.getRequestParams();
        params.put("requests[transaction_details][id]", String.valueOf(id));
        apiClient.post(config.getApiUrl("get"), params, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                loadingDetails = false;
            }

            @Override
            public void onSuccess(String response) {
                loadingDetails = false;
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject detailsJson = json.getJSONObject("transaction_details");
                        if (detailsJson.getBoolean("success")) {
                            transaction.setInProcess(detailsJson.getJSONObject("results").getBoolean("is_in_process"));
                            // Because of the pollTimer check, a reply that arrives after polling
                            // was cancelled changes nothing on screen.
                            if (!transaction.isInProcess() && pollTimer != null) {
                                pollTimer.cancel();
                                pollTimer = null;
                                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                                intent.putExtra("id", transaction.getId());
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onPrintErrorAlt(IOException e) {
        this.printer.disconnect();
        this.printer.close();
        this.printer.start(this.context);
        AppToast.make(this.context, e.getMessage(), Toast.LENGTH_SHORT, AppToast.ERROR).show();
    }

    /**
     * Parses a combined response (account, recaptcha_key, transaction_details, testimonial,
     * payments and optional print_logo) into fields, then calls bindViews and starts polling when
     * needed. Every path other than full success ends in onBackPressed: an unsuccessful response,
     * a missing transaction, an unknown product or any JSONException.
     */
    private void parseTransactionDetails(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                this.recaptchaKey = json.getJSONObject("recaptcha_key").getString("result");
                JSONObject accountJson = json.getJSONObject("account");
                JSONObject accountResults = accountJson.getJSONObject("results");
                this.account = new Account();
                this.account.setId(accountResults.getInt("id"));
                this.account.setUsername(accountResults.getString("username"));
                this.account.setName(accountResults.getString("name"));
                this.account.setEmail(accountResults.getString("email"));
                this.account.setPhone(accountResults.getString("phone"));
                this.account.setBalance(accountResults.getInt("balance"));
                this.account.setBalanceStr(accountResults.getString("balance_str"));
                JSONObject detailsJson = json.getJSONObject("transaction_details");
                if (detailsJson.getBoolean("success")) {
                    if (json.has("print_logo")) {
                        this.printLogo = json.getJSONObject("print_logo").getBoolean("result");
                    }
                    JSONObject results = detailsJson.getJSONObject("results");
                    JSONObject paymentJson = results.getJSONObject("payment");
                    JSONObject productJson = results.getJSONObject("product");
                    JSONObject providerJson = results.getJSONObject("provider");
                    JSONObject voucherJson = results.getJSONObject("voucher");
                    if (results.has("help_button")) {
                        this.helpButton = new HelpButton();
                        this.helpButton.helpText = results.getJSONObject("help_button").getString("text");
                        this.helpButton.helpUrl = results.getJSONObject("help_button").getString("url");
                    } else {
                        this.helpButton = null;
                    }
                    if (results.has("product_choices")) {
                        JSONArray items = results.getJSONObject("product_choices").getJSONArray("items");
                        if (items.length() > 0) {
                            this.productChoices = new ProductChoicesDialog(this, results.getInt("id"), results.getJSONObject("product_choices"));
                        }
                    }
                    JSONObject testimonialJson = json.getJSONObject("testimonial");
                    // Only an object under results is parsed; any other value leaves testimonial
                    // unset.
                    if (testimonialJson.getBoolean("success") && testimonialJson.get("results") instanceof JSONObject) {
                        JSONObject testimonialResults = json.getJSONObject("testimonial").getJSONObject("results");
                        this.testimonial = new Testimonial();
                        this.testimonial.setId(testimonialResults.getInt("id"));
                        this.testimonial.setName(testimonialResults.getString("name"));
                        this.testimonial.setPhone(testimonialResults.getString("phone"));
                        this.testimonial.setPublished(testimonialResults.getBoolean("is_published"));
                        this.testimonial.setMessage(testimonialResults.getString("message"));
                        this.testimonial.setTimestamp(testimonialResults.getInt("timestamp"));
                        this.testimonial.setDate(testimonialResults.getString("date"));
                    }
                    this.product = config.getProduct(productJson.getString("id"));
                    // The product supplies the customer id label, so a product id that config does
                    // not know ends the screen.
                    if (this.product == null) {
                        AppToast.make(context, getString(R.string.error), Toast.LENGTH_LONG, AppToast.ERROR).show();
                        onBackPressed();
                        return;
                    }
                    // Without numeric price and income, the price is read from the digits of
                    // price_str (12.500 gives 12500) and income is 0.
                    if (results.has("price") && results.has("income")) {
                        this.price = results.getLong("price");
                        this.income = results.getLong("income");
                    } else {
                        this.price = Long.parseLong(results.getString("price_str").replaceAll("[^\\d]", ""));
                        this.income = 0L;
                    }
                    this.transaction = new Transaction();
                    this.transaction.setId(results.getInt("id"));
                    String image = results.getString("image");
                    // An empty image falls back to /assets/ followed by the product id and .png on
                    // the site.
                    if (image.isEmpty()) {
                        this.transaction.setImage(this.config.getUrl("/assets/" + productJson.getString("id") + ".png"));
                    } else {
                        this.transaction.setImage(image);
                    }
                    this.transaction.setProductId(productJson.getString("id"));
                    this.transaction.setProductName(productJson.getString("name"));
                    this.transaction.setProviderId(providerJson.getInt("id"));
                    this.transaction.setProviderName(providerJson.getString("name"));
                    this.transaction.setVoucherId(voucherJson.getInt("id"));
                    this.transaction.setVoucherName(voucherJson.getString("name"));
                    this.transaction.setWeight(results.getString("weight"));
                    this.transaction.setPaymentId(paymentJson.getString("id"));
                    this.transaction.setPaymentLogo(paymentJson.getString("logo"));
                    this.transaction.setPaymentName(paymentJson.getString("name"));
                    this.transaction.setCustomerId(results.getString("customer_id"));
                    this.transaction.setPhone(results.getString("phone"));
                    this.transaction.setQuantity(results.getInt("quantity"));
                    this.transaction.setWeight(results.getString("weight"));
                    this.transaction.setOriginalAmount(results.getString("original_amount"));
                    this.transaction.setPriceStr(results.getString("price_str"));
                    this.transaction.setDate(results.getString("date"));
                    this.transaction.setStatus(results.getString("status"));
                    this.transaction.setSn(results.getString("sn"));
                    if (results.has("billing_details")) {
                        this.transaction.setBillingDetails(results.getJSONArray("billing_details"));
                    }
                    // Status info comes from the first of status_info, gg and error that is
                    // present.
                    if (results.has("status_info")) {
                        this.transaction.setStatusInfo(results.getString("status_info"));
                    } else if (results.has("gg")) {
                        this.transaction.setStatusInfo(results.getString("gg"));
                    } else if (results.has("error")) {
                        this.transaction.setStatusInfo(results.getString("error"));
                    }
                    this.transaction.setExpiredTime(results.getString("expired_time"));
                    this.transaction.setSuccess(results.getBoolean("is_success"));
                    this.transaction.setInProcess(results.getBoolean("is_in_process"));
                    this.transaction.setWaitingPayment(results.getBoolean("is_waiting_payment"));
                    this.transaction.setRefund(results.getBoolean("is_refund"));
                    this.transaction.setExpired(results.getBoolean("is_expired"));
                    if (results.has("bank_account")) {
                        this.bankAccount = new HashMap<>();
                        this.bankAccount.put("account", results.getJSONObject("bank_account").getString("account"));
                        this.bankAccount.put("name", results.getJSONObject("bank_account").getString("name"));
                    }
                    // shipping counts only when it is an object. Any other value leaves the
                    // shipping fields null, which later checks treat as a non-shipping
                    // transaction.
                    if (results.get("shipping") instanceof JSONObject) {
                        JSONObject shippingJson = results.getJSONObject("shipping");
                        JSONObject shippingFrom = shippingJson.getJSONObject("from");
                        Address fromAddress = new Address();
                        fromAddress.setProvinceId(shippingFrom.getInt("province_id"));
                        fromAddress.setProvince(shippingFrom.getString("province"));
                        fromAddress.setCityId(shippingFrom.getInt("city_id"));
                        fromAddress.setCity(shippingFrom.getString("city"));
                        this.transaction.setShippingFrom(fromAddress);
                        JSONObject shippingTo = shippingJson.getJSONObject("to");
                        Address toAddress = new Address();
                        toAddress.setName(shippingTo.getString("name"));
                        toAddress.setPhone(shippingTo.getString("phone"));
                        toAddress.setProvinceId(shippingTo.getInt("province_id"));
                        toAddress.setProvince(shippingTo.getString("province"));
                        toAddress.setCityId(shippingTo.getInt("city_id"));
                        toAddress.setCity(shippingTo.getString("city"));
                        toAddress.setPostalCode(shippingTo.getString("postal_code"));
                        toAddress.setAddress(shippingTo.getString("address"));
                        this.transaction.setShippingTo(toAddress);
                        JSONObject shippingCourier = shippingJson.getJSONObject("courier");
                        Courier courier = new Courier();
                        courier.setId(shippingCourier.getString("id"));
                        courier.setName(shippingCourier.getString("name"));
                        courier.setCost(shippingCourier.getString("cost"));
                        courier.setEtd(shippingCourier.getString("etd"));
                        this.transaction.setCourier(courier);
                        this.transaction.setAwbNumber(shippingJson.getString("awb_number"));
                        this.transaction.setDeliveryStatus(shippingJson.getString("delivery_status"));
                    }
                    // The product's description is saved under its id before the voucher is built.
                    if (results.has("ppob_product")) {
                        JSONObject ppob = results.getJSONObject("ppob_product");
                        Map<String, String> descriptionMap = new HashMap<>();
                        descriptionMap.put(String.valueOf(ppob.getInt("id")), ppob.getString("description"));
                        this.config.saveDescriptions(descriptionMap);
                        this.ppobProduct = Voucher.fromJson(context, ppob);
                    }
                    if (results.has("receipt")) {
                        JSONObject receiptJson = results.getJSONObject("receipt");
                        ArrayList<String[]> body = new ArrayList<>();
                        JSONArray bodyArray = receiptJson.getJSONArray("body");
                        for (int i = 0; i < bodyArray.length(); i++) {
                            JSONArray bodyItem = bodyArray.getJSONArray(i);
                            body.add(new String[]{bodyItem.getString(0), bodyItem.getString(1)});
                        }
                        this.receipt = new Receipt();
                        this.receipt.setDate(receiptJson.getString("date"));
                        this.receipt.setTitle(receiptJson.getString("title"));
                        this.receipt.setSubtitle(receiptJson.getString("subtitle"));
                        this.receipt.setBody(body);
                        // An sn array with at least two entries gives the label and value, and a
                        // third entry gives the style. Otherwise the label depends on whether the
                        // product id is token_pln, and the value is the transaction's serial.
                        if (receiptJson.has("sn") && receiptJson.get("sn") instanceof JSONArray && receiptJson.getJSONArray("sn").length() >= 2) {
                            this.receipt.setSnLabel(receiptJson.getJSONArray("sn").getString(0));
                            this.receipt.setSnValue(receiptJson.getJSONArray("sn").getString(1));
                            if (receiptJson.getJSONArray("sn").length() == 3) {
                                this.receipt.setSnStyle(receiptJson.getJSONArray("sn").getString(2));
                            } else {
                                this.receipt.setSnStyle("normal");
                            }
                        } else {
                            this.receipt.setSnLabel(this.transaction.getProductId().equals("token_pln") ? this.getString(R.string._token_) : this.getString(R.string._serial_number_));
                            this.receipt.setSnValue(this.transaction.getSn());
                            this.receipt.setSnStyle("normal");
                        }
                        this.receipt.setFooter(receiptJson.getString("footer"));
                    } else {
                        // Without a server receipt, one is built here. Non-shipping transactions
                        // list the customer id (when labelled), phone and price. Shipping ones
                        // list price, recipient, address, weight, quantity, courier, cost and
                        // total. The {HARGA} values are filled from priceInput at print time.
                        ArrayList<String[]> body = new ArrayList<>();
                        body.add(new String[]{this.getString(R.string.id), String.valueOf(this.transaction.getId())});
                        body.add(new String[]{this.getString(R.string.product), this.transaction.getVoucherName()});
                        if (this.transaction.getShippingFrom() == null) {
                            if (!this.transaction.getCustomerId().isEmpty() && this.product.getCustomerIdLabel() != null) {
                                body.add(new String[]{this.product.getCustomerIdLabel(), this.transaction.getCustomerId()});
                            }
                            body.add(new String[]{this.getString(R.string.phone_number), this.transaction.getPhone()});
                            body.add(new String[]{this.getString(R.string.price), "{HARGA}"});
                        } else {
                            body.add(new String[]{this.getString(R.string.price), this.transaction.getOriginalAmount()});
                            body.add(new String[]{this.getString(R.string.recipient), this.transaction.getShippingTo().getName()});
                            body.add(new String[]{this.getString(R.string.phone_number), this.transaction.getShippingTo().getPhone()});
                            String address = this.transaction.getShippingTo().getAddress() + " " + this.transaction.getShippingTo().getCity() + " - "
                                    + this.transaction.getShippingTo().getProvince() + " " + this.transaction.getShippingTo().getPostalCode();
                            body.add(new String[]{this.getString(R.string.address), address});
                            body.add(new String[]{this.getString(R.string.weight), this.transaction.getWeight()});
                            body.add(new String[]{this.getString(R.string.quantity), String.valueOf(this.transaction.getQuantity())});
                            body.add(new String[]{this.getString(R.string.delivery_service), this.transaction.getCourier().getName()});
                            body.add(new String[]{this.getString(R.string.shipping_amount), this.transaction.getCourier().getCost()});
                            body.add(new String[]{"Total Pembayaran", "{HARGA}"});
                        }
                        this.receipt = new Receipt();
                        this.receipt.setDate(this.transaction.getDate());
                        this.receipt.setTitle(this.getString(R.string.print_header));
                        this.receipt.setSubtitle("");
                        this.receipt.setBody(body);
                        if (this.transaction.getShippingFrom() == null) {
                            // A successful transaction with a serial gets _serial_number_;
                            // otherwise a token_pln product gets _token_ and any other product
                            // gets _serial_number_. Shipping receipts get empty serial values, so
                            // printing skips the serial block.
                            this.receipt.setSnLabel((this.transaction.isSuccess() && !this.transaction.getSn().isEmpty())
                                    ? this.getString(R.string._serial_number_)
                                    : this.transaction.getProductId().equals("token_pln") ? this.getString(R.string._token_) : this.getString(R.string._serial_number_));
                            this.receipt.setSnValue(this.transaction.getSn());
                        } else {
                            this.receipt.setSnLabel("");
                            this.receipt.setSnValue("");
                        }
                        this.receipt.setSnStyle("normal");
                        this.receipt.setFooter(this.getString(R.string.print_footer));
                    }
                    // content_details from the server, given as label and value pairs, replace the
                    // locally built rows.
                    if (results.has("content_details")) {
                        ArrayList<String[]> contentDetails = new ArrayList<>();
                        JSONArray contentArray = results.getJSONArray("content_details");
                        for (int i = 0; i < contentArray.length(); i++) {
                            JSONArray contentItem = contentArray.getJSONArray(i);
                            contentDetails.add(new String[]{contentItem.getString(0), contentItem.getString(1)});
                        }
                        this.details = contentDetails;
                    } else {
                        this.details = this.transaction.getShippingFrom() != null ? this.buildProductDetailRows() : this.buildDetailRows();
                    }
                    // Payments are stored before bindViews, which checks the payment method
                    // through config.
                    this.config.setPayments(json.getJSONObject("payments").getJSONArray("results"));
                    this.bindViews();

                    // While the transaction is in process, poll its status every 5 seconds for up to 3 minutes
                    if (this.transaction.isInProcess()) {
                        this.pollTimer = new Timer();
                        this.pollTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                pollTransactionStatus(transaction.getId());
                            }
                        }, 5000, 5000);
                        // Reset here so onResume can restart polling after a pause; the delayed
                        // stopPolling then ends it for good after 180000 ms.
                        this.pollingStopped = false;
                        new Handler().postDelayed(this::stopPolling, 180000);
                    }
                    return;
                } else {
                    AppToast.make(context, this.getString(R.string.transaction_not_found), Toast.LENGTH_LONG, AppToast.ERROR).show();
                }
            } else {
                AppToast.make(context, json.getString("message"), Toast.LENGTH_LONG, AppToast.ERROR).show();
            }
            this.onBackPressed();
        } catch (JSONException e) {
            AppToast.make(context, e.getMessage(), Toast.LENGTH_LONG, AppToast.ERROR).show();
            this.onBackPressed();
        }
    }

    /**
     * Selecting a device shows progress, gives the dropdown a fresh adapter over the same names,
     * stops discovery and connects. The position works as an index into deviceList because both
     * lists share one order.
     */
    private void onDeviceSelected(AutoCompleteTextView deviceDropdown, ArrayList<String> deviceNames, ArrayList<BluetoothDevice> deviceList, AdapterView<?> parent, View view, int position, long id) {
        this.progressBar.setVisibility(View.VISIBLE);
        deviceDropdown.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        if (this.printer.getAdapter().isDiscovering()) {
            this.printer.getAdapter().cancelDiscovery();
        }
        this.printer.connect(deviceList.get(position));
    }

    public void checkStoragePermissionAndShare() {
        // WRITE_EXTERNAL_STORAGE is a runtime permission from API 23 to 28 (the manifest's maxSdkVersion); from
        // API 29 the receipt image, written to the app's cache, needs none and the permission is never granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.P || this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            this.showShareDialog();
        } else {
            // Request code 1 is answered in onRequestPermissionsResult, which opens the share
            // dialog when the permission is granted.
            this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }
    }

    /**
     * Leaving the screen also releases the printer and cancels polling, and clearing transaction
     * stops onResume from starting polling again. This method is also called from error paths, and
     * any exception from super is only logged.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.transaction = null;
        if (this.printer != null) {
            this.printer.disconnect();
            this.printer.close();
            this.printer = null;
        }
        this.cancelPolling();
    }

    /**
     * Needs a non-zero id or a data extra; with neither, it leaves at once. The result launchers
     * are registered here because the Activity Result API requires registration before the
     * activity starts. Data in the intent is parsed directly; otherwise the transaction is fetched
     * by id. The saved last_trx_id and last_trx_data preferences are removed on every creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getIntent().getIntExtra("id", 0) == 0 && this.getIntent().getStringExtra("data") == null) {
            AppToast.make(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, AppToast.ERROR).show();
            onBackPressed();
            return;
        }
        setContentView(R.layout.transaction_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.apiClient = new ApiClient(this);
        this.swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        this.swipeRefresh.setOnRefreshListener(this::onRefresh);
        this.detailsLayout = findViewById(R.id.details);
        this.activityLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onActivityResult);
        this.permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
        if (this.getIntent().getStringExtra("data") != null) {
            parseTransactionDetails(this.getIntent().getStringExtra("data"));
        } else {
            loadTransaction(this.getIntent().getIntExtra("id", 0));
        }
        this.config.getPreferences().edit().remove("last_trx_id").remove("last_trx_data").apply();
    }

    /**
     * Adds refresh for one configured domain and keeps the menu so that bindViews can add more
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.config.getDomain().equals("reseller.example")) {
            MenuItem refreshItem = menu.add(R.string.refresh);
            refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            refreshItem.setIcon(R.drawable.ic_baseline_refresh_white_24);
            refreshItem.setOnMenuItemClickListener(this::onRefreshMenuClick);
        }
        this.optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.printer != null) {
            this.printer.disconnect();
            this.printer.close();
            this.printer = null;
        }
        this.cancelPolling();
    }

    /**
     * While paused, product choices are closed and polling is cancelled; onResume restarts polling
     * if the transaction is still in process and the three-minute limit has not passed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.productChoices != null && this.productChoices.isOpen()) {
            this.productChoices.close();
        }
        if (this.handler != null) {
            this.handler.removeCallbacks(null);
            this.handler = null;
        }
        this.cancelPolling();
    }

    /**
     * Answers the storage request with code 1 from checkStoragePermissionAndShare; a denial does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.showShareDialog();
            }
        }
    }

    /**
     * Restarts the 5-second poll after a pause, but only for an in-process transaction whose
     * polling was not stopped by the time limit and is not already running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.transaction != null && this.transaction.isInProcess() && !this.pollingStopped && this.pollTimer == null) {
            this.pollTimer = new Timer();
            this.pollTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    pollTransactionStatus(transaction.getId());
                }
            }, 5000, 5000);
        }
    }

    /**
     * Same cleanup as onPause.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.productChoices != null && this.productChoices.isOpen()) {
            this.productChoices.close();
        }
        if (this.handler != null) {
            this.handler.removeCallbacks(null);
            this.handler = null;
        }
        this.cancelPolling();
    }

    /**
     * Text and URL of the optional help button, both read from the response's help_button object.
     */
    static class HelpButton {
        String helpText;
        String helpUrl;
    }
}
