/*
 * Holds one display row as public title and value strings, with an optional icon category and icon
 * that the two-argument constructor leaves empty.
 */
package com.norrinor.eu.virtualtycoon.models;

public class RowData
{
	public String iconCategory = "";
	public String icon = "";
	public String title = "";
	public String value = "";

	public RowData(String title, String value){
		this.title = title;
		this.value = value;
	}
	
	public RowData(String iconCategory, String icon, String title, String value){
		this.iconCategory = iconCategory;
		this.icon = icon;
		this.title = title;
		this.value = value;
	}

}
