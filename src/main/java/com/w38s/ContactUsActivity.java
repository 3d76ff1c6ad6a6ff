/*
 * Builds its screen in code as one padded TextView. When the "transaction" extra is present, the
 * view shows the transaction id label and number, then the voucher name on the next line.
 * Otherwise it stays blank.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

import models.Transaction;

/** Contact with the seller about the transaction that it is handed. */
public class ContactUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        Transaction transaction = (Transaction) getIntent().getSerializableExtra("transaction");
        if (transaction != null) {
            text.setText(getString(com.boskuota01.android.R.string.transaction_id) + ": " + transaction.getId() + "\n" + transaction.getVoucherName());
        }
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
    }
}
