/*
 * A Robolectric test of a shipped transaction: the screen lists product, shipping and recipient
 * blocks in order. The view-status button opens a sheet whose WebView loads the server's tracking
 * page. The test fetches that page over HTTP to check its content, then closes the sheet.
 */
package com.w38s;

import android.app.Dialog;
import android.webkit.WebView;

import com.boskuota01.android.R;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShippingTest extends ScreenTest {
    @Test
    public void shippingBlockAndDeliveryStatus() throws Exception {
        TransactionDetailsActivity activity = Launch.open(byId(7));
        String shown = shown(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Product|T-Shirt Basic|Weight|400 gram|Price|Rp 75.000|Quantity|2|Payment|Balance|Total amount|Rp 168.000"
                + "|Shipping|Bandung - Jawa Barat|JNE REG|Rp 18.000|Estimation 2-3 days|JNE0012345678|ON DELIVERY|View status"
                + "|Siti Aminah|081311112222|Jl. Melati No. 5 Jakarta Selatan - DKI Jakarta 12190"));

        // click lets the looper run for 100 ms so the sheet is showing before it is returned.
        Dialog sheet = click(activity.findViewById(R.id.viewStatus));
        // Robolectric's WebView does not fetch pages, so only the last loaded URL is read; the
        // page itself is fetched directly.
        String url = shadowOf((WebView) sheet.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(server.url() + "/status-pengiriman/trx/7/JNE0012345678", url);
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("ON DELIVERY") && html.contains("15/12/2025 07:30 Arrived in Jakarta"));
        }
        // The close button dismisses the sheet.
        sheet.findViewById(R.id.close).performClick();
        assertFalse(sheet.isShowing());
    }
}
