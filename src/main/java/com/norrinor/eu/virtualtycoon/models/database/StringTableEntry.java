/*
 * Value object for one string-table row: class id, parent id and display text, plus a children
 * flag that is not stored in the database. toString returns the text, and compareTo orders entries
 * by that text using case-sensitive String.compareTo, so sorted or displayed entries follow their
 * strings.
 */
package com.norrinor.eu.virtualtycoon.models.database;

public class StringTableEntry implements Comparable<StringTableEntry> {
	private String classId = "";
	private String string = "";
	private String parentId = "";
	private boolean children = false;
	
	public StringTableEntry() {
		
	}
	
	public StringTableEntry(String classId, String parentId, String string) {
		this.classId = classId;
		this.parentId = parentId;
		this.string = string;
	}

	public String getClassId() {
		return classId;
	}
	
	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getString() {
		return string;
	}
	
	public void setString(String string) {
		this.string = string;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean hasChildren() {
		return children;
	}

	/**
	 * Setter for the children flag, overloaded under the getter's name.
	 */
	public void hasChildren(boolean children) {
		this.children = children;
	}

	@Override
	public String toString() {
		return string;
	}

	@Override
	public int compareTo(StringTableEntry another) {
		return this.string.compareTo(another.string);
	}
}
