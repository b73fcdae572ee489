/*
 * Keeps three lists in one SQLite database: the document's image paths with a position column
 * giving their order, and two history tables of the same shape for images and PDFs. The eight
 * public history methods are one-line calls into four private helpers that take the table name.
 * Every method that opens the database is synchronized on this object, so calls from different
 * threads run one at a time.
 */
package talvaria.pdf.pro

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The saved lists: the document's images in their order, image history and PDF history. The
 * histories load newest first.
 */
class DBManager(context: Context) : SQLiteOpenHelper(context, "pdf_pro.db", null, 1) {

    /**
     * Table names go into SQL text through string templates, since SQLite cannot bind identifiers
     * as ? arguments.
     */
    private val DOC_IMAGES = "doc_images"
    private val IMAGE_HISTORY = "image_history"
    private val PDF_HISTORY = "pdf_history"

    override fun onCreate(db: SQLiteDatabase) {
        // No key or unique rule: one path may sit in several rows, and order comes only from
        // position.
        db.execSQL("CREATE TABLE $DOC_IMAGES (position INTEGER NOT NULL, path TEXT NOT NULL)")
        for (table in arrayOf(IMAGE_HISTORY, PDF_HISTORY)) {
            // AUTOINCREMENT keeps ids rising and never reuses them, which the id DESC order in
            // loadHistory relies on for newest first.
            db.execSQL("CREATE TABLE $table (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, " +
                    "name TEXT NOT NULL, time INTEGER NOT NULL)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Stores path at index. With shift, the rows at and after index move down one first.
     */
    @Synchronized
    fun addImageItem(index: Int, path: String, shift: Boolean) {
        val db = writableDatabase
        // Example: rows at 0, 1, 2 with index 1 become 0, 2, 3, freeing 1 for the new row. Without
        // shift, a row already at index ties with the new one.
        if (shift) {
            db.execSQL("UPDATE $DOC_IMAGES SET position = position + 1 WHERE position >= ?", arrayOf<Any>(index))
        }
        val values = ContentValues()
        values.put("position", index)
        values.put("path", path)
        db.insert(DOC_IMAGES, null, values)
    }

    @Synchronized
    fun clearDocItems() {
        writableDatabase.delete(DOC_IMAGES, null, null)
    }

    @Synchronized
    fun loadDocImages(): ArrayList<String> {
        val images = ArrayList<String>()
        // Rows sharing a position come back in no fixed order.
        readableDatabase.query(DOC_IMAGES, arrayOf("path"), null, null, null, null, "position").use {
            while (it.moveToNext()) {
                images.add(it.getString(0))
            }
        }
        return images
    }

    fun addImageHistory(history: FileHistory) = addHistory(IMAGE_HISTORY, history)

    fun deleteImageHistory(history: FileHistory) = deleteHistory(IMAGE_HISTORY, history)

    fun clearImageHistory() = clearHistory(IMAGE_HISTORY)

    fun loadRecentFiles() = loadHistory(IMAGE_HISTORY)

    fun addPdfHistory(history: FileHistory) = addHistory(PDF_HISTORY, history)

    fun deletePdfHistory(history: FileHistory) = deleteHistory(PDF_HISTORY, history)

    fun clearPdfHistory() = clearHistory(PDF_HISTORY)

    fun loadPdfHistory() = loadHistory(PDF_HISTORY)

    /**
     * The new row's id goes back into history, since removal goes by id.
     */
    @Synchronized
    private fun addHistory(table: String, history: FileHistory) {
        val values = ContentValues()
        values.put("path", history.path)
        values.put("name", history.name)
        values.put("time", history.time)
        // insert returns the new row id, or -1 if the insert failed.
        history.id = writableDatabase.insert(table, null, values)
    }

    @Synchronized
    private fun deleteHistory(table: String, history: FileHistory) {
        // Matches on id alone; a FileHistory never stored keeps id 0, which no row has since
        // AUTOINCREMENT starts at 1.
        writableDatabase.delete(table, "id = ?", arrayOf(history.id.toString()))
    }

    @Synchronized
    private fun clearHistory(table: String) {
        writableDatabase.delete(table, null, null)
    }

    @Synchronized
    private fun loadHistory(table: String): ArrayList<FileHistory> {
        val list = ArrayList<FileHistory>()
        // Columns are read below by index in this listed order: 0 id, 1 path, 2 name, 3 time; id
        // and time then overwrite the constructor's defaults.
        readableDatabase.query(table, arrayOf("id", "path", "name", "time"), null, null, null, null, "id DESC").use {
            while (it.moveToNext()) {
                val history = FileHistory(it.getString(1), it.getString(2))
                history.id = it.getLong(0)
                history.time = it.getLong(3)
                list.add(history)
            }
        }
        return list
    }
}
