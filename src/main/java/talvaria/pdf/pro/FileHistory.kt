package talvaria.pdf.pro

/**
 * One row of image or PDF history. id is the database row id, set once the row is stored; time is
 * when the entry was made, in milliseconds.
 */
class FileHistory(var path: String, var name: String) {
    var id: Long = 0
    var time: Long = System.currentTimeMillis()
}
