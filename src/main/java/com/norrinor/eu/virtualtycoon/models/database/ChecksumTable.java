/*
 * Stores and reads one checksum string per string table in the chksums table that DatabaseHelper
 * creates. put swaps a table's row for a new one, getChecksums reads every row into a map, and
 * hasDownloadedOnce checks that no row still holds an empty or "0" checksum. Each method opens its
 * own database handle and closes it before it returns normally.
 */
package com.norrinor.eu.virtualtycoon.models.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.Hashtable;

public class ChecksumTable {
	public final String TAG = getClass().getSimpleName();
	private DatabaseHelper dbHelper;
	
	public ChecksumTable(Context context) {
		dbHelper = new DatabaseHelper(context);
	}
	
	public void put(String table, String checksum) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// tableName is UNIQUE, so the old row is deleted first or the insert below would conflict
		// with it.
		int count = db.delete("chksums", "tableName = ?", new String[] { table });
		Log.d(TAG, "Deleted " + count + " rows from chksums");
		ContentValues values = new ContentValues();
		values.put("tableName", table);
		values.put("chksum", checksum);
		try {
			db.insert("chksums", null, values);
			Log.d(TAG, "Inserted new checksum: " + table + " = " + checksum);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		db.close();
	}
	
	public Hashtable<String, String> getChecksums() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Hashtable<String, String> stringTable = new Hashtable<String, String>();
		String query = "SELECT * FROM chksums";
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			do {
				String tableName = c.getString(c.getColumnIndex("tableName"));
				// An empty checksum is reported as "0", the same value DatabaseHelper seeds, so
				// callers test one marker for "no data yet".
				stringTable.put(tableName, c.getString(c.getColumnIndex("chksum")).equals("") ? "0":c.getString(c.getColumnIndex("chksum")));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return stringTable;
	}

	public boolean hasDownloadedOnce() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM chksums";
		Cursor c = db.rawQuery(query, null);
		// An empty chksums table never enters the loop and counts as downloaded (true).
		if (c.moveToFirst()) {
			do {
				String value = c.getString(c.getColumnIndex("chksum")).equals("") ? "0":c.getString(c.getColumnIndex("chksum"));
				// The first row still at "0" or empty, for example the seeded value of a table
				// never filled, makes the whole result false.
				if(value.equals("") || value.equals("0")) {
					c.close();
					db.close();
					return false;
				}
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return true;
	}
}
