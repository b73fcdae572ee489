// Stand-in for scanlibrary's crop screen (not served here). It shows the picture at the path in the
// "file" extra; Done crops away the plain margin around the document, writes the crop over the same
// file and returns that path in "file". Back returns RESULT_CANCELED.
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

public class ScanActivity extends Activity {
    /** A pixel stands out from the margin when a colour channel differs by more than this. */
    private static final int THRESHOLD = 48;

    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("file");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeFile(path));
        layout.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("Done");
        done.setOnClickListener(v -> done());
        layout.addView(done);
        setContentView(layout);
    }

    private void done() {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            Bitmap cropped = crop(bitmap);
            boolean png = path.toLowerCase().endsWith(".png");
            try (FileOutputStream out = new FileOutputStream(path)) {
                cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("file", path));
        finish();
    }

    /** The bounding box of the pixels that differ clearly from the corner colour, or the whole picture. */
    static Bitmap crop(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int corner = bitmap.getPixel(0, 0);
        int left = w, top = h, right = -1, bottom = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (differs(row[x], corner)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    private static boolean differs(int a, int b) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > THRESHOLD) {
                return true;
            }
        }
        return false;
    }
}
