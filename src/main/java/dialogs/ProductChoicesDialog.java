/*
 * Keeps a transaction id and its choices object. open reads "items" and "title" and shows the item
 * names as a list titled with "#" and the transaction id. isOpen and close act on that one dialog.
 */
package dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Lists a transaction's "product_choices": its title and the names of its items. */
public class ProductChoicesDialog {
    private final Activity activity;
    private final int transactionId;
    private final JSONObject choices;
    private AlertDialog dialog;

    public ProductChoicesDialog(Activity activity, int transactionId, JSONObject choices) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.choices = choices;
    }

    public String getButtonText() {
        // optString gives an empty string when "button_text" is missing.
        return choices.optString("button_text");
    }

    public void open() throws JSONException {
        JSONArray items = choices.getJSONArray("items");
        String[] names = new String[items.length()];
        // A missing "items", "title" or item "name" throws JSONException before any dialog is
        // shown.
        for (int i = 0; i < items.length(); i++) names[i] = items.getJSONObject(i).getString("name");
        // Items get no click listener, so tapping one runs no app code.
        dialog = new AppDialogBuilder(activity)
                .setTitle(choices.getString("title") + " #" + transactionId)
                .setItems(names, null)
                .show();
    }

    public boolean isOpen() {
        return dialog != null && dialog.isShowing();
    }

    public void close() {
        dialog.dismiss();
    }
}
