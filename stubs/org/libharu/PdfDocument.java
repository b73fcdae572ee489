// Stand-in for libharu's document (native library, not served here): writes a real PDF, a page per
// addPage, JPEG bytes embedded as they are (DCTDecode), PNG decoded and embedded Flate-compressed.
package org.libharu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * PNG pixel data is always Flate-compressed here, whatever setCompressionMode holds, whereas
 * libharu deflates image streams only when its image compression flag is set.
 */
public class PdfDocument {
    private final List<PdfPage> pages = new ArrayList<>();
    private int compressionMode;

    public static PdfDocument createPdf() {
        return new PdfDocument();
    }

    /** Any mode but 0 Flate-compresses the pages' content streams. */
    public void setCompressionMode(int mode) {
        compressionMode = mode;
    }

    public PdfPage addPage() {
        PdfPage page = new PdfPage();
        pages.add(page);
        return page;
    }

    public void saveToFile(String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(toBytes());
        }
    }

    public void close() {
        pages.clear();
    }

    byte[] toBytes() throws IOException {
        Writer w = new Writer();
        // Objects 1 and 2 are the catalog and the page tree; pages and images follow.
        w.object(1, "<< /Type /Catalog /Pages 2 0 R >>", null);
        StringBuilder kids = new StringBuilder();
        int next = 3;
        for (PdfPage page : pages) {
            int pageId = next, contentId = next + 1;
            next += 2;
            kids.append(pageId).append(" 0 R ");
            StringBuilder xObjects = new StringBuilder();
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < page.images.size(); i++) {
                PdfPage.Placed image = page.images.get(i);
                int imageId = next++;
                xObjects.append("/Im").append(i).append(' ').append(imageId).append(" 0 R ");
                content.append("q ").append(image.width).append(" 0 0 ").append(image.height).append(' ')
                        .append(image.x).append(' ').append(image.y).append(" cm /Im").append(i).append(" Do Q\n");
                w.image(imageId, image);
            }
            w.object(pageId, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.getWidth() + " " + page.getHeight()
                    + "] /Resources << /XObject << " + xObjects + ">> >> /Contents " + contentId + " 0 R >>", null);
            byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
            if (compressionMode != 0) {
                w.object(contentId, "<< /Filter /FlateDecode", deflate(stream));
            } else {
                w.object(contentId, "<<", stream);
            }
        }
        w.object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        return w.finish(next - 1);
    }

    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        }
        return out.toByteArray();
    }

    /** Writes numbered objects and keeps their offsets for the cross-reference table. */
    private static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final List<long[]> offsets = new ArrayList<>();

        Writer() {
            text("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        }

        private void text(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
        }

        /** dict is a dictionary; with a stream it is left open for /Length to close it. */
        void object(int id, String dict, byte[] stream) {
            offsets.add(new long[] {id, out.size()});
            text(id + " 0 obj\n" + dict);
            if (stream != null) {
                text(" /Length " + stream.length + " >>\nstream\n");
                out.write(stream, 0, stream.length);
                text("\nendstream");
            }
            text("\nendobj\n");
        }

        void image(int id, PdfPage.Placed image) throws IOException {
            if (image.png) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
                if (bitmap == null) {
                    throw new IOException("PNG data does not decode");
                }
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                byte[] rgb = new byte[w * h * 3];
                for (int i = 0; i < pixels.length; i++) {
                    // Transparent parts show white, as on paper.
                    int p = pixels[i], a = p >>> 24;
                    for (int c = 0; c < 3; c++) {
                        int v = (p >> (16 - 8 * c)) & 0xff;
                        // Alpha is flattened onto white here. With v 0 at a 128, (0 + 255*127)/255
                        // gives 127, whereas libharu keeps a PNG's alpha as a separate soft mask.
                        rgb[i * 3 + c] = (byte) ((v * a + 255 * (255 - a)) / 255);
                    }
                }
                object(id, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", deflate(rgb));
            } else {
                int[] frame = jpegFrame(image.data);
                String space = frame[2] == 1 ? "/DeviceGray" : frame[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
                object(id, "<< /Type /XObject /Subtype /Image /Width " + frame[0] + " /Height " + frame[1]
                        + " /ColorSpace " + space + " /BitsPerComponent 8 /Filter /DCTDecode", image.data);
            }
        }

        byte[] finish(int lastId) {
            long xref = out.size();
            long[] byId = new long[lastId + 1];
            for (long[] o : offsets) {
                byId[(int) o[0]] = o[1];
            }
            StringBuilder table = new StringBuilder("xref\n0 " + (lastId + 1) + "\n0000000000 65535 f \n");
            for (int id = 1; id <= lastId; id++) {
                table.append(String.format("%010d 00000 n \n", byId[id]));
            }
            text(table + "trailer\n<< /Size " + (lastId + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            return out.toByteArray();
        }
    }

    /** Width, height and component count from a JPEG's start-of-frame marker. */
    static int[] jpegFrame(byte[] d) throws IOException {
        int i = 2;
        while (i + 9 < d.length) {
            if ((d[i] & 0xff) != 0xff) {
                throw new IOException("Not JPEG data");
            }
            int marker = d[i + 1] & 0xff;
            int length = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            boolean startOfFrame = marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
            if (startOfFrame) {
                int height = ((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff);
                int width = ((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff);
                return new int[] {width, height, d[i + 9] & 0xff};
            }
            i += 2 + length;
        }
        throw new IOException("JPEG data has no frame header");
    }
}
