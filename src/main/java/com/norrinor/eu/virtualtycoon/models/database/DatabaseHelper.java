/*
 * Opens the SQLite database "strings" at version 7 and builds its schema: a chksums table seeded
 * with a "0" checksum for each name in tables, plus one empty string table per name. onUpgrade
 * drops chksums and rebuilds everything, so an upgrade resets every checksum to "0" and empties
 * every string table, after which ChecksumTable.hasDownloadedOnce reports false.
 */
package com.norrinor.eu.virtualtycoon.models.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrinor.eu.virtualtycoon.utils.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	public final String TAG = getClass().getSimpleName();
	private static final String DB_NAME = "strings";
	/**
	 * Raising this number runs onUpgrade on existing installs, which wipes all stored strings and
	 * checksums.
	 */
	private static final int DB_VERSION = 7;
	/**
	 * Each name is both a chksums key and an SQLite table name, matching the StringTable name
	 * constants.
	 */
	public static final String[] tables = {"auction", "profession", "skill", "items", "icons", "misc", "planets"};

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Creating databases.");
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		String create = "CREATE TABLE chksums(_id INTEGER PRIMARY KEY AUTOINCREMENT, tableName TEXT UNIQUE, chksum TEXT);";
		db.execSQL(create);
		for(String table : tables) {
			String insert = "INSERT INTO chksums (tableName, chksum) VALUES ('" + table + "', 0)";
			db.execSQL(insert);
			recreateStringTable(db, table);
		}
	}
	
	public void recreateStringTable(SQLiteDatabase db, String table) {
		String drop = "DROP TABLE IF EXISTS " + table;
		db.execSQL(drop);
		// class is UNIQUE, so each id has at most one row; parentid is optional and defaults to
		// NULL.
		String create = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, class TEXT UNIQUE, parentid TEXT DEFAULT NULL, string TEXT);";
		db.execSQL(create);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.d(TAG, "Upgrading databases");
		String drop = "DROP TABLE IF EXISTS chksums";
		db.execSQL(drop);
		createTables(db);
	}
}
