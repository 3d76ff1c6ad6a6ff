/*
 * Callers set the voucher, and optionally a phone number, customer id and reference, then a
 * listener, and call open. open builds a bottom sheet from those values. The pick buttons hand
 * their fields to the listener to fill. The order button posts the voucher id, both field texts
 * and any reference to the "order" endpoint behind a non-cancellable loading dialog. The listener
 * then gets the new order's id and data or an error message, and the sheet closes only on success.
 */
package dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.boskuota01.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import models.Product;
import models.Voucher;
import progress.LoadingDialog;
import utils.ApiClient;
import utils.Config;

/** The order form of one voucher: phone number, the customer id where its product has one, and the order request. */
public class OrderSheet {
    private final Activity activity;
    private final Config config;
    /**
     * Required before open. Its name, price, id and product id feed both the sheet and the
     * request.
     */
    private Voucher voucher;
    private String phoneNumber;
    private String customerId;
    private String reference;
    private Listener listener;

    public interface Listener {
        void onOrderCreated(int id, String data);

        void onPickPhoneNumber(TextInputEditText field);

        void onPickCustomerId(TextInputEditText field);

        void onError(String message);
    }

    public OrderSheet(Activity activity) {
        this.activity = activity;
        this.config = new Config(activity);
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** null leaves the customer id field empty. */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Takes effect only at the next open, which copies the value into the field once.
     */
    public void presetPhoneNumber(String phoneNumber) {
        setPhoneNumber(phoneNumber);
    }

    public void presetCustomerId(String customerId) {
        setCustomerId(customerId);
    }

    /** Sent with the order, e.g. the bill that it pays. */
    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void open() {
        View view = View.inflate(activity, R.layout.order_sheet, null);
        ((TextView) view.findViewById(R.id.voucher)).setText(voucher.getName());
        ((TextView) view.findViewById(R.id.price)).setText(voucher.getPriceStr());
        TextInputEditText phone = view.findViewById(R.id.phoneNumber);
        TextInputEditText customer = view.findViewById(R.id.customerId);
        // The fields start with the preset values, but the order sends the fields' text at the
        // moment of pressing, so user edits override presets.
        phone.setText(phoneNumber);
        customer.setText(customerId);
        Product product = config.getProduct(voucher.getProductId());
        // The customer id row is made visible only when config knows the voucher's product and
        // that product has a label. Its text is sent either way.
        if (product != null && product.getCustomerIdLabel() != null) {
            ((TextInputLayout) view.findViewById(R.id.customerIdInput)).setHint(product.getCustomerIdLabel());
            view.findViewById(R.id.customerIdLayout).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.pickPhone).setOnClickListener(v -> listener.onPickPhoneNumber(phone));
        view.findViewById(R.id.pickCustomerId).setOnClickListener(v -> listener.onPickCustomerId(customer));
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        sheet.setContentView(view);
        // Wired after the sheet exists, because a successful order must dismiss that sheet.
        view.findViewById(R.id.order).setOnClickListener(v -> order(sheet, String.valueOf(phone.getText()), String.valueOf(customer.getText())));
        sheet.show();
    }

    private void order(BottomSheetDialog sheet, String phone, String customer) {
        LoadingDialog loadingDialog = new LoadingDialog.Builder(activity).setMessage(activity.getString(R.string.processing)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = config.getRequestParams();
        params.put("voucher_id", String.valueOf(voucher.getId()));
        params.put("phone", phone);
        params.put("customer_id", customer);
        // Without a reference the parameter is omitted rather than sent empty.
        if (reference != null) params.put("reference", reference);
        new ApiClient(activity).post(config.getApiUrl("order"), params, new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        sheet.dismiss();
                        JSONObject results = json.getJSONObject("results");
                        // "data" may be any JSON value. It is passed on as its text, or as null
                        // when the reply has no "data" key.
                        listener.onOrderCreated(results.getInt("id"), results.has("data") ? results.get("data").toString() : null);
                    } else {
                        // On a false success flag the sheet stays open with its inputs, and only
                        // the server's message reaches the listener.
                        listener.onError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    listener.onError(String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                listener.onError(response);
            }
        });
    }
}
