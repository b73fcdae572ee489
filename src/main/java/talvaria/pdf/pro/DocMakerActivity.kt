/*
 * Builds a PDF from an ordered list of images and keeps two histories: the images added and the
 * PDFs saved. Images come from the gallery or the camera, either directly or through ScanActivity
 * for cropping. Each one passes through Resizer on a background thread, is copied into the
 * external images folder, and is put at the front of mImagesForDoc and the database. PDFMaker
 * renders mImagesForDoc with libharu into the external files folder and opens a save dialog;
 * Exporter then copies the bytes to the chosen place and records a FileHistory. A ViewPager shows
 * three pages (the working list, image history and PDF history), and each page's adapter may
 * insert one native ad row at position 1, using mNativeAds entries 0, 1 and 2 respectively.
 * HistoryLoader has to finish before the lists are bound: it replaces the three lists from the
 * database, deletes files that no entry refers to, and only then attaches the adapters.
 */
package talvaria.pdf.pro

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.scanlibrary.HelpActivity
import com.scanlibrary.ScanActivity

import crl.android.pdfwriter.PDFWriter

import id.zelory.compressor.Compressor

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.UUID

import org.libharu.PdfDocument
import org.libharu.PdfPage

class DocMakerActivity : BaseActivity() {

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult, so each one
     * must be distinct. The PERMISSION_ codes go to requestPermissions instead and come back in
     * onRequestPermissionsResult.
     */
    val ACTIVITY_PICK_IMAGE = 1
    private val ACTIVITY_CAMERA_CLICK = 2
    private val ACTIVITY_CREATE_DOCUMENT = 4
    private val ACTIVITY_SCAN_CLICK = 3
    private val ACTIVITY_SCAN_CROP = 5
    private val ACTIVITY_SCAN_GALLERY_PICK = 6
    private val ACTIVITY_SECOND_CROP = 7
    private val ACTIVITY_FILE_SHARE = 8
    private val PERMISSION_CAM = 100
    private val PERMISSION_CAM_SCAN = 101

    /**
     * One title per ViewPager page, in page order. Its size is the page count that MyPagerAdapter
     * reports.
     */
    private val TAB_TITLES = arrayOf(
        R.string.tab_text_1,
        R.string.tab_text_2,
        R.string.tab_text_3
    )

    lateinit var mImageHistoryView : View
    lateinit var mHandler: Handler
    /**
     * Absolute paths of the document's images in page order, where index 0 is the first page.
     * HistoryLoader replaces this list object from its background thread, so each adapter reads
     * whatever list the field holds when it binds.
     */
    var mImagesForDoc = ArrayList<String>()
    lateinit var mDocMakerView: View
    lateinit var mHistoryView : View
    /**
     * Saved PDFs, newest first. HistoryAdapter reads this list, and Exporter inserts new entries
     * at index 0.
     */
    var mPDFHistory = ArrayList<FileHistory>()
    /**
     * Image history, newest first, with at most MAX_HISTORY entries kept by addToImageHistory.
     * Entries are unique by name and refer to files in mInternalStorageDir by that name.
     */
    var mRecentFiles = ArrayList<FileHistory>()
    /**
     * The share folder inside internal storage. Picked images and camera captures land here first,
     * and image-history files are looked up here by name.
     */
    lateinit var mInternalStorageDir: File
    lateinit var mHistoryAdapter: HistoryAdapter
    /**
     * Path of the last PDF rendered by PDFMaker. Exporter copies from it and stores it as the
     * history path, so it must be set before the save dialog returns.
     */
    var mCreatedFile: String? = ""
    lateinit var  mProgressDialog: ProgressDialog
    lateinit var mDBManager: DBManager
    lateinit var mAdapter: ImageAdapter
    /**
     * Set by createImageFile just before the camera launches, and read in onActivityResult to find
     * the captured photo.
     */
    lateinit var mClickedFile : String
    private var shortAnimationDuration: Int = 0
    lateinit var mPagerAdapter : MyPagerAdapter
    /**
     * Holds the entry chosen in a removal dialog until the user confirms.
     */
    lateinit var mFileToDelete: FileHistory
    /**
     * Native ads in the order they arrived. The list's size decides which lists get an ad row:
     * more than 0 puts entry 0 in the image list, more than 1 puts entry 1 in image history, and
     * more than 2 puts entry 2 in PDF history.
     */
    private val mNativeAds = ArrayList<UnifiedNativeAd>()
    /**
     * View types shared by all three adapters. ITEM_TYPE_AD is only ever returned for position 1.
     */
    var ITEM_TYPE_AD = 1
    var ITEM_TYPE_VIEW = 2
    var MAX_HISTORY = 2000
    lateinit var adLoader: AdLoader
    /**
     * Index into mImagesForDoc, not an adapter position, of the row whose options button was
     * tapped. Each action in showImageOptions reads it.
     */
    var mImageOptionPosition = 0
    lateinit var mImgHistoryAdapter: ImageHistoryAdapter

    companion object {
        const val PREFS_FILE = "pdf_prefs"
    }

    /**
     * All the setup happens in init. The folder listing after it only writes to the log.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doc_tab)
        init()
        Utils.log("external folder - ${getExternalFilesDir("files")?.absolutePath}")
        getExternalFilesDir("files")?.listFiles()?.forEach {
            Utils.log("file : ${it.name}")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The camera entry starts a capture only when permission is already held. Otherwise
     * requestCameraPermission asks for it, and onRequestPermissionsResult starts the capture with
     * the matching request code.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_scan -> {
                showDocImportOptions()
            }
            R.id.menu_gallery -> {
                pickImage(ACTIVITY_PICK_IMAGE)
            }
            R.id.menu_camera -> {
                if (!requestCameraPermission(PERMISSION_CAM)) {
                    startActivityForResult(getTakePictureIntent(), ACTIVITY_CAMERA_CLICK)
                }
            }
            R.id.menu_rateus -> launchPlayStore()
            R.id.menu_help -> launchHelp()
        }

        return super.onOptionsItemSelected(item)
    }
    /**
     * The order of steps matters. The views and adapters must exist before HistoryLoader starts,
     * because its onPostExecute attaches them, and the banner listener refreshes all three
     * adapters.
     */
    fun init() {

        // Logging is turned on only when a package with that name is installed. getPackageInfo
        // throws when the package is absent, and the empty catch leaves logging as it was.
        try {
            packageManager.getPackageInfo("dv.log", PackageManager.GET_ACTIVITIES)
            Utils.LOG_ENABLED = true
        } catch (e: Exception) {

        }

        MobileAds.initialize(this, getString(R.string.admob_app_id))
        mDBManager = DBManager(this)
        mHandler = Handler()
        // mkdirs runs only when the folder is missing, so later File(mInternalStorageDir, name)
        // writes have a parent.
        mInternalStorageDir = File(filesDir, "share")
        if (!mInternalStorageDir.exists()) {
            mInternalStorageDir.mkdirs()
        }
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
        mAdapter = ImageAdapter()
        mProgressDialog = ProgressDialog(this)
        // The three pages are inflated once here and reused by MyPagerAdapter. The image-history
        // page reuses the PDF-history layout, with its empty-state icon and message replaced.
        mDocMakerView = layoutInflater.inflate(R.layout.fragment_doc_images, null)
        mHistoryView = layoutInflater.inflate(R.layout.fragment_history_tab, null)
        mImageHistoryView = layoutInflater.inflate(R.layout.fragment_history_tab, null)

        mImageHistoryView.findViewById<ImageView>(R.id.empty_icon).setImageResource(R.drawable.folder_pictures)
        mImageHistoryView.findViewById<TextView>(R.id.empty_message).text = getText(R.string.no_file_history)

        mHistoryView.findViewById<RecyclerView>(R.id.history_list).layoutManager = LinearLayoutManager(this)
        mImageHistoryView.findViewById<RecyclerView>(R.id.history_list).layoutManager = LinearLayoutManager(this)

        mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).setOnClickListener {
            pickImage(ACTIVITY_PICK_IMAGE)
        }

        mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        // The current page is checked at click time: page 0 builds the PDF, page 1 clears image
        // history and page 2 clears PDF history.
        findViewById<Button>(R.id.generate_pdf).setOnClickListener {
            if(findViewById<ViewPager>(R.id.view_pager).currentItem == 0) {
                PDFMaker().execute()
            } else if(findViewById<ViewPager>(R.id.view_pager).currentItem == 1) {
                clearImageHistory()
            }
            else if(findViewById<ViewPager>(R.id.view_pager).currentItem == 2) {
                clearFileHistory()
            }
        }

        findViewById<Button>(R.id.clear_files).setOnClickListener {
            clearFiles()
        }

        // The button that builds the PDF from the bottom bar shown on page 0.
        findViewById<Button>(R.id.generate_pdf_new).setOnClickListener {
            PDFMaker().execute()
        }

        mPagerAdapter = MyPagerAdapter()
        mHistoryAdapter = HistoryAdapter()

        mImgHistoryAdapter = ImageHistoryAdapter()

