/*
 * Reads and writes the app's settings in one private SharedPreferences file, and builds server
 * URLs and request parameters from them. loadTransaction fetches a transaction and caches its
 * products and options there, and getProduct and getOption read them back as JSON text. Payments
 * and descriptions are stored the same way. It also formats prices, decodes the stored logo and
 * opens links.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import models.PaymentMethod;
import models.Product;

/** The app's settings and server addresses, kept in the "config" preferences. */
public class Config {
    private final Context context;
    private final SharedPreferences preferences;

    public Config(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the "config" file to this app, and every Config on it reads the same
        // preferences.
        this.preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getDomain() {
        return "reseller.example";
    }

    /** The server's base URL: the "server_url" setting, by default the app's domain. */
    public String getUrl(String path) {
        String base = preferences.getString("server_url", "https://" + getDomain());
        // Trailing slashes of the base and leading slashes of the path are stripped so exactly one
        // slash joins them; a base ending in "/" with path "/api/get" still gives a single slash
        // before api/get.
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }

    public String getApiUrl(String name) {
        return getUrl("api/" + name);
    }

    /** The URL with the account's token, so that a web page opens signed in. */
    public String getAuthUrl(String url) {
        // Adds "&" when the URL already has a query, else "?": "help?id=9" becomes
        // "help?id=9&auth_token=" plus the encoded token, which is empty when none is stored.
        return url + (url.contains("?") ? "&" : "?") + "auth_token=" + Uri.encode(preferences.getString("auth_token", ""));
    }

    public String getImageUrl(String path) {
        // The "http" prefix covers https too; anything else is taken as a server path.
        return path.startsWith("http") ? path : getUrl(path);
    }

    public Map<String, String> getRequestParams() {
        // A new map each call, so callers can add request entries without touching other requests.
        Map<String, String> params = new HashMap<>();
        params.put("auth_token", preferences.getString("auth_token", ""));
        return params;
    }

    /** Asks for the transaction with everything its screen needs; products and options are kept here. */
    public void loadTransaction(ApiClient apiClient, int id, ApiClient.Callback callback) {
        Map<String, String> params = getRequestParams();
        params.put("requests[transaction_details][id]", String.valueOf(id));
        params.put("requests[testimonial][transaction_id]", String.valueOf(id));
        // One post asks for several named results at once, each keyed like requests[products][id]
        // with the transaction id.
        for (String name : new String[]{"account", "payments", "recaptcha_key", "print_logo", "products", "options"}) {
            params.put("requests[" + name + "][id]", String.valueOf(id));
        }
        apiClient.post(getApiUrl("get"), params, new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Products and options are cached only from a successful answer that holds
                    // both; apply() updates the in-memory preferences at once, so getProduct and
                    // getOption see them before the disk write ends.
                    if (json.optBoolean("success") && json.has("products") && json.has("options")) {
                        preferences.edit()
                                .putString("products", json.getJSONObject("products").getJSONArray("results").toString())
                                .putString("options", json.getJSONObject("options").getJSONObject("results").toString())
                                .apply();
                    }
                } catch (JSONException ignored) {
                    // The screen reports the malformed answer itself.
                }
                // Runs for every answer that arrives, whether it was cached or not.
                callback.onSuccess(response);
            }

            @Override
            public void onError(String response) {
                callback.onError(response);
            }
        });
    }

    public Product getProduct(String id) {
        try {
            // Ids are compared as strings; null means not found, nothing cached, or malformed
            // JSON.
            JSONArray products = new JSONArray(preferences.getString("products", "[]"));
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getString("id").equals(id)) return new Product(products.getJSONObject(i));
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        ArrayList<PaymentMethod> methods = new ArrayList<>();
        try {
            JSONArray payments = new JSONArray(preferences.getString("payments", "[]"));
            // A malformed entry ends the loop, leaving the methods read before it.
            for (int i = 0; i < payments.length(); i++) methods.add(new PaymentMethod(payments.getJSONObject(i)));
        } catch (JSONException ignored) {
        }
        return methods;
    }

    public void setPayments(JSONArray payments) {
        preferences.edit().putString("payments", payments.toString()).apply();
    }

    /** Keeps the vouchers' descriptions by voucher id. */
    public void saveDescriptions(Map<String, String> descriptions) {
        try {
            JSONObject saved = new JSONObject(preferences.getString("descriptions", "{}"));
            // Merges into what is stored: new ids are added, existing ids overwritten, and the
            // others kept.
            for (Map.Entry<String, String> entry : descriptions.entrySet()) saved.put(entry.getKey(), entry.getValue());
            preferences.edit().putString("descriptions", saved.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    public Object getOption(String key, Object defaultValue) {
        try {
            JSONObject options = new JSONObject(preferences.getString("options", "{}"));
            // Returns the raw JSON value, such as a Boolean or a String, for the caller to cast.
            return options.has(key) ? options.get(key) : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public String formatPrice(long price) {
        // Indonesian grouping uses dots: 20500 gives "Rp 20.500".
        return "Rp " + NumberFormat.getNumberInstance(new Locale("in", "ID")).format(price);
    }

    public String[] getPaperSizes() {
        return new String[]{"58mm", "80mm"};
    }

    /** The stored logo (Base64 image in "logo"), decoded at 1/sampleSize of its size; null when none. */
    public Bitmap getLogo(int sampleSize) {
        String logo = preferences.getString("logo", "");
        if (logo.isEmpty()) return null;
        byte[] bytes = Base64.decode(logo, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Example: sampleSize 2 decodes at half width and half height.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public void openUrl(String url) {
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a context that isn't an
        // Activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void setupWebView(Activity activity, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    /** Unix seconds. */
    public long getLastConfirmTime() {
        // 0 when never recorded.
        return preferences.getLong("last_confirm_time", 0);
    }

    public void setLastConfirmTime(long time) {
        preferences.edit().putLong("last_confirm_time", time).apply();
    }

    /** Unix seconds. */
    public long getLastFeedbackTime() {
        return preferences.getLong("last_feedback_time", 0);
    }

    public void setLastFeedbackTime(long time) {
        preferences.edit().putLong("last_feedback_time", time).apply();
    }
}
