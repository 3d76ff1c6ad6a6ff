/*
 * Robolectric tests of sharing a transaction as an image. The Share menu opens a dialog with price
 * and header; confirming saves the header and starts ShareActivity for a result with the price and
 * footer. ShareActivity draws the receipt into a PNG in the cache and returns its content URI. The
 * details screen then wraps that URI in an ACTION_SEND chooser. A second test checks the receipt
 * rows built on the device for two kinds of product.
 */
package com.w38s;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.boskuota01.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import models.Receipt;
import server.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends ScreenTest {
    @Test
    public void shareDrawsReceiptAndOpensChooser() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(5));
        // The footer is saved before Share is chosen, so it travels to ShareActivity as the
        // "footer" extra.
        activity.config.getPreferences().edit().putString("print_footer", "See you again").apply();
        clickMenu(activity.optionsMenu, "Share");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rp 20.500", ((android.widget.EditText) dialog.findViewById(R.id.price)).getText().toString());
        ((android.widget.EditText) dialog.findViewById(R.id.header)).setText("BUDI CELL");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the dialog stores the typed header under "print_header".
        assertEquals("BUDI CELL", activity.config.getPreferences().getString("print_header", ""));

        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Rp 20.500", share.getStringExtra("harga"));
        assertEquals("See you again", share.getStringExtra("footer"));
        // Building ShareActivity from the captured intent runs its drawing; it sets RESULT_OK
        // while being set up.
        Activity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(shareActivity).getResultCode());
        Intent result = shadowOf(shareActivity).getResultIntent();
        // The image's file name is built from the screen title and the transaction id.
        byte[] png = Files.readAllBytes(new File(activity.getCacheDir(), "shared/Transaction details-5.png").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The image is 576 px wide; more than 2000 pixels with a red value under 128 show that
        // text was drawn rather than a blank page.
        assertEquals(576, image.getWidth());
        assertTrue(image.getHeight() > 400);
        int dark = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) if (Color.red(image.getPixel(x, y)) < 128) dark++;
        }
        assertTrue("dark pixels " + dark, dark > 2000);

        // ShareActivity's result is delivered back by hand, and the looper is idled so the screen
        // handles it before the chooser is checked.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The read permission lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(Uri.parse(result.getStringExtra("image_uri")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(result.getStringExtra("image_uri").startsWith("content://com.boskuota01.android.fileprovider/"));
    }

    /**
     * Flattens each body row with Arrays.toString and ends with the serial number's label and
     * value joined by ":".
     */
    private static String rows(Receipt receipt) {
        ArrayList<String> rows = new ArrayList<>();
        for (String[] row : receipt.getBody()) rows.add(Arrays.toString(row));
        return String.join("", rows) + receipt.getSnLabel() + ":" + receipt.getSnValue();
    }

    @Test
    public void localReceiptOfPlainAndShippedProduct() throws Exception {
        // The price row keeps the {HARGA} placeholder instead of an amount.
        assertEquals("[ID, 6][Product, Telkomsel 10.000][Phone number, 081234567890][Price, {HARGA}]SERIAL NUMBER:R2512150001",
                rows(Launch.open(byId(6)).receipt));
        // The shipped product ends with the "Total Pembayaran" row and has an empty serial label
        // and value, so the text ends in a bare ":".
        assertEquals("[ID, 7][Product, T-Shirt Basic][Price, Rp 75.000][Recipient, Siti Aminah][Phone number, 081311112222]"
                        + "[Address, Jl. Melati No. 5 Jakarta Selatan - DKI Jakarta 12190][Weight, 400 gram][Quantity, 2]"
                        + "[Delivery service, JNE REG][Shipping cost, Rp 18.000][Total Pembayaran, {HARGA}]:",
                rows(Launch.open(byId(7)).receipt));
    }
}
