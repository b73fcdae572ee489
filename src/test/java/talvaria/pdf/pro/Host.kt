package talvaria.pdf.pro

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.scanlibrary.ScanActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.time.Duration

/**
 * The host's part in the tests: what the gallery, the camera, the save picker and the system do
 * around the app. Content under content://host/<name> is the file <name> in the cache's host folder,
 * with <name> as its display name.
 */
class HostProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(hostFile(context!!, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

fun hostFile(context: Context, name: String) = File(context.cacheDir, "host/$name").also { it.parentFile!!.mkdirs() }

fun hostUri(name: String): Uri = Uri.parse("content://host/$name")

/** Runs the main thread's work, giving the app's own threads time to finish theirs. */
fun settle() = repeat(3) {
    Thread.sleep(30)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}

/** A document as a camera sees it: a dark page with a plain light margin around it. */
fun picture(out: OutputStream, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, width: Int = 300, height: Int = 400) {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    Canvas(bitmap).drawRect(40f, 50f, width - 40f, height - 50f, Paint().apply { color = Color.DKGRAY })
    out.use { bitmap.compress(format, 90, it) }
}

/** The next activity the app started. */
fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

fun Activity.answer(request: Intent, data: Intent? = null, code: Int = Activity.RESULT_OK) {
    shadowOf(this).receiveResult(request, code, data)
    settle()
}

/** The gallery, asked by the app, gives a picture under name. */
fun Activity.galleryGives(name: String, write: (OutputStream) -> Unit = { picture(it) }) {
    val request = started()
    write(FileOutputStream(hostFile(this, name)))
    answer(request, Intent().setData(hostUri(name)))
}

/** The camera writes a picture into the file behind EXTRA_OUTPUT. */
fun Activity.cameraTakes() {
    val request = started()
    @Suppress("DEPRECATION")
    picture(contentResolver.openOutputStream(request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!)
    answer(request)
}

/** ScanActivity, started from the intent the app recorded, with its Done pressed. */
fun Activity.scanDone() {
    val request = started()
    val scan = Robolectric.buildActivity(ScanActivity::class.java, request).setup().get()
    scan.findViewById<Button>(android.R.id.button1).performClick()
    answer(request, shadowOf(scan).resultIntent, shadowOf(scan).resultCode)
}

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

fun chooseItem(index: Int) {
    dialog().listView.performItemClick(null, index, index.toLong())
    settle()
}

fun press(button: Int) {
    dialog().getButton(button).performClick()
    settle()
}