        findViewById<ViewPager>(R.id.view_pager).adapter = mPagerAdapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Page 0 shows bottom_buttons and hides generate_pdf_holder, and every other page does
            // the reverse. Visibility changes at once, while the alpha animations run alongside
            // it.
            override fun onPageSelected(position: Int) {
                if(position == 0) {
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).animate().alpha(0F)
                    findViewById<LinearLayout>(R.id.bottom_buttons).animate().alpha(1F)
                    findViewById<LinearLayout>(R.id.bottom_buttons).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).visibility = View.INVISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).animate().alpha(1F)
                    findViewById<LinearLayout>(R.id.bottom_buttons).animate().alpha(0F)
                    findViewById<LinearLayout>(R.id.bottom_buttons).visibility = View.INVISIBLE
                }
            }

        })

        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.setupWithViewPager(findViewById(R.id.view_pager))


        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // First access to the lazy itemTouchHelper creates it here, and it adds drag reordering to
        // the document list.
        itemTouchHelper.attachToRecyclerView(mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view))

        // Runs in the background and attaches the adapters when it finishes.
        HistoryLoader().execute()


        // If the banner fails, native ads are loaded to fill the lists. If it loads, any native
        // ads are dropped and all three adapters refresh, because each adapter's count and view
        // types depend on mNativeAds.size, so their ad rows disappear.
        setMBannerListener(object: BaseActivity.BannerFailListener{
            override fun onBannerFailed() {
                loadNativeAds()
            }

            override fun onBannerLoaded() {
                if(mNativeAds.size > 0) {
                    mNativeAds.clear()
                    mAdapter.notifyDataSetChanged()
                    mImgHistoryAdapter.notifyDataSetChanged()
                    mHistoryAdapter.notifyDataSetChanged()
                }
            }
        })
        setAdHolder(findViewById<ViewGroup>(R.id.ad_holder))

        loadInterstitialBase()
    }

    fun launchHelp() {
        startActivity(Intent(this, HelpActivity::class.java))
    }
    fun launchPlayStore() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link) + packageName)))
    }
    private fun loadNativeAds() {

        // Requests from devices with these IDs are marked as test requests.
        val testDeviceIds = Arrays.asList("9AFEE66231FBBCA800578292E7BB6989", "21DBDF9BB89BB4CF4AE1D61EB9778408", "19A5B399711499BF574AB36A0FFCCFEF")
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)

        // The promo unit is used when an ad was clicked in the last 30 minutes (1000*60*30 =
        // 1,800,000 ms) or when admobShowCount has reached 100. With no stored click, lastClick is
        // 0, so gap equals the current epoch time and only the count can switch the unit.
        var adUnit = Constants.AD_UNIT_NATIVE
        val lastClick = mSP.getLong("lastClick", 0)
        val gap = System.currentTimeMillis() - lastClick

        if(gap < (1000 * 60 * 30) || admobShowCount >= 100) {
            adUnit = Constants.AD_UNIT_NATIVE_PROMO
            Utils.log("Using promo native ad")
        }

        Utils.log("Using ad unit - $adUnit - gap-$gap")

        // Each ad that loads is appended, and the adapters refresh as the count passes the
        // threshold each one tests. incrementAdmobCount runs for every ad that arrives once more
        // than two are held.
        adLoader = AdLoader.Builder(this, adUnit)
            .forUnifiedNativeAd { unifiedNativeAd ->
                Utils.log("native ad loaded")
                mNativeAds.add(unifiedNativeAd)
                if(mNativeAds.size > 0) {
                    mAdapter.notifyDataSetChanged()
                }
                if(mNativeAds.size > 1) {
                    mImgHistoryAdapter.notifyDataSetChanged()
                }
                if(mNativeAds.size > 2) {
                    mHistoryAdapter.notifyDataSetChanged()
                    incrementAdmobCount()
                }
                if (adLoader.isLoading()) {

                } else {
                    // The AdLoader has finished loading ads.
                }
            }
            .withAdListener(object: AdListener() {
                // When loading fails and the loader has stopped, a placeholder from loadDummyAd
                // goes into the banner holder.
                override fun onAdFailedToLoad(errorCode: Int) {
                    Utils.log("The previous native ad failed to load. Attempting to load another. " + errorCode)
                    if (!adLoader.isLoading()) {
                        mAdHolder.addView(loadDummyAd())
                        setInhouseBannerHeight()
                    }
                }

                // Saves the click time that loadNativeAds reads next time it picks the ad unit.
                // commit writes synchronously.
                override fun onAdClicked() {
                    mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                    super.onAdClicked()
                }
            })
            .build()

        // Asks for up to three ads, one for each list.
        adLoader.loadAds(AdRequest.Builder().build(), 3)
    }

    /**
     * Both choices end in ScanActivity for cropping. A capture returns under ACTIVITY_SCAN_CLICK
     * and a pick under ACTIVITY_SCAN_GALLERY_PICK, and Resizer then starts the crop.
     */
    private fun showDocImportOptions() {
        val items =  arrayOf<CharSequence>(getString(R.string.doc_click), getString(R.string.gallery_pick))
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.document))
        builder.setItems(items) { di, i ->
            if (i == 0) {
                if(!requestCameraPermission(PERMISSION_CAM_SCAN)) {
                    startActivityForResult(getTakePictureIntent(), ACTIVITY_SCAN_CLICK)
                }
            } else if (i == 1) {
                pickImage(ACTIVITY_SCAN_GALLERY_PICK)
            }
        }
        builder.show()
    }
    /**
     * The choice index follows the items array. Every action reads mImageOptionPosition, which the
     * row's options button sets before opening this dialog.
     */
    internal fun showImageOptions() {
        val items =  arrayOf<CharSequence>(getString(R.string.share_as_image),
            getString(R.string.share_as_pdf),
            getString(R.string.crop_document))
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.options))
        builder.setItems(items) { di, i ->
            if (i == 0) {
                shareImageItem(mImageOptionPosition)
            } else if (i == 1) {
                shareAsPdf(mImageOptionPosition)
            } else if(i == 2) {
                secondaryCrop()
            }
        }
        builder.show()
    }

    /**
     * The image files are not deleted here. Files left in the images folder with no entry are
     * removed by HistoryLoader on a later start.
     */
    fun clearFiles() {
        mImagesForDoc.clear()
        mAdapter.notifyDataSetChanged()
        AsyncTask.SERIAL_EXECUTOR.execute {
            // The list is emptied on the UI thread, which its adapter reads. The database rows
            // are emptied off it, in turn with the document's other writes, and the adapter is
            // refreshed on the UI thread afterwards.
            mDBManager.clearDocItems()
            runOnUiThread {
                mAdapter.notifyDataSetChanged()
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Files are deleted by name from the share folder, whatever path the entry records.
     */
    fun clearImageHistory() {
        mImageHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.VISIBLE
        // The list, which the adapter reads, is emptied on the UI thread. The share-folder copy of
        // every entry and the database rows are deleted off it.
        val cleared = ArrayList(mRecentFiles)
        mRecentFiles.clear()
        notifyImageAdapter()
        Thread {
            cleared.forEach { history ->
                File(mInternalStorageDir, history.name).delete()
            }
            mDBManager.clearImageHistory()
        }.start()
    }

    /**
     * Posts the refresh to the UI thread, so background code can call it.
     */
    fun notifyImageAdapter() {
        runOnUiThread { mImgHistoryAdapter.notifyDataSetChanged() }
    }
    /**
     * For each entry, deletes the share-folder copy by name and the PDF at the recorded path when
     * it exists.
     */
    fun clearFileHistory() {
        mHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.VISIBLE
        // As with image history, the list is emptied on the UI thread.
        val cleared = ArrayList(mPDFHistory)
        mPDFHistory.clear()
        notifyHistoryAdapter()
        Thread {
            cleared.forEach { history ->
                File(mInternalStorageDir, history.name).delete()
                val file = File(history.path)
                if (file.exists()) {
                    file.delete()
                    Utils.log("removed pdf file : ${file.absolutePath}")
                }
            }
            mDBManager.clearPdfHistory()
        }.start()
    }

    fun notifyHistoryAdapter() {
        runOnUiThread { mHistoryAdapter.notifyDataSetChanged() }
    }
    /**
     * The request code decides what onActivityResult does with the image: ACTIVITY_PICK_IMAGE adds
     * it to the document, and ACTIVITY_SCAN_GALLERY_PICK sends it to cropping.
     */
    fun pickImage(requestCode: Int) {
        val intent = Intent()
        intent.setAction(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, requestCode)
    }

    /**
     * Builds the suggested name from today's date and a counter kept in PREFS_FILE, which starts
     * at 1 and grows on every call. For example, the seventh call gives Pdf_<ddMMMyy>_7.pdf. The
     * counter never resets, and it advances even when the user cancels the save dialog.
     */
    fun generateName() : String {
        val c = Calendar.getInstance()
        val sdf = SimpleDateFormat("ddMMMyy")
        val sp = getSharedPreferences(PREFS_FILE , MODE_PRIVATE)
        val start = sp.getInt("count", 1)
        val name = "Pdf_" + sdf.format(c.time) + "_" + start + ".pdf"
        sp.edit().putInt("count", start + 1).commit()
        return name
    }

    /**
     * Copies the PDF at mCreatedFile into the document the user chose, 500 bytes at a time. The
     * loop stops at the first read that returns 0 or -1. The finally block closes both streams and
     * the descriptor even when a write throws. uri must not be null, because the !! throws on
     * null.
     */
    fun writePdfToFile(uri: Uri?) {
        val descriptor = contentResolver.openFileDescriptor(uri!!, "w")
        val output = FileOutputStream(descriptor?.fileDescriptor)
        val input = FileInputStream(File(mCreatedFile))
        Utils.log("Writing to uri : $uri")
        val BUFFER_SIZE = 500
        val buffer = ByteArray(BUFFER_SIZE)
        var bytesRead: Int
        try {
            bytesRead = input.read(buffer, 0, BUFFER_SIZE)
            if(bytesRead > 0) {

                do {
                    output.write(buffer, 0, bytesRead)
                    bytesRead = input.read(buffer, 0, BUFFER_SIZE)
                } while (bytesRead > 0)
            }
        } finally {
            output.close()
            input.close()
            descriptor?.close()
        }
    }

    /**
     * The document keeps its own copy under the external images folder, so removing the list entry
     * leaves the source alone. On a name clash a random UUID is put in front of the name, so
     * scan.jpg becomes <uuid>scan.jpg. HistoryLoader keeps images-folder files only when their
     * names match an entry.
     */
    fun addImageToDocList(strFile: String) {
        val file = File(strFile)
        var copied = File(getExternalFilesDir("images"), file.name)
        if(copied.exists()) {
            copied = File(getExternalFilesDir("images"), "${UUID.randomUUID()}${file.name}")
        }
        Utils.copyFile(file.absolutePath, copied.absolutePath)
        addFile(copied.absolutePath)
    }

    /**
     * Camera and gallery results go through Resizer, which either adds the image or sends it on to
     * cropping. Crop results are added directly, a created document starts Exporter, a second crop
     * updates the stored copy, and a finished share may lead to an interstitial.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.log("onActivityResult")
        // The camera app wrote the photo to mClickedFile through EXTRA_OUTPUT, so data is not
        // read.
        if(requestCode == ACTIVITY_SCAN_CLICK) {
            if(resultCode == Activity.RESULT_OK) {
                Utils.log(" click : $mClickedFile")
                val file = File(mClickedFile)
                val r = Resizer()
                r.mRequestCode = ACTIVITY_SCAN_CLICK
                r.execute(file)
            }
        } else if(requestCode == ACTIVITY_SCAN_GALLERY_PICK) {
            if(resultCode == Activity.RESULT_OK) {
                // getPickedImage copies the content into the share folder on the UI thread and
                // returns null when the name fails its check.
                val photo = getPickedImage(data)
                if(photo != null) {
                    val r = Resizer()
                    r.mRequestCode = ACTIVITY_SCAN_GALLERY_PICK
                    r.execute(photo)
                }
            }
        } else if(requestCode == ACTIVITY_CAMERA_CLICK) {
            if(resultCode == Activity.RESULT_OK) {
                Utils.log(" click : $mClickedFile")
                val file = File(mClickedFile)
                val r = Resizer()
                r.mRequestCode = ACTIVITY_CAMERA_CLICK
                r.execute(file)
            }
        } else if(requestCode == ACTIVITY_PICK_IMAGE) {
            if(resultCode == Activity.RESULT_OK) {

                val photo = getPickedImage(data)
                if(photo != null) {
                    val r = Resizer()
                    r.mRequestCode = ACTIVITY_PICK_IMAGE
                    r.execute(photo)
                }
            }
        } else if(requestCode == ACTIVITY_CREATE_DOCUMENT) {
            if (resultCode == Activity.RESULT_OK) {
                if(data != null && data.data != null) {
                    val exporter = Exporter()
                    exporter.docUri = data.data!!
                    exporter.execute()
                }
            }
        } else if(requestCode == ACTIVITY_SCAN_CROP) {
            // ScanActivity returns the cropped file's path in the "file" extra. That file goes to
            // the document and to history without going through Resizer.
            if (resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    val fileName = data.getStringExtra("file")
                    val file = File(fileName)
                    addImageToDocList(file.absolutePath)
                    addToImageHistory(file)
                }
            }
        } else if(requestCode == ACTIVITY_SECOND_CROP) {
            // The returned file is copied over the share-folder file that has the same name.
            // Glide's signature is each file's lastModified time, so rewritten files load again
            // rather than coming from the cache.
            if (resultCode == Activity.RESULT_OK) {
                mAdapter.notifyDataSetChanged()
                if(data != null) {
                    val fileName = data.getStringExtra("file")
                    val file = File(fileName)
                    val name = file.name
                    val toFile = File(mInternalStorageDir, name)
                    if(toFile.exists()) {
                        toFile.delete()
                    }
                    Utils.copyFile(file.absolutePath, toFile.absolutePath)
                    mImgHistoryAdapter.notifyDataSetChanged()
                }
            }
        }
        else if(requestCode == ACTIVITY_FILE_SHARE) {
            // When an interstitial is ready, it is offered one second after the user returns from
            // the share sheet.
            if(isInterstitialLoaded()) {
                mHandler.postDelayed(object: Runnable {
                    override fun run() {
                        informAboutAd()
                    }
                }, 1000)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The interstitial is shown whichever way the notice is closed: by the button, by cancelling
     * or by dismissing.
     */
    fun informAboutAd() {
        Utils.log("inter loaded")
        showError(getString(R.string.full_screen_ad_nessage), DialogInterface.OnClickListener { dialog, which ->
            showInterstitialBase()
        }, DialogInterface.OnCancelListener {
            showInterstitialBase()
        }, DialogInterface.OnDismissListener {
            showInterstitialBase()
        }, true)
    }
    /**
     * Callers pass a path that already lives in the images folder, as addImageToDocList arranges.
     */
    fun addFile(path: String) {
        mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing)?.visibility = View.INVISIBLE
        // New images go to the top, index 0, both in the database and in memory. The database
        // write takes its turn after the document's earlier ones. Setting the adapter again
        // rebinds the whole list.
        AsyncTask.SERIAL_EXECUTOR.execute { mDBManager.addImageItem(0, path, true) }
        mImagesForDoc.add(0, path)
        mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter
    }

    /**
     * Opens the system save dialog for a PDF, with a fresh generateName as the suggested title.
     * The chosen location comes back under ACTIVITY_CREATE_DOCUMENT.
     */
    private fun createFilePicker() {
        // Filter to only show results that can be "opened"
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            putExtra(Intent.EXTRA_TITLE, generateName())
        }

        startActivityForResult(intent, ACTIVITY_CREATE_DOCUMENT)
    }

    /**
     * Copies the picked content into the share folder, then accepts it only when its name ends in
     * jpg, jpeg, png, bmp or gif, ignoring case. Otherwise the copy is deleted, an error is shown
     * and null is returned. A provider that gives no display name yields UNKNOWN, which fails the
     * check. A copy that failed with FileNotFoundException passes through as null.
     */
    fun getPickedImage(data: Intent?): File? {
        val file = saveFileFromUri(data?.data)
        if (file != null) {
            val name = file.name
            if(TextUtils.isEmpty(name) || (!name.endsWith("jpg", true)
                        && !name.endsWith("jpeg", true)
                        && !name.endsWith("png", true)
                        && !name.endsWith("bmp", true)
                        && !name.endsWith("gif", true) ))
            {
                file.delete()
                showError(getString(R.string.invalid_file), null)
                return null
            }
        }

        return file
    }

    /**
     * Entries are unique by file name: when any existing entry has the same name, nothing is
     * added.
     */
    fun addToImageHistory(attachedFile: File) {
        val history = FileHistory(attachedFile.absolutePath, attachedFile.name)
        mImageHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.INVISIBLE
        var canAdd = true
        mRecentFiles.forEach {
            if(TextUtils.equals(it.name, attachedFile.name)) {
                canAdd = false
            }
        }

        if(canAdd) {
            mRecentFiles.add(0, history)
            // A new entry goes to index 0, so the oldest entry sits at index MAX_HISTORY. For
            // example, with 2000 entries an addition makes 2001, and the entry at index 2000 is
            // removed from the list, the database and the share folder.
            if(mRecentFiles.size > MAX_HISTORY) {
                val remove = mRecentFiles.get(MAX_HISTORY)
                mRecentFiles.remove(remove)
                mDBManager.deleteImageHistory(remove)
                File(mInternalStorageDir, remove.name).delete()
                mImgHistoryAdapter.notifyDataSetChanged()
            }
            mImgHistoryAdapter.notifyItemInserted(0)
            mDBManager.addImageHistory(history)
        }
    }

    /**
     * The copy is named after the provider's display name, so two picks with the same name
     * overwrite each other in the share folder. Only FileNotFoundException is caught; a null uri
     * or any other IOException leaves this method as an exception.
     */
    fun saveFileFromUri(uri: Uri?): File? {
        var file : File? = null
        val name = queryName(contentResolver, uri)
        try {
            // Only the last path segment of the provider's name is used
            file = File(mInternalStorageDir, File(name).name)
            val input = contentResolver.openInputStream(uri!!)
            val output = FileOutputStream(file)
            val BUFFER_SIZE = 500
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int
            bytesRead = input!!.read(buffer, 0, BUFFER_SIZE)
            if(bytesRead > 0) {

                do {
                    output.write(buffer, 0, bytesRead)
                    bytesRead = input.read(buffer, 0, BUFFER_SIZE)
                } while (bytesRead > 0)
            }

            output.close()
            input.close()
            Utils.log("save fileName success : ${file.absolutePath} fileName size : ${file.length() / 1000} Kb")
        } catch (e: FileNotFoundException) {
            Utils.log("save file problem : ${e.message}")
            file = null
            e.printStackTrace()
        }

        return file
    }
    /**
     * Reads DISPLAY_NAME from the first row. It returns UNKNOWN when the uri is null, when the
     * query throws or returns no rows, or when the name is empty; a null uri throws at !! and the
     * catch handles it.
     */
    private fun queryName(resolver: ContentResolver, uri: Uri?): String {
        var name = ""
        try {
            val returnCursor = resolver.query(uri!!, null, null, null, null)!!
            if (returnCursor.columnCount > 0 && returnCursor.count > 0) {
                val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1 && returnCursor.moveToFirst()) {
                    name = returnCursor.getString(nameIndex)
                }
            }
            returnCursor.close()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return if (TextUtils.isEmpty(name)) "UNKNOWN" else name
    }

    /**
     * Creates an empty file in the share folder with a unique name of the form
     * IMG_<yyyyMMdd_HHmmss>_<digits>.jpg. Its path is stored in mClickedFile for onActivityResult.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMG_${timeStamp}_"
        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            mInternalStorageDir      /* directory */
        )
        mClickedFile = image.absolutePath
        return image
    }

    /**
     * When no camera app resolves the intent, it is returned without EXTRA_OUTPUT and no file is
     * created. The FileProvider authority used here is the package name, which has to match the
     * provider declared for this app.
     */
    private fun getTakePictureIntent(): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if(intent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                Utils.log("path : ${photoFile?.absolutePath}")
            } catch (ex: IOException) {
                Utils.log("exception : ${ex.message}")
            }

            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(this,
                    packageName,
                    photoFile)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            }
        }

        return intent
    }

    /**
     * Returns true when permission had to be requested, in which case the caller waits for
     * onRequestPermissionsResult. Returns false when the permission is already held and the caller
     * can go ahead.
     */
    private fun requestCameraPermission(requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(CAMERA),
                requestCode)
            return true
        }

        return false
    }

    /**
     * Any denied result cancels the request. Once permission is granted, the capture that was
     * waiting runs under the request code that matches the permission request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        var granted = true
        grantResults.forEach {
            if(PackageManager.PERMISSION_GRANTED != it) {
                granted = false
                return@forEach
            }
        }
        if(granted) {
            if(requestCode == PERMISSION_CAM) {
                startActivityForResult(getTakePictureIntent(), ACTIVITY_CAMERA_CLICK)
            } else if(requestCode == PERMISSION_CAM_SCAN) {
                startActivityForResult(getTakePictureIntent(), ACTIVITY_SCAN_CLICK)
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    /**
     * Sends the document's own copy, the path in mImagesForDoc, to ScanActivity. The bounds check
     * ignores a position past the end of the list.
     */
    fun secondaryCrop() {

        if(mImageOptionPosition < mImagesForDoc.size) {
            val item = mImagesForDoc[mImageOptionPosition]
            val intent = Intent(this, ScanActivity::class.java)
            intent.putExtra("file", item)
            startActivityForResult(intent, ACTIVITY_SECOND_CROP)
        }
    }
    fun shareImageItem(position: Int){
        if(position < mImagesForDoc.size) {
            val item = mImagesForDoc[position]
            shareFile(item, "image/*")
        }
    }

    /**
     * Renders a one-page PDF of that image in the background and then shares it.
     */
    fun shareAsPdf(position: Int) {
        if(position < mImagesForDoc.size) {
            val file = mImagesForDoc[position]
            SinglePdfMaker().execute(file)
        }
    }
    /**
     * position is a list index. The file is deleted only when no remaining entry points to the same
     * path.
     */
    fun removeImageItem(position: Int){
        // Deleting only when no duplicate remains means two entries with the same path keep their
        // file until the last one is removed.
        if(position < mImagesForDoc.size) {
            val item = mImagesForDoc[position]
            mImagesForDoc.removeAt(position)
            if(!mImagesForDoc.contains(item)) {
                val file = File(item)
                Utils.log("Deleted file : ${file.absolutePath}")
                file.delete()
            }

            // While rows remain, the removal is animated, and a full rebind follows one second
            // later. The rebind makes each row's item number and tags, which hold list indexes,
            // match the list again.
            if (mImagesForDoc.size > 0) {
                mAdapter.notifyItemRemoved(position)
                mHandler.postDelayed(object: Runnable {
                    override fun run() {
                        mAdapter.notifyDataSetChanged()
                    }
                }, 1000)
            } else {
                mAdapter.notifyDataSetChanged()
            }

            if (mImagesForDoc.size == 0) {
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing)?.visibility = View.VISIBLE
            }

            // The database order is rewritten in full from a copy of the in-memory list, off the UI
            // thread and in turn with the document's other writes.
            val order = ArrayList(mImagesForDoc)
            AsyncTask.SERIAL_EXECUTOR.execute {
                mDBManager.clearDocItems()
                order.forEachIndexed { index, s -> mDBManager.addImageItem(index, s, false) }
            }
        }
    }

    /**
     * The entry waits in mFileToDelete until the user confirms. The -1 tells
     * removeImageHistoryItem to look up the adapter position itself.
     */
    fun confirmRemoveImageHistory(fileHistory: FileHistory) {
        mFileToDelete = fileHistory
        showError(getString(R.string.confirm_remove), getString(R.string.confirm_remove_message),
            getString(R.string.remove), DialogInterface.OnClickListener { dialog, which
            ->  removeImageHistoryItem(mFileToDelete, -1)
            }, getString(R.string.cancel), null, true)
    }
    fun confirmRemoveHistory(fileHistory: FileHistory) {
        mFileToDelete = fileHistory
        showError(getString(R.string.confirm_remove), getString(R.string.confirm_remove_message),
            getString(R.string.remove), DialogInterface.OnClickListener { dialog, which
                ->  removeHistory(mFileToDelete, -1)
        }, getString(R.string.cancel), null, true)
    }

    /**
     * item is an adapter position, or -1 to look it up. The lookup runs before the entry leaves
     * mPDFHistory, because it searches that list. The database row, the list entry and the PDF at
     * the entry's path are all removed.
     */
    fun removeHistory(fileHistory: FileHistory, item: Int) {

        var position = item
        if(item == -1) {
            position =  mHistoryAdapter.getItemPosition(fileHistory)
        }
        mDBManager.deletePdfHistory(fileHistory)
        mPDFHistory.remove(fileHistory)

        // While rows remain, the removal is animated. When the list becomes empty the adapter
        // refreshes fully, which also drops the ad row, since getItemCount adds that row only to a
        // non-empty list.
        if (mPDFHistory.size > 0) {
            mHistoryAdapter.notifyItemRemoved(position)
        } else {
            mHistoryAdapter.notifyDataSetChanged()
        }

        if (mPDFHistory.size == 0) {
            mHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.VISIBLE
        }

        val file = File(fileHistory.path)
        if(file.exists()) {
            file.delete()
            Utils.log("removed pdf file : ${file.name}")
        }
    }

    /**
     * Same steps as removeHistory, except the file deleted is the share-folder copy found by the
     * entry's name.
     */
    fun removeImageHistoryItem(fileHistory: FileHistory, item: Int) {

        var position = item
        if(item == -1) {
            position =  mImgHistoryAdapter.getItemPosition(fileHistory)
        }
        Utils.log("file : ${fileHistory.name}")

        mDBManager.deleteImageHistory(fileHistory)
        mRecentFiles.remove(fileHistory)
        File(mInternalStorageDir, fileHistory.name).delete()
        if (mRecentFiles.size > 0) {
            mImgHistoryAdapter.notifyItemRemoved(position)
        } else {
            mImgHistoryAdapter.notifyDataSetChanged()
        }

        if (mRecentFiles.size == 0) {
            mImageHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.VISIBLE
        }
    }

    /**
     * Fills a full native ad view and hides each optional asset the ad lacks. The casts expect
     * each asset view to have been registered on adView with the matching widget type. setNativeAd
     * runs after every asset is filled.
     */
    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        val icon = nativeAd.icon
        if (icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        adView.setNativeAd(nativeAd)
    }

    /**
     * Renders each path as one A4 portrait page in a new libharu document, saved under the
     * external files folder with the current time in its name. Returns the output path, or an
     * empty string when the list is empty. A file that cannot be decoded leaves a blank page.
     */
    fun generatePDFinHaru(filesToConvert: ArrayList<String>): String {
        Utils.log("generating pdf...")
        if(filesToConvert.size > 0) {
            val outputPdf = "${getExternalFilesDir("files")?.absolutePath}/file1_${System.currentTimeMillis()}.pdf"
            val document = PdfDocument.createPdf()
            if (document != null) {
                document.setCompressionMode(15)
                for (i in 0 until filesToConvert.size) {
                    val page = document.addPage()
                    page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT)
                    val strFile = filesToConvert[i]
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(strFile, options)
                    // The type is guessed from the file name, and JPEG is assumed when there is
                    // none. Names mapping to a PNG type are re-encoded as PNG, and everything else
                    // as JPEG at quality 100.
                    var mime = getMimeType(strFile)?.toLowerCase()
                    if (TextUtils.isEmpty(mime)) {
                        mime = "jpeg"
                    }
                    // Leave a margin around the image on the page
                    var width = (page.width - 110).toInt()
                    // A4 is 595 x 842 points, so the box is 485 x 732 points.
                    var height = (page.height - 110).toInt()
                    // An image that fits inside the box, such as 400 x 600, is decoded whole. A
                    // larger one, such as 3000 x 4000, is scaled by createScaledBitmap to about
                    // 485 x 646 with its ratio kept.
                    val bitmap: Bitmap?
                    if (options.outWidth <= width && options.outHeight <= height) {
                        Utils.log("Bitmap within size for PDF.")
                        bitmap = BitmapFactory.decodeFile(strFile)
                        width = options.outWidth
                        height = options.outHeight
                    } else {
                        Utils.log("Bitmap too big for PDF. Needs to be reiszed")
                        bitmap = createScaledBitmap(strFile, width, height)
                        if (bitmap != null) {
                            width = bitmap.width
                            height = bitmap.height
                        }
                    }
                    if (bitmap != null) {
                        val stream = ByteArrayOutputStream()
                        Utils.log("mime : $mime")
                        if (mime != null) {
                            if (mime.contains("png")) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                                val bytes = stream.toByteArray()
                                // Subtracting the bitmap size from the page size and halving
                                // centres the image. For example, a 485-wide image on the
                                // 595-point page starts at 55.
                                page.drawPngImage(bytes, (page.width - bitmap.width) / 2,
                                    (page.height - bitmap.height) / 2, width, height)
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                val bytes = stream.toByteArray()
                                page.drawJpegImage(bytes, (page.width - bitmap.width) / 2,
                                    (page.height - bitmap.height) / 2, width, height)
                            }
                        }
                    } else {
                        Utils.log("Bitmap is null")
                    }
                }
                document.saveToFile(outputPdf)
                document.close()
                Utils.log("pdf file -> $outputPdf")
            }
            return outputPdf
        }

        return ""
    }

    /**
     * Fits an image inside dstWidth x dstHeight and keeps its aspect ratio. A bounds-only decode
     * gives the size, a subsampled decode saves memory, and setRectToRect with CENTER supplies the
     * one scale factor used for both sides (values[0] and values[4]). Returns null on IOException.
     */
    fun createScaledBitmap(pathOfInputImage: String, dstWidth: Int, dstHeight: Int): Bitmap? {
        try {
            Log.d("ImageEdit", " path: " + pathOfInputImage + "w: " + dstWidth + " h: " + dstHeight)
            var inputStream: InputStream = FileInputStream(pathOfInputImage)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            val inWidth = options.outWidth
            val inHeight = options.outHeight

            // Decode a subsampled bitmap first, then scale it to fit exactly
            inputStream = FileInputStream(pathOfInputImage)
            val sampleOptions = BitmapFactory.Options()
            // For example, 3000 x 4000 into 485 x 732 gives max(6, 5) = 6. The decoder rounds that
            // down to a power of two, 4, so the rough bitmap is 750 x 1000. The scale is then
            // min(485/750, 732/1000) = 0.6467, which gives 485 x 646.
            sampleOptions.inSampleSize = Math.max(inWidth / dstWidth, inHeight / dstHeight)
            val roughBitmap = BitmapFactory.decodeStream(inputStream, null, sampleOptions)
            inputStream.close()

            val matrix = Matrix()
            matrix.postRotate(0f)
            val inRect = RectF(0f, 0f, roughBitmap!!.width.toFloat(), roughBitmap.height.toFloat())
            val outRect = RectF(0f, 0f, dstWidth.toFloat(), dstHeight.toFloat())
            matrix.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER)
            val values = FloatArray(9)
            matrix.getValues(values)

            val resizedBitmap = Bitmap.createScaledBitmap(roughBitmap,
                (roughBitmap.width * values[0]).toInt(),
                (roughBitmap.height * values[4]).toInt(), true)
            if (!roughBitmap.isRecycled) {
                roughBitmap.recycle()
            }
            return resizedBitmap
        } catch (e: IOException) {
            return null
        }
    }

    /**
     * Looks up the type from the file name through URLConnection's map. MimeTypeMap is consulted
     * by extension only when that call throws. The result is an empty string rather than null when
     * nothing is found.
     */
    private fun getMimeType(path: String): String? {
        var mimeType: String? = ""
        if (!TextUtils.isEmpty(path)) {
            mimeType = try {
                URLConnection.getFileNameMap().getContentTypeFor(path)
            } catch (e: Exception) {
                e.printStackTrace()
                // Fall back to the file extension
                try {
                    val extension = path.substring(path.lastIndexOf('.') + 1, path.length)
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                } catch (e1: Exception) {
                    e.printStackTrace()
                    ""
                }
            }
        }
        return if (!TextUtils.isEmpty(mimeType)) mimeType else ""
    }

    /**
     * Serves the three pre-inflated page views: 0 is the document list, 1 image history and 2 PDF
     * history. The same views are reused, so destroyItem has to detach each one before
     * instantiateItem adds it again.
     */
    inner class MyPagerAdapter : PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view : View
            if(position == 0) {
                view = mDocMakerView
            } else if(position == 1){
                view = mImageHistoryView
            } else {
                view = mHistoryView
            }
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return resources.getString(TAB_TITLES[position])
        }

        override fun getCount(): Int {
            return TAB_TITLES.size
        }
    }

    /**
     * Runs resizeImage off the UI thread behind the progress dialog, then routes the result by
     * mRequestCode. Camera and gallery picks go into the document and image history, while scan
     * captures and scan picks open ScanActivity for cropping. mRequestCode must be set before
     * execute.
     */
    inner class Resizer : AsyncTask<File, Void, Int>() {
        var mRequestCode = 0
        lateinit var mSrcFile: File
        var mFinalFile: File? = null

        override fun onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.please_wait))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: File?): Int {
            val file =  params[0]!!
            mSrcFile = file
            // resizeImage returns srcFile on every path, so mFinalFile and mSrcFile name the same
            // file, which may have been rewritten in place.
            mFinalFile = resizeImage(file)
            return 0
        }

        override fun onPostExecute(result: Int?) {
            if(mRequestCode == ACTIVITY_CAMERA_CLICK) {
                // A request code with no branch here only dismisses the dialog.
                val file = mFinalFile ?: mSrcFile
                addImageToDocList(file.absolutePath)
                addToImageHistory(file)
            } else if(mRequestCode == ACTIVITY_PICK_IMAGE) {
                val file = mFinalFile ?: mSrcFile
                addImageToDocList(file.absolutePath)
                addToImageHistory(file)
            } else if(mRequestCode == ACTIVITY_SCAN_CLICK) {
                val file = mFinalFile ?: mSrcFile
                val intent = Intent(this@DocMakerActivity, ScanActivity::class.java)
                intent.putExtra("file", file.absolutePath)
                startActivityForResult(intent, ACTIVITY_SCAN_CROP)
            } else if(mRequestCode == ACTIVITY_SCAN_GALLERY_PICK) {
                val file = mFinalFile ?: mSrcFile
                val intent = Intent(this@DocMakerActivity, ScanActivity::class.java)
                intent.putExtra("file", file.absolutePath)
                startActivityForResult(intent, ACTIVITY_SCAN_CROP)
            }

            mProgressDialog.dismiss()
            super.onPostExecute(result)
        }

        /**
         * Compresses in place: moveFile writes the compressed output over srcFile, so callers keep
         * the same path. If compression throws, the error is logged and the original is left as it
         * was. For example, a 2,400,000-byte photo is compressed and a 900,000-byte one is
         * returned untouched.
         */
        fun resizeImage(srcFile: File): File {
            val length = srcFile.length()
            Utils.log("${srcFile.absolutePath} file size ${srcFile.length()}")
            // Files over 1,500,000 bytes are re-encoded as JPEG. Compressor halves the size only
            // while both halves still reach 3000, so a side may stay over 3000. Smaller files are
            // left untouched.
            if (length > 1500000) {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(srcFile.absolutePath, options)
                Utils.log("Initial size : Height : ${options.outHeight} Width: ${options.outWidth} Size : ${Utils.getFileSize(srcFile.length())}")
                val compressor = Compressor(this@DocMakerActivity)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setMaxHeight(3000)
                    .setMaxWidth(3000)
                try {
                    val compressedImageFile = compressor.compressToFile(srcFile)
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(compressedImageFile.absolutePath, options)
                    Utils.log("AfterResize size : Height : ${options.outHeight} Width: ${options.outWidth} Size : ${Utils.getFileSize(compressedImageFile.length())}")
                    Utils.log("${srcFile.name} compressed size ${compressedImageFile.length()}")
                    moveFile(compressedImageFile, srcFile)
                } catch (e: Exception) {
                    Utils.log("${srcFile.name} error compressing file : ${e.message}")
                    e.printStackTrace()
                }

            } else {
                Utils.log("not compressing the file")
            }
            return srcFile
        }

        /**
         * Copies and then deletes instead of renaming, and does nothing when src is missing. An
         * existing target is deleted first.
         */
        @Throws(IOException::class)
        fun moveFile( src: File, newPath: File ) {
            if(src.exists()) {
                if (newPath.exists()) {
                    newPath.delete()
                }
                Utils.copyFile(src.absolutePath, newPath.absolutePath)
                src.delete()
            }
        }
    }

    // Drag-to-reorder for the document image list
    private val itemTouchHelper by lazy {
        // Only vertical drags are allowed. The swipe directions are 0, so rows cannot be swiped
        // away.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                val adapter = recyclerView.adapter as ImageAdapter
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // The list is reordered in memory at each step of the drag. Rows after the ad row
                // step back by one, as in onBindViewHolder.
                val ad = if (mNativeAds.size > 0) 1 else 0
                // The adapter positions are turned into list indexes. For example, with an ad at
                // row 1, dragging row 3 to row 2 moves list item 2 to index 1, while row 0 stays
                // index 0.
                adapter.moveItem(if (from > 0) from - ad else from, if (to > 0) to - ad else to)
                adapter.notifyItemMoved(from, to)
                return true
            }

            // The ad row stays where it is.
            override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // The other rows can still be dragged past the ad row, because onMove shifts their
                // indexes.
                return if (viewHolder.itemViewType == ITEM_TYPE_AD) 0 else super.getDragDirs(recyclerView, viewHolder)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            // At the drop the rows are bound again, so each number and tag reads its new place, and
            // the new order is saved the way removeImageItem saves it.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                recyclerView.adapter!!.notifyItemRangeChanged(0, recyclerView.adapter!!.itemCount)
                val order = ArrayList(mImagesForDoc)
                AsyncTask.SERIAL_EXECUTOR.execute {
                    mDBManager.clearDocItems()
                    order.forEachIndexed { index, s -> mDBManager.addImageItem(index, s, false) }
                }
            }
        }
        ItemTouchHelper(simpleItemTouchCallback)
    }

    /**
     * Loads the three lists from the database off the UI thread, deletes files no entry refers to,
     * and then attaches the adapters on the UI thread. The list fields are replaced on the
     * background thread, which is why adapters are attached only in onPostExecute.
     */
    inner class HistoryLoader: AsyncTask<Void, Void, Int>() {
        override fun doInBackground(vararg params: Void?): Int {

            mPDFHistory = mDBManager.loadPdfHistory()
            mRecentFiles = mDBManager.loadRecentFiles()
            mImagesForDoc = mDBManager.loadDocImages()

            // The external files folder keeps only the PDFs named in PDF history, and the share
            // folder keeps only the names in image history. For example, a PDF rendered by
            // SinglePdfMaker for sharing is never added to history, so it is deleted on the next
            // start.
            cleanFolder(getExternalFilesDir("files"), mPDFHistory)
            cleanFolder(mInternalStorageDir, mRecentFiles)
            // The images folder keeps only files whose names match a document entry. The match is
            // by name, not by full path.
            val imageFiles = getExternalFilesDir("images")?.listFiles()
            if(imageFiles != null) {
                Utils.log("Image count in image history dir : ${imageFiles.size}")
                imageFiles.forEach { file ->
                    var found = false;
                    for (item in mImagesForDoc) {
                        if (TextUtils.equals(File(item).name, file.name)) {
                            Utils.log("file : ${file.absolutePath}")
                            found = true
                            break;
                        }
                    }

                    if(!found) {
                        file.delete()
                        Utils.log("deleted file : ${file.name}")
                    }
                }
            }
            return 0
        }

        /**
         * Each entry is matched by the last segment of its path, or of its name when the path is
         * empty. With an empty history, every file in the folder is deleted.
         */
        fun cleanFolder(folderToClean: File?, history: ArrayList<FileHistory>) {
            if (folderToClean != null) {
                folderToClean.listFiles().forEach{
                    var found = false
                    for (item in history) {
                        val historyFile = if(TextUtils.isEmpty(item.path)) File(item.name) else File(item.path)
                        if (TextUtils.equals(historyFile.name, it.name)) {
                            found = true
                            break;
                        }
                    }

                    if(!found) {
                        Utils.log("deleting file : ${it.absolutePath}")
                        it.delete()
                    }
                }
            }
        }
        /**
         * Each page's empty-state panel shows only when its list is empty.
         */
        override fun onPostExecute(result: Int?) {
            mHistoryView.findViewById<RecyclerView>(R.id.history_list)?.adapter = mHistoryAdapter
            mImageHistoryView.findViewById<RecyclerView>(R.id.history_list)?.adapter = mImgHistoryAdapter
            mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter
            if(mPDFHistory.size > 0) {
                mHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.INVISIBLE
            } else {
                mHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.VISIBLE
            }

            if(mRecentFiles.size > 0) {
                mImageHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.INVISIBLE
            } else {
                mImageHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.VISIBLE
            }

            if(mImagesForDoc.size > 0) {
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing)?.visibility = View.INVISIBLE
            } else {
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing)?.visibility = View.VISIBLE
            }

            super.onPostExecute(result)
        }

    }

    /**
     * Renders one image into its own PDF and shares it. The PDF is not recorded in history.
     */
    inner class SinglePdfMaker: AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.preparing_pdf))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String?): String? {
            val items = ArrayList<String>()
            items.add(params[0]!!)
            return generatePDFinHaru(items)
        }

        override fun onPostExecute(result: String?) {
            mProgressDialog.dismiss()
            if(!TextUtils.isEmpty(result)) {
                shareFile(result, "application/pdf")
            }
            super.onPostExecute(result)
        }
    }
    /**
     * Renders the whole document list. On success it stores the path in mCreatedFile and opens the
     * save dialog. With an empty list only a toast appears, generatePDFinHaru returns an empty
     * string, and nothing else happens.
     */
    inner class PDFMaker: AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            if(mImagesForDoc.size == 0) {
                Toast.makeText(this@DocMakerActivity, R.string.no_files, Toast.LENGTH_SHORT).show()
            } else {
                mProgressDialog.setMessage(getString(R.string.preparing_pdf))
                mProgressDialog.show()
            }
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): String? {
            // The background thread reads mImagesForDoc directly rather than a copy.
            return generatePDFinHaru(mImagesForDoc)
        }

        override fun onPostExecute(result: String?) {
            if(!TextUtils.isEmpty(result)) {
                Utils.log("file : $result")
                mCreatedFile = result
                // The dialog is dismissed only here, which matches onPreExecute showing it only
                // for a non-empty list.
                mProgressDialog.dismiss()
                createFilePicker()
            }
            super.onPostExecute(result)
        }

        /**
         * Renders through PDFWriter onto a fixed 595 x 842 page with a 485 x 732 box. Each image
         * is centred and recycled once it has been added, and a new page starts between images but
         * not after the last one.
         */
        fun generatePdf(): String {
            Utils.log("generating pdf...")
            if(mImagesForDoc.size > 0) {
                val outputPdf = "${getExternalFilesDir("files")?.absolutePath}/file1_${System.currentTimeMillis()}.pdf"
                val writer = PDFWriter()
                for (i in 0 until mImagesForDoc.size) {
                    val strFile = mImagesForDoc[i]
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(strFile, options)
                    Utils.log("Bitmap : Width :" + options.outWidth + " Height : " + options.outHeight)
                    val bitmap: Bitmap?
                    if (options.outWidth > 485 || options.outHeight > 732) {
                        Utils.log("Bitmap too big needs to be reiszed")
                        bitmap = createScaledBitmap(strFile, 485, 732)
                    } else {
                        bitmap = BitmapFactory.decodeFile(strFile)
                    }
                    if (bitmap != null) {
                        Utils.log("adding bitmap " + i)
                        writer.addImage((595 - bitmap.width) / 2, (842 - bitmap.height) / 2, bitmap)
                        bitmap.recycle()
                    }
                    if (i < mImagesForDoc.size - 1) {
                        writer.newPage()
                    }
                }

                val content = writer.asString()
                // PDFWriter hands back the document as a String. ISO-8859-1 maps every char from 0
                // to 255 to a single byte, so the binary image data survives the conversion.
                outputToFile(outputPdf, content, "ISO-8859-1")

                return outputPdf
            }

            return ""
        }

        /**
         * Errors while creating or writing the file are caught, and in that case no output is
         * left.
         */
        private fun outputToFile(fileName: String, pdfContent: String, encoding: String) {
            val newFile = File(fileName)
            try {
                newFile.createNewFile()
                try {
                    val pdfFile = FileOutputStream(newFile)
                    pdfFile.write(pdfContent.toByteArray(Charset.forName(encoding)))
                    pdfFile.close()
                } catch (e: FileNotFoundException) {
                }

            } catch (e: IOException) {
            }

        }
    }

    /**
     * Copies the rendered PDF to the place chosen in the save dialog and records it in PDF
     * history. The entry gets the display name the user chose, and mCreatedFile, the local copy,
     * as its path. docUri must be set before execute.
     */
    inner class Exporter: AsyncTask<Void, Void, String>() {
        lateinit var docUri: Uri

        lateinit var fileName: String
        override fun onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.saving_pdf))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): String? {
            writePdfToFile(docUri)
            fileName = queryName(contentResolver, docUri)
            val history = FileHistory(mCreatedFile!!, fileName)
            mPDFHistory.add(0, history)
            mDBManager.addPdfHistory(history)
            Utils.log("file name : $fileName")
            return ""
        }

        override fun onPostExecute(result: String?) {
            mHistoryView.findViewById<RelativeLayout>(R.id.folder_pdf)?.visibility = View.INVISIBLE
            mProgressDialog.dismiss()
            // Matches the insert at index 0 made in doInBackground.
            mHistoryAdapter.notifyItemInserted(0)
            var message = getString(R.string.success_message)

            if(isInterstitialLoaded()) {
                message = message + "\n\n" + getString(R.string.full_screen_ad_nessage)
                showError(message, DialogInterface.OnClickListener { dialog, which ->
                    showInterstitialBase()
                })
            } else {
                showError(getString(R.string.success_message), null)
            }
            // A successful save empties the working list, so the next document starts fresh. The
            // image files stay until HistoryLoader removes them on a later start.
            clearFiles()
            super.onPostExecute(result)
        }
    }

    fun shareFile(file: String?, type: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = type
        var contentUri : Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            contentUri = FileProvider.getUriForFile(this, packageName, File(file))
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            contentUri = Uri.parse("file://" + file)
        }

        share.putExtra(Intent.EXTRA_STREAM, contentUri)
        try {
            startActivityForResult(share, ACTIVITY_FILE_SHARE)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this@DocMakerActivity,
                "Could not launch email composer", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Binds a native ad into the small template: the headline goes in primary, the store or
     * advertiser in secondary, plus the rating, the call to action and the icon.
     */
    class UnifiedNativeAdViewHolderSmall(view: View) : RecyclerView.ViewHolder(view) {

        val adView: UnifiedNativeAdView = view.findViewById(R.id.native_ad_view)
        private val primaryView: TextView = adView.findViewById(R.id.primary)
        private val secondaryView: TextView = adView.findViewById(R.id.secondary)
        private var tertiaryView: TextView? = null
        private val ratingBar: RatingBar = adView.findViewById(R.id.rating_bar)
        private val callToActionView: Button = adView.findViewById(R.id.cta)
        private val iconView: ImageView = adView.findViewById(R.id.icon)
        private val mediaView: MediaView? = null
        private val background: LinearLayout = adView.findViewById(R.id.background)
        lateinit var nativeAd: UnifiedNativeAd

        fun loadNativeAd(nativeAd: UnifiedNativeAd) {


            this.nativeAd = nativeAd
            var store = nativeAd.store
            val advertiser = nativeAd.advertiser
            val headline = nativeAd.headline
            val body = nativeAd.body
            val cta = nativeAd.callToAction
            val starRating = nativeAd.starRating
            val icon = nativeAd.icon

            adView.setCallToActionView(callToActionView)
            adView.setHeadlineView(primaryView)
            adView.setMediaView(mediaView)
            secondaryView.visibility = View.VISIBLE

            // Secondary shows the store when the ad has only a store, and the advertiser whenever
            // one is set. For example, an ad with both a store and an advertiser shows the
            // advertiser. With neither, secondary is hidden.
            if (adHasOnlyStore(nativeAd)) {
                adView.setStoreView(secondaryView)
            } else if (!TextUtils.isEmpty(advertiser)) {
                adView.setAdvertiserView(secondaryView)
                store = advertiser
            } else {
                store = ""
            }

            primaryView.text = headline
            callToActionView.text = cta
            // The rating bar shows only for a positive rating, so a rating of 0 is treated as
            // absent.
            if (starRating != null && starRating > 0) {
                ratingBar.visibility = View.VISIBLE
                ratingBar.rating = starRating.toFloat()
                adView.setStarRatingView(ratingBar)
            } else {
                ratingBar.visibility = View.GONE
            }

            if (TextUtils.isEmpty(store)) {
                secondaryView.visibility = View.GONE
            } else {
                secondaryView.text = store
                secondaryView.visibility = View.VISIBLE
            }

            if (icon != null) {
                iconView.visibility = View.VISIBLE
                iconView.setImageDrawable(icon.drawable)
            } else {
                iconView.visibility = View.GONE
            }

            if (tertiaryView != null) {
                tertiaryView!!.text = body
                adView.setBodyView(tertiaryView)
            }

            adView.setNativeAd(nativeAd)
        }

        init {
            // Disabled so the bar only displays the rating and cannot be changed by touch.
            ratingBar.isEnabled = false
        }


        private fun adHasOnlyStore(nativeAd: UnifiedNativeAd): Boolean {
            val store = nativeAd.store
            val advertiser = nativeAd.advertiser
            return (!TextUtils.isEmpty(store)) && TextUtils.isEmpty(advertiser)
        }
    }

    /**
     * Row views for one document image. The tags on mRemove and mOptions hold the list index set
     * when the row is bound.
     */
    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var mImageView : ImageView = itemView.findViewById(R.id.image)
        var mRemove : ImageView = itemView.findViewById(R.id.delete_button)
        var mItemNumber : TextView = itemView.findViewById(R.id.item_number)
        var mOptions : View = itemView.findViewById(R.id.options_button)
    }

    /**
     * Adapter over mImagesForDoc that adds an ad row at position 1 when at least one native ad is
     * held. Positions after the ad step back by one to list indexes: with an ad, position 0 is
     * item 0, position 1 is the ad and position 2 is item 1.
     */
    inner class ImageAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

            val viewType : Int = getItemViewType(position)
            if(viewType == ITEM_TYPE_AD) {
                val nativeAd = mNativeAds[0]
                (viewHolder as UnifiedNativeAdViewHolderSmall).loadNativeAd(nativeAd)
            } else if(viewType == ITEM_TYPE_VIEW) {

                val holder = viewHolder as ImageHolder
                var pos = position
                if(position > 0) {
                    if(mNativeAds.size > 0) {
                        pos = position - 1
                    }
                }
                val item = mImagesForDoc[pos]
                // The item number gets pos+1 and the list size, so the third of five images gets 3
                // and 5.
                holder.mItemNumber.text = String.format(getString(R.string.item_number), pos + 1, mImagesForDoc.size)

                // Keying the cache on lastModified makes a re-cropped file show its new pixels.
                Glide.with(this@DocMakerActivity).load("file://${item}")
                    .thumbnail(0.1f)
                    .signature(ObjectKey(File(item).lastModified()))
                    .into(holder.mImageView)

                // The listeners read these tags at click time, so a recycled holder acts on its
                // latest binding.
                holder.mRemove.tag = pos
                holder.mOptions.tag = pos
            }
        }

        /**
         * A list with one image has a count of 2 when an ad is held, so the ad follows the only
         * image.
         */
        override fun getItemViewType(position: Int): Int {
            return if(position == 1) {
                if (mNativeAds.size > 0) {
                    ITEM_TYPE_AD
                } else {
                    ITEM_TYPE_VIEW
                }
            } else {
                ITEM_TYPE_VIEW
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            if(viewType == ITEM_TYPE_VIEW) {
                val v = layoutInflater.inflate(R.layout.image_item, null)
                var holder = ImageHolder(v)
                // Passes the list index from the tag, which removeImageItem expects.
                holder.mRemove.setOnClickListener {

                    removeImageItem(holder.mRemove.tag as Int)
                }
                holder.mOptions.setOnClickListener {

                    mImageOptionPosition = holder.mOptions.tag as Int
                    showImageOptions()
                }
                return holder
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.gnt_small_template_view, parent, false)
                return UnifiedNativeAdViewHolderSmall(view)
            }
        }

        /**
         * An empty list never gets an ad row. For example, 4 images with an ad held give 5 rows.
         */
        override fun getItemCount(): Int {
            var count = mImagesForDoc.size

            if(count > 0) {
                if (mNativeAds.size > 0)
                    count++
            }
            return count
        }

        /**
         * The arguments are list indexes, already adjusted for the ad row by the drag callback.
         */
        fun moveItem(from: Int, to: Int){
            val temp = mImagesForDoc[from]
            mImagesForDoc.removeAt(from)
            mImagesForDoc.add(to, temp)
        }
    }

    /**
     * Adapter over mRecentFiles, which uses mNativeAds[1] and shows an ad row at position 1 only
     * when more than one ad is held. Thumbnails come from the share-folder file with the entry's
     * name, not from the recorded path.
     */
    inner class ImageHistoryAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {


        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

            val viewType : Int = getItemViewType(position)
            if(viewType == ITEM_TYPE_AD) {
                val nativeAd = mNativeAds[1]
                (viewHolder as UnifiedNativeAdViewHolderSmall).loadNativeAd(nativeAd)
            } else if(viewType == ITEM_TYPE_VIEW) {
                val holder = viewHolder as PdfHistoryHolder
                var pos = position
                if(position > 0) {
                    if(mNativeAds.size > 1) {
                        pos = position - 1
                    }
                }

                val history = mRecentFiles[pos]
                // mPosition stores the adapter position, which includes the ad row.
                holder.mPosition = position
                holder.mHistory = history

                val file = File(mInternalStorageDir, history.name)
                Glide.with(this@DocMakerActivity).load("file://${file.absolutePath}")
                    .thumbnail(0.1f)
                    .signature(ObjectKey(file.lastModified()))
                    .into(holder.mImage)
                holder.mFileName.text = history.name
                holder.mClear.tag = holder
                holder.mRoot.tag = holder
                holder.mAdd.tag = holder
                // Image history rows only offer add and remove, so the share and open buttons are
                // hidden.
                holder.mShare.visibility = View.GONE
                holder.mOpen.visibility = View.GONE
                holder.mAdd.visibility = View.VISIBLE
                holder.mAdd.setOnClickListener {
                    val historyHolder = it.tag as PdfHistoryHolder
                    // Adds the share-folder file to the document as its own copy in the images
                    // folder, so removing the row leaves image history's file in place.
                    addImageToDocList(File(mInternalStorageDir, historyHolder.mHistory.name).absolutePath)
                }
                holder.mClear.setOnClickListener {
                    confirmRemoveImageHistory((it.tag as PdfHistoryHolder).mHistory)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if(position == 1) {
                if (mNativeAds.size > 1) {
                    ITEM_TYPE_AD
                } else {
                    ITEM_TYPE_VIEW
                }
            } else {
                ITEM_TYPE_VIEW
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            if(viewType == ITEM_TYPE_VIEW) {
                val v = layoutInflater.inflate(R.layout.history_item_pdf, null)
                val holder = PdfHistoryHolder(v)
                return holder
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.gnt_small_template_view, parent, false)
                return UnifiedNativeAdViewHolderSmall(view)
            }
        }

        override fun getItemCount(): Int {
            var count = mRecentFiles.size

            if(count > 0) {
                if (mNativeAds.size > 1)
                    count++
            }
            return count
        }

        fun moveItem(from: Int, to: Int){
            val temp = mImagesForDoc[from]
            mImagesForDoc.removeAt(from)
            mImagesForDoc.add(to, temp)
        }

        /**
         * Matched by file name, and turned into an adapter position by stepping over the ad row at
         * 1. Returns 0 when nothing matches, and the last match wins.
         */
        fun getItemPosition(fileHistory: FileHistory) : Int {
            var i = 0
            for(each in 0 until mRecentFiles.size) {
                if(TextUtils.equals(mRecentFiles[each].name, fileHistory.name)) {
                    i = each
                }
            }
            // For example, with an ad row, the entry at index 3 is at adapter position 4. Index 0
            // never shifts, because it comes before the ad.
            if(i > 0 && mNativeAds.size > 1)
                i = i + 1
            Utils.log("item position : $i")
            return i
        }
    }

    /**
     * Adapter over mPDFHistory, which uses mNativeAds[2] and shows an ad row at position 1 only
     * when more than two ads are held. Tapping a row or its share button shares the PDF, and the
     * open button views it.
     */
    inner class HistoryAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {


        /**
         * Formats the time as 12-hour with AM/PM, followed by day-month-year.
         */
        var dateFormat = SimpleDateFormat("hh:mm a dd-MM-yyyy")
        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

            val viewType : Int = getItemViewType(position)
            if(viewType == ITEM_TYPE_AD) {
                val nativeAd = mNativeAds[2]
                (viewHolder as UnifiedNativeAdViewHolderSmall).loadNativeAd(nativeAd)
            } else if(viewType == ITEM_TYPE_VIEW) {

                val holder = viewHolder as PdfHistoryHolder
                var pos = position
                if(position > 0) {
                    if(mNativeAds.size > 2) {
                        pos = position - 1
                    }
                }

                val history = mPDFHistory[pos]
                val calendar = Calendar.getInstance()
                // history.time is read as epoch milliseconds.
                calendar.timeInMillis = history.time
                holder.mFileTime.text = dateFormat.format(calendar.time)
                holder.mPosition = position
                holder.mHistory = history

                holder.mFileName.text = history.name
                holder.mClear.tag = holder
                holder.mRoot.tag = holder
                holder.mOpen.tag = holder
                holder.mShare.tag = holder

                holder.mClear.setOnClickListener {
                    confirmRemoveHistory((it.tag as PdfHistoryHolder).mHistory)
                }
                // Tapping the row behaves the same as the share button.
                holder.mRoot.setOnClickListener {
                    val historyHolder = it.tag as PdfHistoryHolder
                    val fileOpener = FileOpener()
                    fileOpener.mHistory = historyHolder.mHistory
                    fileOpener.mShare = true
                    fileOpener.mUriStr = historyHolder.mHistory.path
                    fileOpener.execute()
                }
                holder.mOpen.setOnClickListener {
                    val historyHolder = it.tag as PdfHistoryHolder
                    val fileOpener = FileOpener()
                    fileOpener.mHistory = historyHolder.mHistory
                    fileOpener.mShare = false
                    fileOpener.mUriStr = historyHolder.mHistory.path
                    fileOpener.execute()
                }
                holder.mShare.setOnClickListener {
                    val historyHolder = it.tag as PdfHistoryHolder
                    val fileOpener = FileOpener()
                    fileOpener.mHistory = historyHolder.mHistory
                    fileOpener.mShare = true
                    fileOpener.mUriStr = historyHolder.mHistory.path
                    fileOpener.execute()
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if(position == 1) {
                if (mNativeAds.size > 2) {
                    ITEM_TYPE_AD
                } else {
                    ITEM_TYPE_VIEW
                }
            } else {
                ITEM_TYPE_VIEW
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            if(viewType == ITEM_TYPE_AD) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.gnt_small_template_view, parent, false)
                return UnifiedNativeAdViewHolderSmall(view)
            } else {
                val v = layoutInflater.inflate(R.layout.history_item_pdf, null)
                val holder = PdfHistoryHolder(v)
                return holder
            }
        }

        override fun getItemCount(): Int {
            var count = mPDFHistory.size

            if(count > 0) {
                if (mNativeAds.size > 2)
                    count++
            }
            return count
        }

        fun moveItem(from: Int, to: Int){
            val temp = mImagesForDoc[from]
            mImagesForDoc.removeAt(from)
            mImagesForDoc.add(to, temp)
        }

        /**
         * Matches by id, whereas the image-history lookup matches by name. Returns 0 when nothing
         * matches, and the last match wins.
         */
        fun getItemPosition(fileHistory: FileHistory) : Int {
            var i = 0
            for(each in 0 until mPDFHistory.size) {
                if(mPDFHistory[each].id == fileHistory.id) {
                    i = each
                }
            }
            if(i > 0 && mNativeAds.size > 2)
                i = i + 1
            return i
        }
    }

    /**
     * Shared by both history lists, and each adapter hides the buttons it does not use. mHistory
     * is the entry bound to the row, and the click listeners reach it through the view tags.
     */
    class PdfHistoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var mFileName : TextView = itemView.findViewById(R.id.fileName)
        var mFileTime : TextView = itemView.findViewById(R.id.fileTime)
        var mClear : ImageView = itemView.findViewById(R.id.delete_button)
        var mShare : ImageView = itemView.findViewById(R.id.share)
        var mAdd : ImageView = itemView.findViewById(R.id.add_tolist)
        var mOpen : ImageView = itemView.findViewById(R.id.open)
        var mImage : ImageView = itemView.findViewById(R.id.image)
        var mRoot: View = itemView
        var mPosition = 0
        lateinit var mHistory: FileHistory
    }

    /**
     * Turns a PDF history entry into a readable file off the UI thread, then shares or views it. A
     * path that exists on disk is used as is; otherwise mUriStr is parsed as a uri and copied into
     * the share folder. When neither works, a dialog offers to remove the entry and its
     * share-folder copy.
     */
    inner class FileOpener: AsyncTask<Void, Void, File>() {

        lateinit var mUriStr: String
        lateinit var mHistory: FileHistory
        var mShare: Boolean = false
        override fun doInBackground(vararg params: Void?): File? {
            Utils.log("file to open : $mUriStr")
            val file = File(mUriStr)
            if(file.exists()) {
                return file
            } else {
                try {
                    // A SecurityException raised while reading the uri is treated the same as a
                    // missing file.
                    return saveFileFromUri(Uri.parse(mUriStr))
                } catch (e: SecurityException) {
                    Utils.log("exception ${e.message}")
                    return null
                }
            }
        }

        override fun onPostExecute(result: File?) {

            // Checking exists again covers a copy that saveFileFromUri returned but that was not
            // written.
            if(result != null && result.exists()) {
                if(mShare) {
                    shareFile(result.absolutePath, "application/pdf")
                } else {
                    viewFile(result.absolutePath)
                }
            } else {
                Toast.makeText(this@DocMakerActivity,"Problem opening file", Toast.LENGTH_SHORT).show()
                showError(getString(R.string.problem_opening), getString(R.string.problem_explanation), getString(R.string.clear),
                    DialogInterface.OnClickListener { dialog, which ->
                        removeHistory(mHistory, -1)
                        // removeHistory above has already deleted the PDF at the entry's path, so
                        // this deletes the share-folder copy named after the entry.
                        val copy = File(mInternalStorageDir, mHistory.name)
                        if(copy.exists()) {
                            copy.delete()
                            Utils.log("Path : ${mHistory.path}\nName : ${mHistory.name}")
                        }
                    }, getString(android.R.string.cancel), DialogInterface.OnClickListener { dialog, which -> })
            }
            super.onPostExecute(result)
        }

        /**
         * Opens the file in a viewer through the FileProvider, using the type the provider reports
         * and granting read permission. A toast is shown when no app can open it.
         */
        fun viewFile(file: String) {
            val share = Intent(Intent.ACTION_VIEW)
            val contentUri  = FileProvider.getUriForFile(this@DocMakerActivity, this@DocMakerActivity.packageName, File(file))
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            share.setDataAndType(contentUri, contentResolver.getType(contentUri))
            try {
                startActivity(share)
                Utils.log("view fileName intent")
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this@DocMakerActivity,
                    "PDF viewer app not found!", Toast.LENGTH_LONG).show()
            }
        }
    }
}
