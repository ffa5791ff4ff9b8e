/*
 * Keeps device state in a SQLite key-value table, a queue of report events, and directories for
 * media files. Publications are stored as JSON under the keys "candidate", "active" and
 * "previous". `candidate` writes one; `activate` promotes a `Slot`, moving the old active entry to
 * "previous" and dropping the candidate in one transaction. `valid` checks a publication's files
 * in the media directory. `enqueue` numbers events with a growing report sequence and caps the
 * table; `events` and `sent` read and remove them.
 */
package com.lanvanix.signage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File
import org.json.JSONObject

class LocalData(context: Context) : SQLiteOpenHelper(context, "sbsig.db", null, 1) {
    /**
     * Media files are named by asset hash; both directories are created when the helper is built.
     */
    val media = File(context.filesDir, "media").apply { mkdirs() }
    val staging = File(context.filesDir, "staging").apply { mkdirs() }

    init {
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE state(k TEXT PRIMARY KEY,v TEXT NOT NULL)")
        db.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY,payload TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun value(key: String): String? = readableDatabase.rawQuery(
        "SELECT v FROM state WHERE k=?",
        arrayOf(key),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * `INSERT OR REPLACE` on the primary key `k` makes this an upsert: a second put for the same
     * key overwrites the value.
     */
    fun put(key: String, value: String) {
        writableDatabase.execSQL("INSERT OR REPLACE INTO state VALUES(?,?)", arrayOf(key, value))
    }

    fun file(asset: Asset) = File(media, asset.hash)

    /**
     * Every asset must be a regular file with the expected length and a `fileSha` equal to its
     * hash. With `preflight`, images must also yield bounds and other kinds a positive duration. A
     * failed `require` or any other exception gives false; an empty asset list gives true.
     */
    fun valid(publication: Publication, preflight: Boolean = true): Boolean = try {
        publication.assets.all { asset ->
            val file = file(asset)
            require(file.isFile && file.length() == asset.bytes && fileSha(file) == asset.hash)
            if (preflight) {
                if (asset.kind == "image") {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.path, options)
                    // Bounds-only decoding returns no bitmap, but fills the sizes; a file that
                    // cannot be decoded leaves them non-positive.
                    require(options.outWidth > 0 && options.outHeight > 0)
                } else {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(file.path)
                        val duration = retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: 0L
                        require(duration > 0)
                    } finally {
                        retriever.release()
                    }
                }
            }
            true
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Null when the key is absent or the JSON or publication cannot be parsed; the elvis `return`
     * exits `slot` directly.
     */
    fun slot(name: String, tenant: String): Slot? = try {
        val row = JSONObject(value(name) ?: return null)
        Slot(Publication.parse(row.getString("manifest"), tenant), row.getLong("generation"))
    } catch (_: Exception) {
        null
    }

    fun candidate(publication: Publication, generation: Long) {
        put("candidate", JSONObject().put("manifest", publication.raw).put("generation", generation).toString())
    }

    /**
     * The three writes commit together, or none do, so "active" and "previous" never disagree with
     * a leftover candidate.
     */
    fun activate(slot: Slot) {
        writableDatabase.apply {
            beginTransaction()
            try {
                value("active")?.let { put("previous", it) }
                put("active", JSONObject().put("manifest", slot.publication.raw).put("generation", slot.generation).toString())
                execSQL("DELETE FROM state WHERE k='candidate'")
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun enqueue(body: JSONObject) {
        // Stored counter plus one, so "41" gives 42 and a missing or unreadable value gives 1. It
        // advances even when the insert below is ignored.
        val sequence = (value("reportSequence")?.toLongOrNull() ?: 0L) + 1
        put("reportSequence", sequence.toString())
        body.put("report_sequence", sequence)
        // A duplicate `event_id` keeps the first payload.
        writableDatabase.execSQL("INSERT OR IGNORE INTO events VALUES(?,?)", arrayOf(body.getString("event_id"), body.toString()))
        // Keeps the newest 2048 rows by rowid, dropping the oldest first.
        writableDatabase.execSQL("DELETE FROM events WHERE rowid NOT IN (SELECT rowid FROM events ORDER BY rowid DESC LIMIT 2048)")
    }

    /**
     * The oldest 20 in insertion order, for sending in batches.
     */
    fun events(): List<Pair<String, String>> = readableDatabase.rawQuery(
        "SELECT id,payload FROM events ORDER BY rowid LIMIT 20",
        null,
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) } }

    fun newestEvent(): Pair<String, String>? = readableDatabase.rawQuery(
        "SELECT id,payload FROM events ORDER BY rowid DESC LIMIT 1",
        null,
    ).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }

    /**
     * Removes by id; an unknown id changes nothing.
     */
    fun sent(id: String) {
        writableDatabase.execSQL("DELETE FROM events WHERE id=?", arrayOf(id))
    }
}
