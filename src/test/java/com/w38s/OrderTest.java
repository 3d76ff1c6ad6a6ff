/*
 * Robolectric tests of the re-order sheet on the transaction details screen, each run against the
 * StubServer that ScreenTest starts fresh for every test. reorder opens the sheet from the options
 * menu and waits until it holds an order button. order presses that button, waits for the screen
 * to close and returns the id carried by the details screen started in its place. The tests cover
 * the sheet's prefilled texts, picking a phone number from contacts, a refusal from the server,
 * paying a bill with its customer id, product choices and product details. New orders come back as
 * id 12 because the server data holds 11 transactions before any order.
 */
package com.w38s;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.boskuota01.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import server.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends ScreenTest {
    private static Dialog reorder(TransactionDetailsActivity activity) throws Exception {
        // clickMenu fails the test when no item has this title; waitFor returns false rather than
        // throwing after 15 s, so a timeout shows up only at a later assertion.
        clickMenu(activity.optionsMenu, "Re-order");
        // The sheet is recognised by its order button, because the latest dialog can be another
        // one, such as the product choices dialog.
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.order) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A successful order shows up as this screen finishing and starting a new
     * TransactionDetailsActivity; the result is that intent's "id" extra, or 0 when it is missing.
     */
    private static int order(TransactionDetailsActivity activity, Dialog sheet) throws Exception {
        sheet.findViewById(R.id.order).performClick();
        Launch.waitFor(activity::isFinishing);
        // getNextStartedActivity takes the intent off the queue, so a second call would return the
        // next started activity instead.
        Intent created = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), created.getComponent().getClassName());
        return created.getIntExtra("id", 0);
    }

    @Test
    public void reorderWithPickedContact() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(6));
        Dialog sheet = reorder(activity);
        // shown joins the visible texts with "|", so startsWith checks the first three texts in
        // order: product, price, phone number.
        assertTrue(shown(sheet.getWindow().getDecorView()).startsWith("Telkomsel 10.000|Rp 10.500|081234567890"));
        assertEquals(View.GONE, sheet.findViewById(R.id.customerIdLayout).getVisibility());

        sheet.findViewById(R.id.pickPhone).performClick();
        // The pick button starts an activity for a result on the phone-number content URI; the
        // same intent is needed later to deliver that result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        Uri contact = Uri.parse("content://com.android.contacts/data/7");
        // The content resolver's shadow returns this cursor for the picked URI; its one NUMBER
        // column holds the number with dashes.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(ContactsContract.CommonDataKinds.Phone.NUMBER));
        cursor.setResults(new Object[][]{{"0812-9999-0000"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(contact, cursor);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        // The picked number is put in the field with its dashes removed, leaving only digits.
        assertEquals("081299990000", ((EditText) sheet.findViewById(R.id.phoneNumber)).getText().toString());

        assertEquals(12, order(activity, sheet));
        assertEquals("081299990000", stored(12).getString("phone"));
        // The account starts at 250000 in the server data, and the order takes off 10500, the
        // price shown on the sheet.
        assertEquals(250000 - 10500, server.data().getJSONObject("account").getLong("balance"));
    }

    @Test
    public void refusedOrderShowsTheServerMessage() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(6));
        Dialog sheet = reorder(activity);
        ((EditText) sheet.findViewById(R.id.phoneNumber)).setText("");
        sheet.findViewById(R.id.order).performClick();
        Launch.waitFor(() -> shownDialog().startsWith("Invalid phone number"));
        assertTrue(sheet.isShowing());
        // The transaction count is unchanged, so the refused order created nothing.
        assertEquals(11, server.data().getJSONArray("transactions").length());
    }

    @Test
    public void billIsPaidWithItsReference() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(10));
        // For a bill, the button shows the amount to pay rather than a choice.
        assertEquals("Pay Rp 152.500", ((android.widget.TextView) activity.findViewById(R.id.productChoicesBtn)).getText().toString());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Here the sheet opens on its own when the screen loads, without the menu; its texts run
        // on past the phone number to the pick label and the customer id.
        assertTrue(shown(sheet.getWindow().getDecorView()).startsWith("Bayar Tagihan PLN|Rp 152.500|081234567890|Pick|532100012345"));
        ((EditText) sheet.findViewById(R.id.customerId)).setText("");
        // The id is cleared first, and the stored order still has the original id, so the pick
        // button is what refills the field.
        sheet.findViewById(R.id.pickCustomerId).performClick();
        assertEquals(12, order(activity, sheet));
        assertEquals("532100012345", stored(12).getString("customer_id"));
        // The bill's reference is stored as a JSON array of label and value pairs.
        assertEquals("[[\"Name\",\"SUTRISNO\"],[\"Period\",\"DEC 2025\"],[\"Bill\",\"Rp 150.000\"]]", stored(12).getString("reference"));
    }

    @Test
    public void productChoicesOpenAndCloseOnPause() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(8));
        assertEquals("Choose your bonus", ((android.widget.TextView) activity.findViewById(R.id.productChoicesBtn)).getText().toString());
        // For transaction 8, the product choices dialog is already open once loading ends.
        assertEquals("Bonus #8|Hero skin|Double XP", shownDialog());
        // Pausing the screen must close the choices.
        activity.onPause();
        assertFalse(activity.productChoices.isOpen());
    }

    @Test
    public void productDetailsShowTheVoucher() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(6));
        // Clicking the product row starts ProductDetailsActivity with the phone number; this
        // transaction has no customer id, so that extra is left out.
        activity.findViewById(R.id.productLayout).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("081234567890", details.getStringExtra("phoneNumber"));
        assertFalse(details.hasExtra("customerId"));
        // The details screen is built from the captured intent, so it loads its data from the same
        // server.
        Activity screen = Robolectric.buildActivity(ProductDetailsActivity.class, details).setup().get();
        // The price text appears only after that load, so the wait keys on "Rp" before the full
        // text is compared.
        Launch.waitFor(() -> shown(screen.getWindow().getDecorView()).contains("Rp"));
        assertEquals("Telkomsel 10.000\nRp 10.500|Product details", shown(screen.getWindow().getDecorView()));
    }
}
