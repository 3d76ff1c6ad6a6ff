/*
 * Robolectric tests of how the transaction screen opens: by id from the test server, from a "data"
 * extra without a request, and closing with a toast when the transaction is missing or the server
 * can't be reached.
 */
package com.w38s;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.Launch;
import utils.ApiClient;
import utils.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OpenTransactionTest extends ScreenTest {
    @Test
    public void opensTransactionById() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(5));
        List<String> texts = Launch.texts(activity.getWindow().getDecorView());
        assertFalse(activity.isFinishing());
        // The first text in the view tree is the product name.
        assertEquals(texts.get(0), "Token PLN 20.000");
        assertTrue(texts.contains("Token PLN / PLN"));
        String rows = String.join("|", texts);
        // Label and value texts alternate in order; the price is formatted as by
        // Config.formatPrice.
        assertTrue(rows, rows.contains("Transaction ID|5|Product|Token PLN 20.000|Meter number|14012345678|Phone number|081234567890"
                + "|Payment|Balance|Status|Successful|SN/Ref|1234-5678-9012-3456-7890|Price|Rp 20.500"));
    }

    @Test
    public void serverContentRowsReplaceTheBuiltRows() throws Exception {
        String rows = shown(Launch.open(byId(11)).getWindow().getDecorView());
        assertTrue(rows, rows.contains("Voucher code|ABCD-1234|Valid until|31/12/2026"));
        // Transaction 11 has its own content rows, and the usual rows such as Phone number are not
        // built.
        assertFalse(rows.contains("Phone number"));
    }

    @Test
    public void failedTransactionShowsItsStatusInfo() throws Exception {
        String rows = shown(Launch.open(byId(9)).getWindow().getDecorView());
        // Failed transactions add a Status info row after Status.
        assertTrue(rows, rows.contains("Status|Failed|Status info|Destination number is inactive|Price|Rp 10.500"));
    }

    @Test
    public void dataExtraIsShownWithoutRequest() throws Exception {
        // A one-element array lets the callback hand its answer out of the anonymous class.
        String[] answer = new String[1];
        new Config(RuntimeEnvironment.getApplication()).loadTransaction(new ApiClient(RuntimeEnvironment.getApplication()), 6, new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onError(String response) {
                answer[0] = response;
            }
        });
        Launch.waitFor(() -> answer[0] != null);
        // With the server stopped, the screen can only show data from the extra.
        server.stop();
        TransactionDetailsActivity activity = Launch.open(new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("data", answer[0]));
        assertFalse(activity.isFinishing());
        assertTrue(Launch.texts(activity.getWindow().getDecorView()).contains("R2512150001"));
    }

    @Test
    public void missingOrUnknownTransactionClosesWithToast() throws Exception {
        TransactionDetailsActivity none = Launch.open(new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class));
        assertTrue(none.isFinishing());
        assertEquals("Transaction not found", ShadowToast.getTextOfLatestToast());
        // Reset so that the next assertion sees only the toast from the unknown id.
        ShadowToast.reset();
        // An id the server doesn't know closes the screen the same way as no id at all.
        TransactionDetailsActivity unknown = Launch.open(byId(999));
        assertTrue(unknown.isFinishing());
        assertEquals("Transaction not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerClosesWithError() throws Exception {
        server.stop();
        TransactionDetailsActivity activity = Launch.open(byId(5));
        assertTrue(activity.isFinishing());
        // Only a non-empty toast is required; its text comes from the failed request.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
    }
}
