package talvaria.pdf.pro

import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream

object Utils {

    /**
     * Off by default. DocMakerActivity switches it on when a package named dv.log is installed.
     */
    var LOG_ENABLED = false

    fun log(message: String) {
        if (LOG_ENABLED) {
            Log.d("PdfPro", message)
        }
    }

    /**
     * Copies the bytes of one file into another, replacing what the target held.
     */
    fun copyFile(from: String, to: String) {
        FileInputStream(from).use { input ->
            FileOutputStream(to).use { output -> input.copyTo(output) }
        }
    }

    /**
     * A byte count as the user reads it: 512 B, 1.5 KB, 2.3 MB.
     */
    fun getFileSize(bytes: Long): String {
        if (bytes < 1024) {
            return "$bytes B"
        }
        val kb = bytes / 1024.0
        return if (kb < 1024) String.format("%.1f KB", kb) else String.format("%.1f MB", kb / 1024)
    }
}
