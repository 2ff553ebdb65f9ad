/*
 * Maps rows of the cache table to CacheEntity objects by column name and back, through a shared
 * SQLiteOpenHelper. get returns the row for one URL or null. insert writes the whole record.
 * registerUsage changes only lastUsedAtUtcMs and needs an existing row, so a URL must be inserted
 * before its use can be stored.
 */
package com.ashwin.android.theformulabook.cache

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.httpcache.CacheEntity

class CacheDao(private val helper: SQLiteOpenHelper) {

    fun get(url: String): CacheEntity? =
        helper.readableDatabase.query("cache", null, "absoluteUrl = ?", arrayOf(url), null, null, null).use {
            // No row for the URL gives null, and use still closes the cursor on this early return.
            if (!it.moveToFirst()) return null
            CacheEntity(
                absoluteUrl = it.getString(it.getColumnIndexOrThrow("absoluteUrl")),
                fileName = it.getString(it.getColumnIndexOrThrow("fileName")),
                fileSize = it.getLong(it.getColumnIndexOrThrow("fileSize")),
                downloadedAtUtcMs = it.getLong(it.getColumnIndexOrThrow("downloadedAtUtcMs")),
                expiresAtUtcMs = it.getLong(it.getColumnIndexOrThrow("expiresAtUtcMs")),
                state = it.getInt(it.getColumnIndexOrThrow("state")),
                eTag = it.getString(it.getColumnIndexOrThrow("eTag")),
                lastModifiedHeader = it.getString(it.getColumnIndexOrThrow("lastModifiedHeader")),
                lastUsedAtUtcMs = it.getLong(it.getColumnIndexOrThrow("lastUsedAtUtcMs"))
            )
        }

    /** Adds the record, or replaces the one with the same absoluteUrl. */
    fun insert(entity: CacheEntity) {
        val values = ContentValues().apply {
            put("absoluteUrl", entity.absoluteUrl)
            put("fileName", entity.fileName)
            put("fileSize", entity.fileSize)
            put("downloadedAtUtcMs", entity.downloadedAtUtcMs)
            put("expiresAtUtcMs", entity.expiresAtUtcMs)
            put("state", entity.state)
            put("eTag", entity.eTag)
            put("lastModifiedHeader", entity.lastModifiedHeader)
            put("lastUsedAtUtcMs", entity.lastUsedAtUtcMs)
        }
        // CONFLICT_REPLACE deletes the row with the same absoluteUrl primary key before inserting,
        // so every column takes the entity's value, including lastUsedAtUtcMs, which is 0 when not
        // set.
        helper.writableDatabase.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Stores the time of a read from the cache on the URL's record; without a record nothing changes. */
    fun registerUsage(url: String, timeMs: Long) {
        val values = ContentValues().apply { put("lastUsedAtUtcMs", timeMs) }
        // The count of changed rows is ignored; it is zero when the URL has no record.
        helper.writableDatabase.update("cache", values, "absoluteUrl = ?", arrayOf(url))
    }
}
