/*
 * Robolectric tests of the payment parts of the transaction details screen: the bank transfer
 * block and its copy actions, the payment logo, a payment that opens a web page, cancelling,
 * confirming with and without a captcha, the lock after a refused code, polling a transaction in
 * process, and both refresh paths. Each test opens a transaction by id from the StubServer's data.
 * Each checks what the screen shows and, where the server changes, the stored record read through
 * stored. Confirming and refreshing both end with the screen finishing and starting itself again
 * with the same id.
 */
package com.w38s;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.boskuota01.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import server.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends ScreenTest {
    /**
     * Reads the text of the first item of the primary clip; if nothing was copied, getPrimaryClip
     * has no clip and the call chain throws.
     */
    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void bankBlockShowsTransferAndCopies() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(1));
        String shown = shown(activity.findViewById(R.id.bankAccount));
        // The shown text is passed as the failure message, so a mismatch prints what the block
        // really showed.
        assertTrue(shown, shown.startsWith("Bank BCA|1234567890|PT Reseller Example|Rp 10.500|Transfer the exact amount before 17/12/2025"));
        activity.findViewById(R.id.account).performClick();
        assertEquals("1234567890", clipboard());
        assertEquals("Account number copied", ShadowToast.getTextOfLatestToast());
        // The amount is copied as bare digits: "Rp 10.500" on screen becomes "10500".
        activity.findViewById(R.id.paymentAmount).performClick();
        assertEquals("10500", clipboard());
    }

    @Test
    public void paymentLogoReplacesItsName() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(2));
        // The logo becomes visible only after its image loads, so it is waited for; once it shows,
        // the payment's name is hidden.
        assertTrue(Launch.waitFor(() -> activity.findViewById(R.id.paymentLogo).getVisibility() == android.view.View.VISIBLE));
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.paymentName).getVisibility());
    }

    @Test
    public void otherWaitingPaymentOpensTheWebPage() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(3));
        // Transaction 3 closes its screen while opening, and an ACTION_VIEW intent carries the
        // server's page for that transaction.
        assertTrue(activity.isFinishing());
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.url() + "/akun/riwayat-transaksi/view/3", web.getDataString());
    }

    @Test
    public void cancelCancelsOnceAndRefusesAgain() throws Exception {
        TransactionDetailsActivity first = Launch.open(byId(1));
        // Both screens are opened before either cancels, so the second still offers cancelling
        // after the first has cancelled the transaction.
        TransactionDetailsActivity second = Launch.open(byId(1));
        clickMenu(first.optionsMenu, "Cancel transaction");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.waitFor(first::isFinishing);
        assertEquals("Transaction #1 cancelled", ShadowToast.getTextOfLatestToast());
        // A successful cancel shows a toast and moves on to TransactionsActivity; reopening the
        // transaction then shows the cancelled status.
        assertEquals(TransactionsActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(Launch.open(byId(1)).getWindow().getDecorView()).contains("Status|Cancelled"));

        clickMenu(second.optionsMenu, "Cancel transaction");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server refuses to cancel twice; its message is shown in a dialog, and the second
        // screen stays open.
        Launch.waitFor(() -> shownDialog().startsWith("Only a transaction waiting"));
        assertFalse(second.isFinishing());
    }

    @Test
    public void bankTransferConfirmsWithoutCaptcha() throws Exception {
        // Transaction 1, a bank transfer, confirms without any captcha; the screen restarts with
        // id 1 and the stored state becomes "process".
        TransactionDetailsActivity activity = Launch.open(byId(1));
        activity.findViewById(R.id.confirm_button).performClick();
        assertTrue(Launch.waitFor(activity::isFinishing));
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
        assertEquals("process", stored(1).getString("state"));
    }

    /**
     * Transaction 2 needs a captcha: confirm opens an AlertDialog, recognised by its code field
     * once it exists.
     */
    private AlertDialog requestCaptcha(TransactionDetailsActivity activity) throws Exception {
        activity.findViewById(R.id.confirm_button).performClick();
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().findViewById(R.id.code) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Goes through ScreenTest.click, so the main looper runs 100 ms after the positive button is
     * pressed.
     */
    private static void send(AlertDialog captcha, String code) {
        ((EditText) captcha.findViewById(R.id.code)).setText(code);
        click(captcha.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void captchaConfirmsWithTheDrawnCode() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(2));
        AlertDialog captcha = requestCaptcha(activity);
        // A width above 100 shows that an image really was decoded into the dialog.
        assertTrue(((android.widget.ImageView) captcha.findViewById(R.id.image)).getDrawable().getIntrinsicWidth() > 100);
        // The server keeps each issued captcha's code under its id in "captchas"; with only one
        // issued, the first key gives the code to type.
        String id = server.data().getJSONObject("captchas").keys().next();
        send(captcha, server.data().getJSONObject("captchas").getString(id));
        assertTrue(Launch.waitFor(activity::isFinishing));
        assertEquals("process", stored(2).getString("state"));
    }

    @Test
    public void shortCodeIsRefusedWithoutRequest() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(2));
        // A two-character code is refused with a toast, and "captchas" still holds one entry, so
        // no second captcha was requested.
        send(requestCaptcha(activity), "12");
        assertEquals("Incorrect security code", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.data().getJSONObject("captchas").length());
    }

    @Test
    public void refusalLocksConfirmFor30Seconds() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(2));
        // A wrong code is refused by the server, which disables the button and starts a countdown
        // on its label.
        send(requestCaptcha(activity), "wrong");
        Launch.waitFor(() -> !activity.payButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms the label reads 29 or 30, depending on how the elapsed time rounds; the
        // stored state stays "waiting".
        assertTrue(activity.payButton.getText().toString(), activity.payButton.getText().toString().matches("Confirm payment \\((29|30)\\)"));
        assertEquals("waiting", stored(2).getString("state"));

        TransactionDetailsActivity reopened = Launch.open(byId(2));
        // A screen opened later is still locked, so the lock outlives the screen that was refused;
        // after 31 s of looper time the button is enabled and its plain label is back.
        assertFalse(reopened.payButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(reopened.payButton.isEnabled());
        assertEquals("Confirm payment", reopened.payButton.getText().toString());
    }

    @Test
    public void inProcessTransactionIsPolledUntilSettled() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(4));
        // Transaction 4 is in process; the screen polls the server until it settles and then
        // restarts itself.
        assertTrue(activity.transaction.isInProcess());
        assertTrue(Launch.waitFor(activity::isFinishing));
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals(4, reopen.getIntExtra("id", 0));
        // The restart passes only the id and no "data" extra, so the new screen loads afresh and
        // shows the successful status.
        assertNull(reopen.getStringExtra("data"));
        assertTrue(shown(Launch.open(reopen).getWindow().getDecorView()).contains("Status|Successful"));
    }

    @Test
    public void pullAndMenuRefreshReload() throws Exception {
        TransactionDetailsActivity pulled = Launch.open(byId(5));
        // SwipeRefreshLayout has no public getter for its refresh listener, so reflection reads
        // the private mListener field; a renamed field in the library breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pulled.swipeRefresh)).onRefresh();
        // A refresh finishes the screen and restarts it with the same id at once, with no wait
        // needed.
        assertTrue(pulled.isFinishing());
        assertEquals(5, shadowOf(pulled).getNextStartedActivity().getIntExtra("id", 0));

        TransactionDetailsActivity menu = Launch.open(byId(5));
        clickMenu(menu.optionsMenu, "Refresh");
        assertTrue(menu.isFinishing());
        assertEquals(5, shadowOf(menu).getNextStartedActivity().getIntExtra("id", 0));
    }
}
