/*
 * Checks DocMakerActivity end to end under Robolectric on a 360 x 640 dp screen, working it as a
 * user would: menu items, row buttons, the drag helper's callback, dialog buttons and answers to
 * the activities it starts. Tests look at live state, such as the activity's lists, which views
 * show and files under the external images folder, the private share folder and the external files
 * folder, and then at what restart() brings back from storage. Some seed DBManager and files
 * before launch to act as an earlier session. host() runs before each test to make background work
 * inline, register the test content provider and empty FileProvider's cache of roots.
 */
package talvaria.pdf.pro

import android.Manifest.permission.CAMERA
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.tabs.TabLayout
import com.scanlibrary.HelpActivity
import com.scanlibrary.ScanActivity
import org.apache.pdfbox.Loader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.Executor

/**
 * Runs on Robolectric's simulated Android framework, so activities, dialogs, toasts and the
 * package manager are shadows the tests can inspect and drive.
 */
@RunWith(RobolectricTestRunner::class)
// A common phone's screen: on Robolectric's default 320 x 470 dp, a PDF row's three worded buttons
// leave its name so narrow that three rows no longer fit on the list.
@Config(qualifiers = "w360dp-h640dp")
class DocMakerActivityTest {

    @Before
    fun host() {
        // Makes AsyncTask run its background part at once on the calling thread instead of on a
        // pool, so the tests do not race that work.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        // Robolectric's native graphics sets up its JNI class table on first use; done from one of
        // Glide's threads it can abort the JVM, so it is done here on the main thread first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        // Registers HostProvider for the authority host, so URIs under it resolve in these tests.
        Robolectric.setupContentProvider(HostProvider::class.java, "host")
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * setup() takes the activity through create, start, post-create and resume; settle() is called
     * before handing it over.
     */
    private fun launch(): DocMakerActivity {
        val activity = Robolectric.buildActivity(DocMakerActivity::class.java).setup().visible().get()
        settle()
        return activity
    }

    /**
     * Finishing and launching anew makes the next instance start from what was stored, which is
     * how the tests check persistence.
     */
    private fun DocMakerActivity.restart(): DocMakerActivity {
        settle()
        finish()
        return launch()
    }

    /**
     * Only the view's own visibility flag, unlike isShown, which also needs its parents shown.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Throws if the position has no bound holder, for instance when it lies off screen.
     */
    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /** The callback of the document list's drag helper. */
    private fun RecyclerView.drag(): ItemTouchHelper.Callback {
        // Attaching an ItemTouchHelper adds it to the list as an item decoration, so it is found
        // there; single() fails unless there is exactly one.
        val helper = (0 until itemDecorationCount).map { getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // Its private mCallback is read by reflection so the tests can call onMove and clearView
        // directly instead of simulating touches.
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    }

    private fun DocMakerActivity.page(index: Int) {
        findViewById<ViewPager>(R.id.view_pager).currentItem = index
        settle()
    }

    private fun DocMakerActivity.menu(id: Int) {
        shadowOf(this).clickMenuItem(id)
        settle()
    }

    /**
     * Folders the tests check: images under the external files folder, share under the private
     * files folder.
     */
    private fun DocMakerActivity.images() = getExternalFilesDir("images")!!
    private fun DocMakerActivity.share() = File(filesDir, "share")

    @Test
    fun startShowsTabsAndEmptyStates_thenLoadsSavedListsAndDeletesOrphans() {
        var activity = launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf(R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3).map { activity.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // With nothing stored, each of the three pages shows its empty-state view; once the lists
        // have rows, those views hide.
        assertTrue(activity.mDocMakerView.shown(R.id.add_somthing))
        assertTrue(activity.mImageHistoryView.shown(R.id.folder_pdf))
        assertTrue(activity.mHistoryView.shown(R.id.folder_pdf))
        assertTrue(activity.findViewById<View>(R.id.bottom_buttons).isShown)
        val menu = shadowOf(activity).optionsMenu
        // Exactly these five menu items, in this order.
        assertEquals(listOf(R.id.menu_scan, R.id.menu_gallery, R.id.menu_camera, R.id.menu_rateus, R.id.menu_help),
            (0 until menu.size()).map { menu.getItem(it).itemId })

        val pdfs = activity.getExternalFilesDir("files")!!
        // Each folder gets one file the database refers to and one it does not.
        val kept = listOf(File(activity.images(), "page.jpg"), File(activity.share(), "seen.jpg"), File(pdfs, "made.pdf"))
        val orphans = listOf(File(activity.images(), "old.jpg"), File(activity.share(), "IMG_1.jpg"), File(pdfs, "file1_1.pdf"))
        (kept + orphans).forEach { it.writeText("x") }
        // Rows written straight through DBManager, the way an earlier session would leave them;
        // use closes it afterwards.
        DBManager(activity).use { db ->
            db.addImageItem(0, kept[0].absolutePath, true)
            db.addImageHistory(FileHistory(kept[1].absolutePath, "seen.jpg"))
            db.addPdfHistory(FileHistory(kept[2].absolutePath, "Made.pdf"))
        }

        activity = activity.restart()
        assertEquals(listOf(kept[0].absolutePath), activity.mImagesForDoc)
        assertEquals("seen.jpg", activity.mRecentFiles.single().name)
        assertEquals("Made.pdf", activity.mPDFHistory.single().name)
        assertTrue(kept.all { it.exists() })
        // Files no list refers to are deleted on start.
        assertTrue(orphans.none { it.exists() })
        assertFalse(activity.mDocMakerView.shown(R.id.add_somthing))
        assertFalse(activity.mImageHistoryView.shown(R.id.folder_pdf))
        assertFalse(activity.mHistoryView.shown(R.id.folder_pdf))
    }

    @Test
    fun galleryPictureJoinsDocumentAndHistory_otherNamesAreRefused_largeOnesCompressed() {
        var activity = launch()
        // The empty-state view starts the same gallery pick as the menu item used further down.
        activity.mDocMakerView.findViewById<View>(R.id.add_somthing).performClick()
        activity.galleryGives("photo.jpg")
        // The document gets a copy under images and image history another under share.
        assertEquals(listOf(File(activity.images(), "photo.jpg").path), activity.mImagesForDoc)
        assertTrue(File(activity.share(), "photo.jpg").exists())
        assertEquals("photo.jpg", activity.mRecentFiles.single().name)

        activity.menu(R.id.menu_gallery)
        activity.galleryGives("notes.txt")
        // notes.txt is refused with the invalid-file dialog, and nothing is copied or added.
        assertEquals(activity.getString(R.string.invalid_file), dialogMessage())
        assertFalse(File(activity.share(), "notes.txt").exists())
        assertEquals(1, activity.mImagesForDoc.size)

        activity.menu(R.id.menu_gallery)
        activity.galleryGives("big.png") { out ->
            val random = Random(1)
            // Random pixels with alpha forced to 0xff: opaque noise that PNG cannot shrink much,
            // so the 1000 x 800 file is large.
            val noise = Bitmap.createBitmap(IntArray(1000 * 800) { random.nextInt() or (0xff shl 24) }, 1000, 800, Bitmap.Config.ARGB_8888)
            out.use { noise.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Confirms the source is over 1,500,000 bytes, so the checks below see a large file.
        assertTrue(hostFile(activity, "big.png").length() > 1500000)
        val big = File(activity.images(), "big.png")
        // Re-encoded as JPEG (it starts with FF D8).
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), big.readBytes().take(2))

        activity = activity.restart()
        // New pictures go to the top of the document as well as of history, and that order
        // survives restart.
        assertEquals(listOf("big.png", "photo.jpg"), activity.mImagesForDoc.map { File(it).name })
        assertEquals(listOf("big.png", "photo.jpg"), activity.mRecentFiles.map { it.name })
    }

    @Test
    fun cameraAsksPermissionThenCapturesThroughTheFileProvider() {
        var activity = launch()
        val camera = ComponentName("camera.app", "camera.app.Capture")
        // An app that answers ACTION_IMAGE_CAPTURE, so the activity finds a camera to launch.
        shadowOf(activity.packageManager).addActivityIfNotPresent(camera)
        shadowOf(activity.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        activity.menu(R.id.menu_camera)
        // The camera item first asks for CAMERA; the grant is then given to the shadow app and
        // reported through the result callback, as the system would.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
        shadowOf(activity.application).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.cameraTakes()
        val name = activity.mRecentFiles.single().name
        // Camera pictures get an IMG_ name and a history copy under share, like gallery ones.
        assertTrue(name.startsWith("IMG_") && File(activity.share(), name).exists())
        assertEquals(listOf(File(activity.images(), name).path), activity.mImagesForDoc)
        activity = activity.restart()
        assertEquals(listOf(File(activity.images(), name).path), activity.mImagesForDoc)
    }

    @Test
    fun scanCropsThePictureBeforeItJoins() {
        val activity = launch()
        activity.menu(R.id.menu_scan)
        // Picks entry 1 of the scan menu's choices; a gallery pick follows.
        chooseItem(1)
        activity.galleryGives("page.png") { picture(it, Bitmap.CompressFormat.PNG) }
        activity.scanDone()
        // 300 x 400 with a margin of 40 and 50 around the page.
        val page = BitmapFactory.decodeFile(activity.mImagesForDoc.single())
        // 220 = 300 − 2 × 40 and 300 = 400 − 2 × 50.
        assertEquals(listOf(220, 300), listOf(page.width, page.height))
        // History keeps the cropped picture, not the original.
        assertEquals(220, BitmapFactory.decodeFile(activity.mRecentFiles.single().path).width)
    }

    @Test
    fun rowsAreNumberedDraggedRemovedAndCleared() {
        var activity = launch()
        // Each pick goes to the top, so the document reads c.jpg, b.jpg, a.jpg.
        for (name in listOf("a.jpg", "b.jpg", "c.jpg")) {
            activity.menu(R.id.menu_gallery)
            activity.galleryGives(name)
        }
        val rows = activity.mDocMakerView.list(R.id.recycler_view)
        val numbers = { (0..2).map { rows.row(it).findViewById<TextView>(R.id.item_number).text } }
        // Numbers are the one-based position over the total.
        assertEquals(listOf("1/3", "2/3", "3/3"), numbers())
        // The top row (c.jpg) is dragged below the third, step by step, then dropped.
        val drag = rows.drag()
        val top = rows.findViewHolderForAdapterPosition(0)!!
        // onMove for each row passed, as a real drag would report it; clearView is the drop.
        drag.onMove(rows, top, rows.findViewHolderForAdapterPosition(1)!!)
        drag.onMove(rows, top, rows.findViewHolderForAdapterPosition(2)!!)
        drag.clearView(rows, top)
        settle()
        assertEquals(listOf("b.jpg", "a.jpg", "c.jpg"), activity.mImagesForDoc.map { File(it).name })
        // After the drop every row's number is redrawn for its new place.
        assertEquals(listOf("1/3", "2/3", "3/3"), numbers())

        // The middle row now shows a.jpg, and its remove button removes a.jpg.
        rows.row(1).findViewById<View>(R.id.delete_button).performClick()
        settle()
        // Removing a row deletes its picture file; the others stay.
        assertFalse(File(activity.images(), "a.jpg").exists())
        assertTrue(listOf("b.jpg", "c.jpg").all { File(activity.images(), it).exists() })
        activity = activity.restart()
        assertEquals(listOf("b.jpg", "c.jpg"), activity.mImagesForDoc.map { File(it).name })

        activity.findViewById<View>(R.id.clear_files).performClick()
        settle()
        // Clearing empties the list, brings back the empty state and persists.
        assertEquals(0, activity.mDocMakerView.list(R.id.recycler_view).adapter!!.itemCount)
        assertTrue(activity.mDocMakerView.shown(R.id.add_somthing))
        assertTrue(activity.restart().mImagesForDoc.isEmpty())
    }

    @Test
    fun removingARowKeepsTheFileWhileAnotherRowUsesIt() {
        // Seeded before launch so the activity loads both rows on start.
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.getExternalFilesDir("images"), "twice.jpg").apply { picture(outputStream()) }
        DBManager(app).use {
            // One file at positions 0 and 1, which doc_images allows as it has no key.
            it.addImageItem(0, file.path, true)
            it.addImageItem(1, file.path, true)
        }
        val activity = launch()
        val rows = activity.mDocMakerView.list(R.id.recycler_view)
        rows.row(0).findViewById<View>(R.id.delete_button).performClick()
        settle()
        // Still used by the second row, so the file stays; removing that row deletes it.
        assertTrue(file.exists())
        rows.row(0).findViewById<View>(R.id.delete_button).performClick()
        settle()
        assertFalse(file.exists())
    }

    @Test
    fun imageOptionsShareAsImageOrPdfAndCropAgain() {
        val activity = launch()
        activity.menu(R.id.menu_gallery)
        activity.galleryGives("page.png") { picture(it, Bitmap.CompressFormat.PNG) }
        val options = {
            activity.mDocMakerView.list(R.id.recycler_view).row(0).findViewById<View>(R.id.options_button).performClick()
            settle()
        }
        options()
        // The first option shares the image itself; the URI's bytes must match the document's
        // file.
        chooseItem(0)
        var sent = activity.started()
        assertEquals(listOf(Intent.ACTION_SEND, "image/*"), listOf(sent.action, sent.type))
        val image = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(File(activity.mImagesForDoc[0]).readBytes(), activity.contentResolver.openInputStream(image)!!.readBytes())
        activity.answer(sent)

        options()
        // The second option shares a one-page PDF that PDFBox can load.
        chooseItem(1)
        sent = activity.started()
        assertEquals(listOf(Intent.ACTION_SEND, "application/pdf"), listOf(sent.action, sent.type))
        val pdf = activity.contentResolver.openInputStream(sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.readBytes()
        Loader.loadPDF(pdf).use { assertEquals(1, it.numberOfPages) }
        activity.answer(sent)

        options()
        // The third option crops again; the crop replaces the document image and also overwrites
        // history's copy under share.
        chooseItem(2)
        activity.scanDone()
        val crop = File(activity.mImagesForDoc.single())
        assertEquals(220, BitmapFactory.decodeFile(crop.path).width)
        assertArrayEquals(crop.readBytes(), File(activity.share(), "page.png").readBytes())
    }

    @Test
    fun generatePdfSavesOneCentredA4PagePerImage_orToastsWhenThereAreNone() {
        var activity = launch()
        activity.findViewById<View>(R.id.generate_pdf_new).performClick()
        settle()
        // With no images only a toast appears and nothing is started.
        assertEquals(activity.getString(R.string.no_files), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.menu(R.id.menu_gallery)
        activity.galleryGives("one.jpg")
        activity.menu(R.id.menu_gallery)
        activity.galleryGives("two.png") { picture(it, Bitmap.CompressFormat.PNG, 1200, 900) }
        activity.findViewById<View>(R.id.generate_pdf_new).performClick()
        settle()
        val picker = activity.started()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        // Default name: Pdf_, today as ddMMMyy, then _1 here.
        assertEquals("Pdf_${SimpleDateFormat("ddMMMyy").format(Date())}_1.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))
        // The save is answered with a URI under the host provider, and the PDF is read back from
        // there.
        activity.answer(picker, Intent().setData(hostUri("Saved.pdf")))

        Loader.loadPDF(hostFile(activity, "Saved.pdf")).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            // 595 x 842 points is A4. Worked from the comment below: 485 × 900 / 1200 ≈ 363 high,
            // x = (595 − 485) / 2 = 55, y = (842 − 363) / 2 ≈ 239; for one.jpg x = (595 − 300) / 2
            // ≈ 147, y = (842 − 400) / 2 = 221. The regex takes each page's first matrix of the
            // form width 0 0 height x y cm, and pages follow the document order, two.png first.
            pdf.pages.forEach { assertEquals(listOf(595f, 842f), listOf(it.mediaBox.width, it.mediaBox.height)) }
            // two.png, 1200 x 900, is scaled into 485 x 732 and centred; one.jpg, 300 x 400, is centred as it is.
            assertEquals(listOf("485 0 0 363 55 239 cm", "300 0 0 400 147 221 cm"),
                pdf.pages.map { Regex("\\d+ 0 0 \\d+ \\d+ \\d+ cm").find(String(it.contents.readAllBytes()))!!.value })
        }
        assertEquals(activity.getString(R.string.success_message), dialogMessage())
        assertEquals("Saved.pdf", activity.mPDFHistory.single().name)
        // Saving empties the document, now and after restart, and the PDF joins PDF history.
        assertTrue(activity.mImagesForDoc.isEmpty())
        activity = activity.restart()
        assertTrue(activity.mImagesForDoc.isEmpty())
        // History's path still names an existing file after restart.
        assertTrue(File(activity.mPDFHistory.single().path).exists())
    }

    @Test
    fun imageHistoryShowsThumbnailsAddsBackRemovesAndClears() {
        var activity = launch()
        for (name in listOf("a.jpg", "b.jpg")) {
            activity.menu(R.id.menu_gallery)
            activity.galleryGives(name)
        }
        activity.page(1)
        assertTrue(activity.findViewById<View>(R.id.generate_pdf).isShown)
        val history = activity.mImageHistoryView.list(R.id.history_list)
        assertEquals("b.jpg", history.row(0).findViewById<TextView>(R.id.fileName).text)
        // Thumbnails arrive later, so settle is repeated, up to 50 times, until one is drawn.
        repeat(50) { if (history.row(0).findViewById<ImageView>(R.id.image).drawable == null) settle() }
        assertTrue(history.row(0).findViewById<ImageView>(R.id.image).drawable != null)

        // Added back as its own copy: removing that row keeps image history's file.
        history.row(0).findViewById<View>(R.id.add_tolist).performClick()
        settle()
        assertEquals(3, activity.mImagesForDoc.size)
        // Its path differs from history's file under share.
        assertNotEquals(File(activity.share(), "b.jpg").path, activity.mImagesForDoc[0])
        activity.page(0)
        activity.mDocMakerView.list(R.id.recycler_view).row(0).findViewById<View>(R.id.delete_button).performClick()
        settle()
        assertTrue(File(activity.share(), "b.jpg").exists())

        activity.page(1)
        history.row(0).findViewById<View>(R.id.delete_button).performClick()
        settle()
        // Removing from history asks first; confirming drops the row and deletes its file under
        // share.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("a.jpg"), activity.mRecentFiles.map { it.name })
        assertFalse(File(activity.share(), "b.jpg").exists())
        activity = activity.restart()
        assertEquals(listOf("a.jpg"), activity.mRecentFiles.map { it.name })

        activity.page(1)
        // On this page generate_pdf clears all of image history and its files, and the empty state
        // comes back.
        activity.findViewById<View>(R.id.generate_pdf).performClick()
        settle()
        assertTrue(activity.mRecentFiles.isEmpty())
        assertFalse(File(activity.share(), "a.jpg").exists())
        assertTrue(activity.mImageHistoryView.shown(R.id.folder_pdf))
        assertTrue(activity.restart().mRecentFiles.isEmpty())
    }

    @Test
    fun pdfHistorySharesOpensRemovesAndClears_aMissingFileOffersToDropItsRow() {
        val app = RuntimeEnvironment.getApplication()
        // Three PDFs with history rows; added in this order, kept.pdf is the oldest.
        val pdfs = DBManager(app).use { db ->
            listOf("kept", "removed", "gone").map { name ->
                File(app.getExternalFilesDir("files"), "$name.pdf").apply { writeText("%PDF-1.4") }
                    .also { db.addPdfHistory(FileHistory(it.path, "$name.pdf")) }
            }
        }
        // gone.pdf keeps its row but loses its file.
        pdfs[2].delete()
        var activity = launch()
        // As on Android, a path that is no content URI has no provider.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(Uri.parse(pdfs[2].path)) { throw FileNotFoundException() }
        activity.page(2)
        val list = activity.mHistoryView.list(R.id.history_list)
        val names = { activity.mPDFHistory.map { it.name } }
        // Newest first: gone.pdf was added last.
        assertEquals(listOf("gone.pdf", "removed.pdf", "kept.pdf"), (0..2).map { list.row(it).findViewById<TextView>(R.id.fileName).text })
        // Time shown as hh:mm a dd-MM-yyyy of the row's stored time.
        assertEquals(SimpleDateFormat("hh:mm a dd-MM-yyyy").format(Date(activity.mPDFHistory[0].time)),
            list.row(0).findViewById<TextView>(R.id.fileTime).text)

        // Tapping a missing file's row explains the problem; OK drops that row.
        list.row(0).performClick()
        settle()
        assertEquals(activity.getString(R.string.problem_explanation), dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("removed.pdf", "kept.pdf"), names())

        // The row itself and its share button both send the PDF's bytes.
        for (share in listOf(list.row(1), list.row(1).findViewById(R.id.share))) {
            share.performClick()
            settle()
            val sent = activity.started()
            assertEquals(listOf(Intent.ACTION_SEND, "application/pdf"), listOf(sent.action, sent.type))
            assertEquals("%PDF-1.4", String(activity.contentResolver.openInputStream(sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.readBytes()))
        }
        // open starts a viewer with ACTION_VIEW for application/pdf.
        list.row(1).findViewById<View>(R.id.open).performClick()
        settle()
        val view = activity.started()
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf"), listOf(view.action, view.type))

        // Removing asks first; confirming drops the row and deletes removed.pdf.
        list.row(0).findViewById<View>(R.id.delete_button).performClick()
        settle()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("kept.pdf"), names())
        assertFalse(pdfs[1].exists())
        activity = activity.restart()
        assertEquals(listOf("kept.pdf"), names())

        activity.page(2)
        // Here generate_pdf clears PDF history, deletes its files and shows the empty state.
        activity.findViewById<View>(R.id.generate_pdf).performClick()
        settle()
        assertFalse(pdfs[0].exists())
        assertTrue(activity.mHistoryView.shown(R.id.folder_pdf))
        assertTrue(activity.restart().mPDFHistory.isEmpty())
    }

    @Test
    fun rateUsOpensTheStorePage_helpOpensHelp() {
        val activity = launch()
        activity.menu(R.id.menu_rateus)
        val store = activity.started()
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store page is market_link with the package name appended.
        assertEquals(Uri.parse(activity.getString(R.string.market_link) + activity.packageName), store.data)
        activity.menu(R.id.menu_help)
        assertEquals(ComponentName(activity, HelpActivity::class.java), activity.started().component)
    }

    /**
     * A native ad object with only a headline, call to action, store and rating; the other getters
     * return null.
     */
    private fun ad(headline: String) = object : UnifiedNativeAd() {
        override fun getHeadline() = headline
        override fun getBody(): String? = null
        override fun getCallToAction() = "Install"
        override fun getIcon(): Image? = null
        override fun getPrice(): String? = null
        override fun getStore() = "Store"
        override fun getStarRating() = 4.0
        override fun getAdvertiser(): String? = null
    }

    @Test
    fun noFillGivesTheInHouseBannerAndNoPrompt_servedNativeAdsTakeRowOneOfEachList() {
        val app = RuntimeEnvironment.getApplication()
        val pdf = File(app.getExternalFilesDir("files"), "a.pdf").apply { writeText("%PDF-1.4") }
        // Two pictures under share with image history rows; c.jpg is added first, so b.jpg is
        // newer.
        val seen = listOf("c.jpg", "b.jpg").map { File(app.filesDir, "share/$it").apply { parentFile!!.mkdirs(); picture(outputStream()) } }
        DBManager(app).use { db ->
            db.addPdfHistory(FileHistory(pdf.path, "a.pdf"))
            seen.forEach { db.addImageHistory(FileHistory(it.path, it.name)) }
        }
        val activity = launch()
        val holder = activity.mAdHolder
        // The ad view comes first; it is followed by exactly one in-house banner, and the holder
        // is 50 dp tall.
        assertTrue(holder.getChildAt(0) is AdView)
        assertEquals(listOf(activity.getString(R.string.inhouse_banner)), (1 until holder.childCount).map { (holder.getChildAt(it) as TextView).text })
        assertEquals((50 * activity.resources.displayMetrics.density).toInt(), holder.layoutParams.height)

        activity.menu(R.id.menu_gallery)
        activity.galleryGives("a.jpg")
        val rows = activity.mDocMakerView.list(R.id.recycler_view)
        assertEquals(1, rows.adapter!!.itemCount)
        rows.row(0).findViewById<View>(R.id.options_button).performClick()
        settle()
        chooseItem(0)
        activity.answer(activity.started())
        // Sharing leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // Ads an ad server would serve, handed to the app's own listener.
        val served = AdLoader::class.java.getDeclaredField("nativeAdListener").apply { isAccessible = true }
            .get(activity.adLoader) as UnifiedNativeAd.OnUnifiedNativeAdLoadedListener
        (0..2).forEach { served.onUnifiedNativeAdLoaded(ad("Ad $it")) }
        settle()
        val lists = listOf(rows, activity.mImageHistoryView.list(R.id.history_list), activity.mHistoryView.list(R.id.history_list))
        for (page in 0..2) {
            activity.page(page)
            // Ad n lands at row 1 of page n: the document and PDF lists go from 1 to 2 rows, image
            // history from 3 (a.jpg plus two seeded) to 4.
            assertEquals(if (page == 1) 4 else 2, lists[page].adapter!!.itemCount)
            assertEquals("Ad $page", lists[page].row(1).findViewById<TextView>(R.id.primary).text)
        }

        // Image history reads a.jpg, the ad, b.jpg, c.jpg; removing the last row leaves the others.
        activity.page(1)
        // Row 3 is c.jpg, the oldest.
        lists[1].row(3).findViewById<View>(R.id.delete_button).performClick()
        settle()
        press(DialogInterface.BUTTON_POSITIVE)
        // childCount counts attached row views: three are left.
        assertEquals(3, lists[1].childCount)
        assertEquals(listOf("a.jpg", "Ad 1", "b.jpg"), listOf(R.id.fileName, R.id.primary, R.id.fileName)
            .mapIndexed { row, id -> lists[1].row(row).findViewById<TextView>(id).text })

        // The document reads d.jpg, the ad, a.jpg. The ad row is not dragged; a.jpg dragged onto
        // it goes to the top, and the drop saves that order.
        activity.page(0)
        activity.menu(R.id.menu_gallery)
        activity.galleryGives("d.jpg")
        val drag = rows.drag()
        assertEquals(0, drag.getMovementFlags(rows, rows.findViewHolderForAdapterPosition(1)!!))
        val moved = rows.findViewHolderForAdapterPosition(2)!!
        drag.onMove(rows, moved, rows.findViewHolderForAdapterPosition(1)!!)
        drag.clearView(rows, moved)
        settle()
        // mImagesForDoc holds only pictures, so it has two entries while the list shows three
        // rows.
        assertEquals(listOf("a.jpg", "d.jpg"), activity.mImagesForDoc.map { File(it).name })
        // The saved order matches the in-memory one.
        assertEquals(activity.mImagesForDoc, DBManager(activity).use { it.loadDocImages() })
    }
}
