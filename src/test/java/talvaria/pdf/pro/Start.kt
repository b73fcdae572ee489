/*
 * Resolves the launcher activity through the package manager rather than a fixed class, builds it
 * with Robolectric, reads its views and fields into printed lines and renders its decor view to a
 * PNG. Background work runs inline and the main looper is drained first, so the printout shows the
 * loaded state.
 */
package talvaria.pdf.pro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity,
 * lets HistoryLoader finish, prints what the screen shows and writes it to target/screen.png.
 * Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // A direct executor runs each AsyncTask's background work at once on the calling thread,
        // so only its posted results wait for the looper idle below.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // setPackage limits the match to this app's activities; with no launcher activity
        // resolveActivity gives null and the !! throws.
        val name = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<DocMakerActivity>
        val activity = Robolectric.buildActivity(type, launch.setClassName(app, name)).setup().visible().get()
        // Runs everything posted to the main thread, including results of background work, before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        println("Screen: $name")
        println("Tabs: " + (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val menu = shadowOf(activity).optionsMenu
        println("Menu: " + (0 until menu.size()).map { menu.getItem(it).title })
        val buttons = listOf(R.id.clear_files, R.id.generate_pdf_new, R.id.generate_pdf).map { activity.findViewById<Button>(it) }
        // isShown also needs every ancestor to be visible, so a button inside a hidden parent
        // prints as hidden.
        println("Buttons: " + buttons.map { "${it.text} (${if (it.isShown) "shown" else "hidden"})" })
        val empty = activity.mDocMakerView.findViewById<View>(R.id.add_somthing)
        println("Document: ${activity.mImagesForDoc.size} images, empty state ${if (empty.isShown) "shown" else "hidden"}")
        println("Image history: ${activity.mRecentFiles.size}, PDF history: ${activity.mPDFHistory.size}")
        val holder = activity.findViewById<ViewGroup>(R.id.ad_holder)
        println("Ad holder: " + (0 until holder.childCount).map { holder.getChildAt(it) }
            .map { it.javaClass.simpleName + ((it as? TextView)?.text?.let { t -> " \"$t\"" } ?: "") })

        val root = activity.window.decorView
        // A decor view that was never laid out has width 0, and createBitmap then throws.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; if there is no target folder there,
        // FileOutputStream throws.
        val png = File("target/screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath} (${root.width} x ${root.height})")
    }
}
