/*
 * Opens the app's SQLite database through OrmLite, creating the sku and mp3_package tables on
 * first open and building each table's DAO lazily on first use. getHelper ties every helper to the
 * application context.
 */
package com.braleto.meditorium.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.braleto.meditorium.data.model.Mp3Package
import com.braleto.meditorium.data.model.Sku
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.DaoManager
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

class DatabaseHelper(context: Context) : OrmLiteSqliteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    val skuDao: Dao<Sku, String> by lazy { DaoManager.createDao(connectionSource, Sku::class.java) }
    val packageDao: Dao<Mp3Package, String> by lazy { DaoManager.createDao(connectionSource, Mp3Package::class.java) }

    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        TableUtils.createTable(connectionSource, Sku::class.java)
        TableUtils.createTable(connectionSource, Mp3Package::class.java)
    }

    /**
     * Upgrades do nothing, so a version bump leaves existing tables and rows unchanged.
     */
    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private const val DATABASE_NAME = "meditorium.db"
        private const val DATABASE_VERSION = 1

        /**
         * Each call makes a new helper, which callers close when done, as StoreFragmentTest does
         * after writing a Sku.
         */
        fun getHelper(context: Context) = DatabaseHelper(context.applicationContext)
    }
}
