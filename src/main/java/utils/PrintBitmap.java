package utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/** Prepares a logo for a receipt printer: ESC/POS raster bytes (GS v 0). */
public class PrintBitmap {
    public static Bitmap resize(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap on white, with padding pixels on each side. */
    public static Bitmap addPadding(Bitmap bitmap, int padding) {
        Bitmap padded = Bitmap.createBitmap(bitmap.getWidth() + 2 * padding, bitmap.getHeight() + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, padding, padding, null);
        return padded;
    }

    /** A dark, opaque pixel prints as a dot; each row is padded to whole bytes, most significant bit first. */
    public static byte[] toBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        if (rowBytes > 0xFFFF || height > 0xFFFF) throw new IllegalArgumentException("Bitmap too large to print");
        byte[] bytes = new byte[8 + rowBytes * height];
        byte[] header = {0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, bytes, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) > 127 && luminance < 128) {
                    bytes[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return bytes;
    }
}
