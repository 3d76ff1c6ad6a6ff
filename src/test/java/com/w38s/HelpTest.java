/*
 * Robolectric tests of the transaction screen's help menu, complaint sheet, contact screen, server
 * help page and testimonial dialogs. Each test opens a TransactionDetailsActivity for a
 * transaction held by the test server, drives its views and dialogs, then checks the shown text,
 * toasts, started activities or what the server stored.
 */
package com.w38s;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.EditText;

import com.boskuota01.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import server.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends ScreenTest {
    /**
     * Depth-first search of a view tree for the first CalendarView; null when there is none.
     */
    private static CalendarView calendar(View view) {
        if (view instanceof CalendarView) return (CalendarView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CalendarView found = calendar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void complaintSheetSendsOnceEveryTwoMinutes() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(1));
        // Help opens a dialog whose first choice opens the complaint sheet.
        Dialog sheet = click(click(activity.findViewById(R.id.help)).findViewById(R.id.help1));
        assertTrue(sheet instanceof BottomSheetDialog);
        assertTrue(shown(sheet.getWindow().getDecorView()).startsWith("I have paid but the status has not changed"));
        ((EditText) sheet.findViewById(R.id.bankName)).setText("BANK BRI");
        ((EditText) sheet.findViewById(R.id.accountName)).setText("Budi");
        ((EditText) sheet.findViewById(R.id.accountNumber)).setText("5550001");
        ((EditText) sheet.findViewById(R.id.amount)).setText("10500");
        EditText date = sheet.findViewById(R.id.date);
        // Focusing the date field opens a date picker; idling the main looper lets it show before
        // it is read.
        date.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's latest selectable date must not be after now, so no future payment date can
        // be chosen.
        assertTrue(calendar(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getMaxDate() <= System.currentTimeMillis());
        ShadowDialog.getLatestDialog().dismiss();
        date.setText("01-12-2025");
        sheet.findViewById(R.id.button).performClick();
        Launch.waitFor(() -> !sheet.isShowing());
        // The stored message joins the complaint reason and each filled field on its own line.
        assertEquals("Komplain Transaksi ID: 1 > I have paid but the status has not changed\nBANK: BANK BRI\nNAMA: Budi"
                + "\nNO. REK: 5550001\nJUMLAH: 10500\nTANGGAL: 01-12-2025", server.data().getJSONArray("feedback").getJSONObject(0).getString("message"));

        Dialog help = click(activity.findViewById(R.id.help));
        // A second complaint right after the first is refused with a toast, and no new dialog
        // opens: the help dialog is still the latest.
        click(help.findViewById(R.id.help2));
        assertEquals("Please wait two minutes before sending another complaint", ShadowToast.getTextOfLatestToast());
        assertSame(help, ShadowDialog.getLatestDialog());
    }

    @Test
    public void complaintSheetStaysOpenWhenSendingFails() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(1));
        Dialog sheet = click(click(activity.findViewById(R.id.help)).findViewById(R.id.help2));
        // Stopping the server makes the send fail.
        server.stop();
        sheet.findViewById(R.id.button).performClick();
        // Waits for an error dialog to replace the sheet as the latest one.
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != sheet && !shownDialog().isEmpty());
        assertTrue(sheet.isShowing());
        // A failed send records no feedback time, so it doesn't start the wait between complaints.
        assertEquals(0, new utils.Config(activity).getLastFeedbackTime());
    }

    @Test
    public void productComplaintOnlyForSuccessfulTransaction() throws Exception {
        // Transaction 1's product complaint choice is disabled; transaction 5 is shown as
        // Successful in OpenTransactionTest.
        assertFalse(click(Launch.open(byId(1)).findViewById(R.id.help)).findViewById(R.id.help3).isEnabled());
        TransactionDetailsActivity activity = Launch.open(byId(5));
        click(click(activity.findViewById(R.id.help2)).findViewById(R.id.help3));
        JSONArray feedback = server.data().getJSONArray("feedback");
        Launch.waitFor(() -> feedback.length() > 0);
        // The product complaint sends just the reason, without bank fields.
        assertEquals("Komplain Transaksi ID: 5 > The product has not been received", feedback.getJSONObject(0).getString("message"));
    }

    @Test
    public void contactUsGetsTheTransaction() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(1));
        click(click(activity.findViewById(R.id.help)).findViewById(R.id.help4));
        // The contact choice starts another activity; building it from that intent shows the
        // transaction id, the product and a contact button.
        Intent contact = shadowOf(activity).getNextStartedActivity();
        ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class, contact).setup().get();
        assertEquals("Transaction ID: 1|Telkomsel 10.000|Contact us", shown(screen.getWindow().getDecorView()).replace("\n", "|"));
    }

    @Test
    public void serverHelpButtonOpensItsPageUnlessEmpty() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(9));
        // Transaction 9's help_button replaces the first help label.
        assertEquals("Chat with support", ((android.widget.TextView) activity.findViewById(R.id.help1Text)).getText().toString());
        WebView page = (WebView) click(activity.findViewById(R.id.help)).findViewById(R.id.webView);
        // The page opens through getAuthUrl; the token is empty because none is stored.
        assertEquals("https://reseller.example/help?id=9&auth_token=", shadowOf(page).getLastLoadedUrl());
        // With its url emptied, the help button opens nothing: the latest dialog stays the same.
        stored(9).getJSONObject("help_button").put("url", "");
        View help = Launch.open(byId(9)).findViewById(R.id.help);
        Dialog before = ShadowDialog.getLatestDialog();
        assertSame(before, click(help));
    }

    @Test
    public void testimonialIsWrittenThenReviewedAndEdited() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(5));
        Dialog form = click(activity.findViewById(R.id.testimonial));
        EditText message = form.findViewById(R.id.message);
        message.setText("A");
        form.findViewById(R.id.send).performClick();
        // A one-character message is rejected with an error on the TextInputLayout around the
        // field, two parents up.
        assertEquals("Write at least 2 characters", ((TextInputLayout) message.getParent().getParent()).getError().toString());
        message.setText("Quick and cheap");
        form.findViewById(R.id.send).performClick();
        // A valid message closes the screen; the next started activity reopens it.
        assertTrue(Launch.waitFor(activity::isFinishing));

        TransactionDetailsActivity reopened = Launch.open(shadowOf(activity).getNextStartedActivity());
        Dialog review = click(reopened.findViewById(R.id.testimonial));
        // The review shows the customer's name and phone first, and ends with the message and the
        // Close and Edit buttons.
        assertTrue(shown(review.getWindow().getDecorView()).startsWith("Budi Santoso|081234567890|"));
        assertTrue(shown(review.getWindow().getDecorView()).contains("|Quick and cheap|Close|Edit"));
        Dialog edit = click(review.findViewById(R.id.edit));
        click(edit.findViewById(R.id.send));
        // Sending the unchanged message doesn't close the screen.
        assertFalse(reopened.isFinishing());
        ((EditText) edit.findViewById(R.id.message)).setText("Quick, cheap and friendly");
        edit.findViewById(R.id.send).performClick();
        assertTrue(Launch.waitFor(reopened::isFinishing));
        // The edit replaces the stored testimonial message.
        assertEquals("Quick, cheap and friendly", stored(5).getJSONObject("testimonial").getString("message"));
    }

    @Test
    public void oldTestimonialCannotBeEditedAndOptionHidesEntry() throws Exception {
        Dialog review = click(Launch.open(byId(6)).findViewById(R.id.testimonial));
        // Transaction 6's testimonial has no Edit button.
        assertEquals(View.GONE, review.findViewById(R.id.edit).getVisibility());
        server.data().getJSONObject("options").put("hide_testimonial", true);
        // Setting hide_testimonial in the server options hides the testimonial entry when the
        // screen is reopened.
        assertEquals(View.GONE, Launch.open(byId(6)).findViewById(R.id.testimonial).getVisibility());
    }
}
