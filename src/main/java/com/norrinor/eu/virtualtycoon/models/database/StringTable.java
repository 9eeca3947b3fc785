/*
 * Reads and writes id-to-string rows, each with an optional parent id, in one of the string tables
 * DatabaseHelper creates; the table is picked by the name passed to the constructor. Single-row
 * writers insert and fall back to replace when the insert fails, for example on a duplicate class
 * id. Bulk writers insert a whole map inside one transaction. Readers return one value or the
 * whole table keyed by class id. The same instance also reads this table's row in chksums and can
 * drop and recreate the table.
 */
package com.norrinor.eu.virtualtycoon.models.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Enumeration;
import java.util.Hashtable;

public class StringTable {
	/**
	 * These names match DatabaseHelper.tables, so any of them is a valid constructor argument.
	 */
	public static final String PROFESSION_STRING_TABLE = "profession";
	public static final String SKILL_STRING_TABLE = "skill";
	public static final String ITEMS_STRING_TABLE = "items";
	public static final String AUCTION_STRING_TABLE = "auction";
	public static final String ICONS_STRING_TABLE = "icons";
	public static final String MISC_STRING_TABLE = "misc";
	public static final String PLANETS_STRING_TABLE = "planets";
	public String table = "";
	private String idCol = "class";
	private String valueCol = "string";
	private String parentIdCol = "parentid";
	private DatabaseHelper dbHelper;
	
	/**
	 * @param tableName The table to use
	 */
	public StringTable(Context context, String tableName) {
		dbHelper = new DatabaseHelper(context);
		table = tableName;
	}

	public void putStringEntry(StringTableEntry entry) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(idCol, entry.getClassId());
		values.put(valueCol, entry.getString());
		values.put(parentIdCol, entry.getParentId());
		try{
			// insert returns -1 on failure, such as a class id that already exists; replace then
			// deletes the conflicting row and writes the new one.
			long response = db.insert(table, null, values);
			if (response == -1) {
				db.replace(table, null, values);
			}
		} catch (SQLiteConstraintException e) {}
		db.close();
	}

	/**
	 * No parent id is written, so when the replace path runs, the new row's parentid falls back to
	 * its default NULL.
	 */
	public void putString(String id, String string) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(idCol, id);
		values.put(valueCol, string);
		try{
			long response = db.insert(table, null, values);
			if (response == -1) {
				db.replace(table, null, values);
			}
		} catch (SQLiteConstraintException e) {}
		db.close();
	}

	public void putAllStringEntries(Hashtable<String, StringTableEntry> stringTable) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Enumeration<String> keys = stringTable.keys();
		// All inserts are wrapped in one transaction, so they commit together.
		db.beginTransaction();
		while(keys.hasMoreElements()) {
			ContentValues values = new ContentValues();
			String id = keys.nextElement();
			String string = stringTable.get(id).getString();
			String parent = stringTable.get(id).getParentId();
			values.put(idCol, id);
			values.put(valueCol, string);
			values.put(parentIdCol, parent);
			try{
				// SQLiteDatabase.insert usually reports a conflict by returning -1 rather than
				// throwing, so a duplicate id is skipped and the existing row stays.
				db.insert(table, null, values);
			} catch (SQLiteConstraintException e) {
				// Ending the transaction without marking it successful rolls back every insert
				// made in this call.
				db.endTransaction();
				return;
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Rewrites every row whose string equals oldString. For example, two rows holding "Sword" both
	 * change, update returns 2, and the result is true. It returns false when no row matched or a
	 * constraint error occurred.
	 */
	public boolean updateAllStrings(String oldString, String newString) {
		boolean success = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(valueCol, newString);
		String whereClause = valueCol + "=?";
		String whereArgs[] = {oldString};
		int result = 0;
		try {
			result = db.update(table, values, whereClause, whereArgs);
			if (result == 0) success = false; 
		} catch (SQLiteConstraintException e) {
			return false;
		} finally {
			db.close();
		}
		return success;
	}
	
	public void putAllStrings(Hashtable<String, String> stringTable) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Enumeration<String> keys = stringTable.keys();
		db.beginTransaction();
		while(keys.hasMoreElements()) {
			ContentValues values = new ContentValues();
			String id = keys.nextElement();
			String string = stringTable.get(id);
			values.put(idCol, id);
			values.put(valueCol, string);
			try{
				db.insert(table, null, values);
			} catch (SQLiteConstraintException e) {
				db.endTransaction();
				return;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Returns null when no row has this class id.
	 */
	public StringTableEntry getStringEntry(String id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringTableEntry entry = null;
		String query="SELECT * FROM " + table + " WHERE " + idCol + "=?";
		Cursor c = db.rawQuery(query, new String[]{id});
		if (c.moveToFirst()) {
			entry = new StringTableEntry(
					c.getString(c.getColumnIndex(idCol)),
					c.getString(c.getColumnIndex(parentIdCol)),
					c.getString(c.getColumnIndex(valueCol))
			);
		}
		c.close();
		db.close();
		return entry;
	}

	/**
	 * Returns "" when the id is not found, so callers cannot tell a missing id from a stored empty
	 * string.
	 */
	public String getString(String id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String string = "";
		String query="SELECT * FROM " + table + " WHERE " + idCol + "=?";
		Cursor c = db.rawQuery(query, new String[]{id});
		if (c.moveToFirst()) {
			string = c.getString(c.getColumnIndex(valueCol));
		}
		c.close();
		db.close();
		return string;
	}

	/**
	 * Rows are keyed by class id, which the UNIQUE column keeps distinct.
	 */
	public Hashtable<String, StringTableEntry> getAllStringEntries() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Hashtable<String, StringTableEntry> stringTable = new Hashtable<String, StringTableEntry>();
		String query="SELECT * FROM " + table;
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			do {
				StringTableEntry entry = new StringTableEntry(
						c.getString(c.getColumnIndex(idCol)),
						c.getString(c.getColumnIndex(parentIdCol)),
						c.getString(c.getColumnIndex(valueCol))
				);
				stringTable.put(entry.getClassId(), entry);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return stringTable;
	}

	public Hashtable<String, String> getAllStrings() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Hashtable<String, String> stringTable = new Hashtable<String, String>();
		String query="SELECT * FROM " + table;
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			do {
				String string = c.getString(c.getColumnIndex(valueCol));
				String id = c.getString(c.getColumnIndex(idCol));
				stringTable.put(id, string);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return stringTable;
	}

	/**
	 * True only if chksums has a row for this table whose checksum equals the argument exactly, as
	 * a string.
	 */
	public boolean checkSum(String chksum) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query="SELECT * FROM chksums WHERE tableName=? AND chksum=?";
		Cursor c = db.rawQuery(query, new String[]{table, chksum});
		boolean success = c.moveToFirst();
		c.close();
		db.close();
		return success;
	}

	/**
	 * Returns "" when chksums has no row for this table.
	 */
	public String getChecksum() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String chksum = "";
		String query="SELECT * FROM chksums WHERE tableName=?";
		Cursor c = db.rawQuery(query, new String[]{table});
		if(c.moveToFirst()) {
			chksum = c.getString(c.getColumnIndex("chksum"));
		}
		c.close();
		db.close();
		return chksum;
	}

	/**
	 * Drops and recreates the table, deleting all its rows; its chksums row is left unchanged.
	 */
	public void recreate() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		dbHelper.recreateStringTable(db, table);
		db.close();
	}

}
