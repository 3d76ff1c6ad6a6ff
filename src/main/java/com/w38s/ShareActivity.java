/*
 * Runs with no layout. onCreate turns the receipt and extras into text lines, draws them under an
 * optional logo into a bitmap, saves a PNG and finishes at once. Each line is an array of left
 * text, right text or null, text size and a centred flag. line fills these arrays and draw reads
 * them back. The result intent is set only once the file and its Uri exist. On an IOException a
 * toast shows and the caller keeps the default cancelled result.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import models.Receipt;
import utils.AppToast;

/** Draws the receipt of the extra "data" into a PNG in the cache and answers its content Uri as "image_uri". */
public class ShareActivity extends BaseActivity {
    private static final int WIDTH = 576;
    private static final int MARGIN = 24;
    private final ArrayList<Object[]> lines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Receipt receipt = (Receipt) getIntent().getSerializableExtra("data");
        String price = getIntent().getStringExtra("harga");
        line(getIntent().getStringExtra("header"), null, 26, true);
        line(receipt.getDate(), null, 20, true);
        line(receipt.getTitle(), null, 34, true);
        if (!receipt.getSubtitle().isEmpty()) line(receipt.getSubtitle(), null, 22, true);
        for (String[] row : receipt.getBody()) {
            // A two-element row draws its value right-aligned with the price placeholder filled
            // in. Any other row draws only its first element.
            line(row[0], row.length == 2 ? row[1].replace("{HARGA}", price) : null, 22, false);
        }
        if (!receipt.getSnValue().isEmpty()) {
            line(receipt.getSnLabel(), null, 22, true);
            // The serial value is drawn at 24 when its style is "normal" and at 32 otherwise,
            // which draw renders bold.
            line(receipt.getSnValue(), null, "normal".equals(receipt.getSnStyle()) ? 24 : 32, true);
        }
        line(receipt.getFooter(), null, 22, true);
        String footer = getIntent().getStringExtra("footer");
        if (footer != null && !footer.isEmpty()) line(footer, null, 20, true);
        Bitmap logo = getIntent().getBooleanExtra("print_logo", false) ? config.getLogo(1) : null;
        try {
            File dir = new File(getCacheDir(), "shared");
            dir.mkdirs();
            File file = new File(dir, getIntent().getStringExtra("file_name"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                draw(logo).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            setResult(RESULT_OK, new Intent().putExtra("image_uri", uri.toString()));
        } catch (IOException e) {
            AppToast.make(this, e.getMessage(), Toast.LENGTH_LONG, AppToast.ERROR).show();
        }
        finish();
    }

    private void line(String left, String right, int size, boolean centred) {
        lines.add(new Object[]{left, right, size, centred});
    }

    private Bitmap draw(Bitmap logo) {
        // The logo is scaled to at most half the width, keeping its aspect ratio. For example, a
        // 400x200 logo becomes 288 wide and 200*288/400 = 144 high, plus the 24 margin gives 168.
        int logoHeight = logo == null ? 0 : logo.getHeight() * Math.min(logo.getWidth(), WIDTH / 2) / logo.getWidth() + MARGIN;
        int height = 2 * MARGIN + logoHeight;
        // Each line takes one and a half times its text size, e.g. 22 gives 33. The loop below
        // advances y by the same step, so the height fits every line with one margin above and
        // below.
        for (Object[] line : lines) height += (int) line[2] * 3 / 2;
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int y = MARGIN;
        if (logo != null) {
            int width = Math.min(logo.getWidth(), WIDTH / 2);
            int left = (WIDTH - width) / 2;
            canvas.drawBitmap(Bitmap.createScaledBitmap(logo, width, logoHeight - MARGIN, true), left, y, null);
            y += logoHeight;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        for (Object[] line : lines) {
            int size = (int) line[2];
            y += size * 3 / 2;
            paint.setTextSize(size);
            // Sizes above 24 are bold, so the header (26), the title (34) and a large serial (32)
            // come out bold and the rest stay regular.
            paint.setTypeface(size > 24 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            String left = (String) line[0];
            if ((boolean) line[3]) {
                // The baseline sits a third of the text size above the line's bottom edge. Centred
                // text is offset by half the leftover width.
                canvas.drawText(left, (WIDTH - paint.measureText(left)) / 2, y - size / 3f, paint);
            } else {
                canvas.drawText(left, MARGIN, y - size / 3f, paint);
                if (line[1] != null) {
                    String right = (String) line[1];
                    canvas.drawText(right, WIDTH - MARGIN - paint.measureText(right), y - size / 3f, paint);
                }
            }
        }
        return bitmap;
    }
}
