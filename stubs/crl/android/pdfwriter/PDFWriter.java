// Stand-in for crl's PDFWriter (not served here), built on the libharu stand-in: A4 pages of images.
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import org.libharu.PdfDocument;
import org.libharu.PdfPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PDFWriter {
    private final PdfDocument document = PdfDocument.createPdf();
    private PdfPage page;

    public PDFWriter() {
        newPage();
    }

    public void newPage() {
        page = document.addPage();
        page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT);
    }

    /** Draws the bitmap at its own size, its lower-left corner at x, y. */
    public void addImage(int x, int y, Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        page.drawJpegImage(jpeg.toByteArray(), x, y, bitmap.getWidth(), bitmap.getHeight());
    }

    /** The whole PDF, a char per byte (ISO-8859-1). */
    public String asString() {
        try {
            File file = File.createTempFile("pdfwriter", ".pdf");
            document.saveToFile(file.getAbsolutePath());
            byte[] bytes = Files.readAllBytes(file.toPath());
            file.delete();
            return new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
