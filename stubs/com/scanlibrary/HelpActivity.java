// Stand-in for scanlibrary's help screen (not served here): a few lines on scanning a document.
package com.scanlibrary;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView help = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        help.setPadding(padding, padding, padding, padding);
        help.setText("Scanning a document\n\n"
                + "1. Lay the page flat on a plain, darker surface in good light.\n"
                + "2. Choose Scan, then Click document to take a picture, or Pick from gallery.\n"
                + "3. Press Done: the plain margin around the page is cropped away.\n"
                + "4. The page joins your document; Generate PDF saves the document as a PDF.");
        setContentView(help);
    }
}
