package models;

import org.json.JSONObject;

public class Product {
    private final String customerIdLabel;

    /** From one object of the server's "products" results. */
    public Product(JSONObject json) {
        this.customerIdLabel = json.isNull("customer_id_label") ? null : json.optString("customer_id_label");
    }

    /** The label of the product's customer id field, or null when the product has none. */
    public String getCustomerIdLabel() { return customerIdLabel; }
}
