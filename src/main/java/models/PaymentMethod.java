package models;

import org.json.JSONObject;

public class PaymentMethod {
    private final String id;
    private final boolean confirmEnabled;

    /** From one object of the server's "payments" results: its "id" and "confirm" flag. */
    public PaymentMethod(JSONObject json) {
        this.id = json.optString("id");
        this.confirmEnabled = json.optBoolean("confirm");
    }

    public String getId() { return id; }
    public boolean isConfirmEnabled() { return confirmEnabled; }
}
