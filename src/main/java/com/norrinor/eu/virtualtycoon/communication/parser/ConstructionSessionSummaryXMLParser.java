/*
 * Turns a flat sequence of col elements into RowData pairs: a col opens a row if none is pending,
 * the first col's text becomes the title, and the second fills the value and appends the finished
 * row to rows.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.RowData;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.LinkedList;

import org.xml.sax.Attributes;

public class ConstructionSessionSummaryXMLParser extends XMLParser {
	public LinkedList<RowData> rows = new LinkedList<RowData>();
	
	private RowData currentRow;
	private int colCounter = 0;
	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attrs) {
		super.startElement(uri, localName, qName, attrs);
		
		if (localName.equalsIgnoreCase("col")) {
			if (currentRow == null)
				currentRow = new RowData("", "");
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("col")) {
			// Cols are taken strictly in pairs; with four cols A B C D the rows are (A,B) and
			// (C,D).
			if (colCounter == 0) {
				Log.d(TAG, "Setting colTitle to " + currentText);
				currentRow.title = currentText;
			}
			else {
				currentRow.value = currentText;
				rows.add(currentRow);
				currentRow = null;
			}
			colCounter = (colCounter+1)%2;
		}
		currentText = "";
	}
}
