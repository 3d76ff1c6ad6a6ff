/*
 * Builds a voucher from one JSON object of the server's answer, keeping its id, name, optional
 * product id and a display price; the getters only hand these back.
 */
package models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Config;

public class Voucher {
    private int id;
    private String name;
    private String productId;
    private String priceStr;

    /** A voucher of the server's "vouchers_by_id" results; without "price_str" the price is formatted by the config. */
    public static Voucher fromJson(Context context, JSONObject json) throws JSONException {
        Voucher voucher = new Voucher();
        voucher.id = json.getInt("id");
        voucher.name = json.getString("name");
        // optString gives an empty string, not null, when product_id is absent.
        voucher.productId = json.optString("product_id");
        // When price_str is missing, price becomes required: without it getLong throws
        // JSONException and no voucher is made.
        voucher.priceStr = json.has("price_str") ? json.getString("price_str") : new Config(context).formatPrice(json.getLong("price"));
        return voucher;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getProductId() { return productId; }
    public String getPriceStr() { return priceStr; }
}
