/*
 * Base of the app's screens. onCreate stores the activity as its own context, builds its Config
 * and registers a contact-picker launcher. The launcher's result writes the picked phone number
 * into the field last given to setContactTarget. Subclasses must call super.onCreate before using
 * context, config or openContactPicker, since all three are set up there.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import utils.Config;

/** The app's screens: their context and config, the up button and the phone contact picker. */
public class BaseActivity extends AppCompatActivity {
    Context context;
    Config config;
    private TextInputEditText contactTarget;
    private ActivityResultLauncher<Intent> contactLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.config = new Config(this);
        // registerForActivityResult must run before the activity is started, so the launcher is
        // made here rather than on each pick.
        this.contactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactPicked);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /** The field that the next picked contact's number goes into. */
    public void setContactTarget(TextInputEditText field) {
        this.contactTarget = field;
    }

    public void openContactPicker() {
        contactLauncher.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
    }

    private void onContactPicked(ActivityResult result) {
        // A cancelled pick, an empty result or no target field ends here, and no field changes.
        if (result.getResultCode() != RESULT_OK || result.getData() == null || result.getData().getData() == null || contactTarget == null) {
            return;
        }
        String[] columns = {ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = getContentResolver().query(result.getData().getData(), columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Keeps only digits and plus signs, so "+1 (555) 010-2030" becomes "+15550102030".
                contactTarget.setText(cursor.getString(0).replaceAll("[^\\d+]", ""));
            }
        }
    }
}
