/*
 * Stores each event's properties as JSON text in one SQLite row. flush sends all stored rows in
 * one batch to the regional event server and deletes them only after the call succeeds. flush runs
 * on the single-thread executor, while add writes on whatever thread calls it, so rows added
 * during a flush get ids above lastId and are kept for the next flush.
 */
package com.taptap.sdk.db.event

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Keeps the events in SQLite until a flush sends them; all of it on one thread. */
internal object TapEventQueue {
    /**
     * One thread, so flushes run one after another and a row is never in two batches at once.
     */
    val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Opened on first use and kept open, not reopened for every event. */
    private val database by lazy { EventDatabase(TapTapKit.context) }

    fun add(event: TapEventBean) {
        // Only event.properties is stored as the row body.
        database.writableDatabase.insert("events", null, ContentValues().apply { put("body", event.properties.toString()) })
    }

    /** Sends the kept events to the event server and deletes those it took. */
    fun flush() = singleThreadExecutor.execute {
        val db = database.writableDatabase
        // -1 means an empty table, because AUTOINCREMENT ids start at 1.
        var lastId = -1L
        val events = JSONArray()
        // Ordered by id, so lastId ends as the highest id read.
        db.query("events", arrayOf("id", "body"), null, null, null, null, "id").use { cursor ->
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0)
                events.put(JSONObject(cursor.getString(1)))
            }
        }
        // With nothing stored, no request is made.
        if (lastId < 0) return@execute
        // Region 0 picks the .cn domain, and any other value picks the .com one.
        val region = TapEventLogger.sdkOptions.region
        val param = TapHttp.newBuilder("TapEvent", "4.5.4")
            .domain(if (region == 0) "event.tapapis.cn" else "event.tapapis.com")
            .build()
            .postJson("/event/v1/batch")
            .addBody(JSONObject().put("events", events))
        // Blocks the executor thread until the call and its retries end, so the delete sees the
        // outcome and the next queued flush waits.
        runBlocking {
            TapHttpCall(param, TapHttpParser.SdkDefaultParser { it }, TapHttpRetry.SdkDefault(param.backoffHandler)).enqueueResult()
        }.onSuccess {
            // Example: rows 1 to 5 are sent and row 6 is added meanwhile; the delete removes 1 to
            // 5 and keeps 6.
            db.delete("events", "id <= ?", arrayOf(lastId.toString()))
        }.onFailure {
            // On failure every row stays, and the next flush sends them again.
            TapLogger.loge("TapEventQueue", "flush failed", it)
        }
    }

    private class EventDatabase(context: Context) : SQLiteOpenHelper(context, "tap_events.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // AUTOINCREMENT keeps ids rising even after deletions, so the id <= lastId delete
            // never reaches a newer row.
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
