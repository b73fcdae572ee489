package talvaria.pdf.pro

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class DocMakerActivityTest {

    @Before
    fun runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        // Robolectric's native graphics sets up its JNI class table on first use; done from one of
        // Glide's threads it can abort the JVM, so it is done here on the main thread first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): DocMakerActivity {
        val activity = Robolectric.buildActivity(DocMakerActivity::class.java).setup().visible().get()
        idle()
        return activity
    }

    private fun DocMakerActivity.emptyShown(page: View, id: Int) = page.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun j1_startShowsTabsAndEmptyStates_thenLoadsSavedListsAndDeletesOrphans() {
        var activity = launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf(R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3).map { activity.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(activity.emptyShown(activity.mDocMakerView, R.id.add_somthing))
        assertTrue(activity.emptyShown(activity.mImageHistoryView, R.id.folder_pdf))
        assertTrue(activity.emptyShown(activity.mHistoryView, R.id.folder_pdf))
        // The ad stand-in answers no fill, so the holder ends with the in-house banner.
        val holder = activity.mAdHolder
        assertEquals(activity.getString(R.string.inhouse_banner), (holder.getChildAt(holder.childCount - 1) as TextView).text)
        val menu = shadowOf(activity).optionsMenu
        assertEquals(listOf(R.id.menu_scan, R.id.menu_gallery, R.id.menu_camera, R.id.menu_rateus, R.id.menu_help),
            (0 until menu.size()).map { menu.getItem(it).itemId })

        val images = activity.getExternalFilesDir("images")!!
        val pdfs = activity.getExternalFilesDir("files")!!
        val share = File(activity.filesDir, "share")
        val kept = listOf(File(images, "page.jpg"), File(share, "seen.jpg"), File(pdfs, "made.pdf"))
        val orphans = listOf(File(images, "old.jpg"), File(share, "IMG_1.jpg"), File(pdfs, "file1_1.pdf"))
        (kept + orphans).forEach { it.writeText("x") }
        val db = DBManager(activity)
        db.addImageItem(0, kept[0].absolutePath, true)
        db.addImageHistory(FileHistory(kept[1].absolutePath, "seen.jpg"))
        db.addPdfHistory(FileHistory(kept[2].absolutePath, "Made.pdf"))
        activity.finish()

        activity = launch()
        assertEquals(listOf(kept[0].absolutePath), activity.mImagesForDoc)
        assertEquals("seen.jpg", activity.mRecentFiles.single().name)
        assertEquals("Made.pdf", activity.mPDFHistory.single().name)
        assertTrue(kept.all { it.exists() })
        assertTrue(orphans.none { it.exists() })
        assertFalse(activity.emptyShown(activity.mDocMakerView, R.id.add_somthing))
        assertFalse(activity.emptyShown(activity.mHistoryView, R.id.folder_pdf))
        assertEquals(1, activity.mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }
}
