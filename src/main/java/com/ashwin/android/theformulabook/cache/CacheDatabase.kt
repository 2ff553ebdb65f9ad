/*
 * Creates the SQLite database that holds the cache table and hands out CacheDao objects bound to
 * it. get builds the helper once per process from the application context, so all callers share
 * one instance.
 */
package com.ashwin.android.theformulabook.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The record of every cached URL: one table, keyed by the URL, in the app's database folder. */
class CacheDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "tfb_cache.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE cache (absoluteUrl TEXT PRIMARY KEY NOT NULL, fileName TEXT NOT NULL, " +
                "fileSize INTEGER NOT NULL, downloadedAtUtcMs INTEGER NOT NULL, expiresAtUtcMs INTEGER NOT NULL, " +
                "state INTEGER NOT NULL, eTag TEXT, lastModifiedHeader TEXT, lastUsedAtUtcMs INTEGER NOT NULL)"
        )
    }

    /**
     * The schema is at version 1, and this empty body leaves an existing table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun cacheDao() = CacheDao(this)

    companion object {
        @Volatile
        private var instance: CacheDatabase? = null

        fun get(context: Context): CacheDatabase = instance ?: synchronized(this) {
            // The second null check inside the lock keeps two threads that both saw null from
            // building two helpers.
            instance ?: CacheDatabase(context.applicationContext).also { instance = it }
        }
    }
}
