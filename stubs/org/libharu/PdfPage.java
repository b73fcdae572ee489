// Stand-in for libharu's page (native library, not served here): records the images drawn on it.
package org.libharu;

import java.util.ArrayList;
import java.util.List;

public class PdfPage {
    public enum Size { A4 }

    public enum Direction { PORTRAIT }

    /** One image placed on the page: its bytes, how they are embedded, and where it is drawn. */
    static final class Placed {
        final byte[] data;
        final boolean png;
        final int x, y, width, height;

        Placed(byte[] data, boolean png, int x, int y, int width, int height) {
            this.data = data;
            this.png = png;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    final List<Placed> images = new ArrayList<>();

    /** A4 portrait, 595 x 842 points, is the only size called, and every page has it. */
    public void setSize(Size size, Direction direction) {
    }

    public int getWidth() {
        return 595;
    }

    public int getHeight() {
        return 842;
    }

    /** x and y are the image's lower-left corner in points, from the page's lower-left corner. */
    public void drawJpegImage(byte[] data, int x, int y, int width, int height) {
        images.add(new Placed(data, false, x, y, width, height));
    }

    public void drawPngImage(byte[] data, int x, int y, int width, int height) {
        images.add(new Placed(data, true, x, y, width, height));
    }
}
