package com.pritarel.ptlib.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

public class VsonPtUtil {
    private static final int LINES_PER_ROW = 4;

    /**
     * The image as printFinalPicture takes it: rows of equal length, each 4 header bytes (byte 3: the number of lines
     * in the row) then 4 lines of width / 8 bytes, a dark pixel a 1 bit, the most significant bit first; the last row
     * is padded. A pixel is dark when its grey is below threshold (0: the middle grey, 128).
     */
    public static byte[][] getPPicDataLarge(Bitmap bitmap, int threshold) {
        // 0 or a negative threshold means 128.
        int limit = threshold <= 0 ? 128 : threshold;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounded up; unused bits at the end of a line stay 0, white. A width of 10 gives 2 bytes.
        int lineBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Example: height 10 gives 3 rows, the last with 2 lines; width 384 gives 48 bytes a line,
        // 196 a row.
        byte[][] rows = new byte[(height + LINES_PER_ROW - 1) / LINES_PER_ROW][4 + LINES_PER_ROW * lineBytes];
        for (int y = 0; y < height; y++) {
            byte[] row = rows[y / LINES_PER_ROW];
            // Counts the lines of this row, at most 4.
            row[3]++;
            int offset = 4 + (y % LINES_PER_ROW) * lineBytes;
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                // Integer weights sum to 1000, so grey stays 0 to 255; rgb(200, 200, 200) gives
                // 200, printed white at 128.
                int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                // A fully transparent pixel prints white whatever its colour.
                if (Color.alpha(c) > 0 && grey < limit) {
                    row[offset + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return rows;
    }
}
