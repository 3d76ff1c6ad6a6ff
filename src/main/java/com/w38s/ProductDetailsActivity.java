/*
 * Shows a padded TextView, then posts a "get" request for the voucher whose id came in the "id"
 * extra, using 0 when the extra is missing. The reply's "vouchers_by_id" object decides the text.
 * On success it is the first result's name and price, otherwise the server's message. On a parse
 * failure or request error it is that failure's text.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import models.Voucher;
import utils.ApiClient;

/** Shows the voucher of the extra "id", as the server describes it. */
public class ProductDetailsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
        Map<String, String> params = config.getRequestParams();
        params.put("requests[vouchers_by_id][id]", String.valueOf(getIntent().getIntExtra("id", 0)));
        new ApiClient(this).post(config.getApiUrl("get"), params, new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject vouchers = new JSONObject(response).getJSONObject("vouchers_by_id");
                    // A true success flag with an empty results array also falls through to the
                    // message branch.
                    if (vouchers.getBoolean("success") && vouchers.getJSONArray("results").length() > 0) {
                        Voucher voucher = Voucher.fromJson(context, vouchers.getJSONArray("results").getJSONObject(0));
                        text.setText(voucher.getName() + "\n" + voucher.getPriceStr());
                    } else {
                        text.setText(vouchers.optString("message"));
                    }
                } catch (JSONException e) {
                    text.setText(e.getMessage());
                }
            }

            @Override
            public void onError(String response) {
                text.setText(response);
            }
        });
    }
}
