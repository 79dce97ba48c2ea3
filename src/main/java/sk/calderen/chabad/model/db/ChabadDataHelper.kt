/*
 * Opens the SQLite file named by DATABASE_NAME at version 2 through SQLiteOpenHelper. onCreate and
 * onUpgrade are empty, so this helper creates no tables and runs no migration when the version
 * changes.
 */
package sk.calderen.chabad.model.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class ChabadDataHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME,
                null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {}

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        companion object {
                private const val DATABASE_VERSION = 2
                internal val DATABASE_NAME = "chabad.db"
        }
}
