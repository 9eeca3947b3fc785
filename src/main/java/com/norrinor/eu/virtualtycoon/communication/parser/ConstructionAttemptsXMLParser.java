/*
 * Builds a list of ConstructionAttempt objects from SAX events. Each result element opens a new
 * attempt and copies in its numeric attributes. Child elements such as number and value fill the
 * attempt at their end tags, and the closing result tag appends it to attempts. A details element
 * inside a result starts a fresh RowData list: each row in it becomes one entry, its two col
 * children fill title and then value, and the closing details tag attaches the list to the current
 * attempt. The class and sort elements set the public classId and sort fields.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.ConstructionAttempt;
import com.norrinor.eu.virtualtycoon.models.RowData;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class ConstructionAttemptsXMLParser extends XMLParser {
	public ArrayList<ConstructionAttempt> attempts = new ArrayList<ConstructionAttempt>();
	public String classId = "";
	public String sort = "";
	
	private ConstructionAttempt currentAttempt = null;
	private RowData currentRow;
	private LinkedList<RowData> rows = null;
	private int colCounter = 0;
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attrs) {
		super.startElement(uri, localName, qName, attrs);
		
		if (localName.equalsIgnoreCase("result")) {
			Log.d(TAG, "new attempt");
			currentAttempt = new ConstructionAttempt();
			// Absent or empty attributes are skipped and leave the attempt's defaults. Any other
			// text goes through Integer.valueOf, so non-numeric text throws NumberFormatException
			// out of the handler.
			if (attrs.getValue("success") != null && !attrs.getValue("success").equals(""))
				currentAttempt.setSuccess(Integer.valueOf(attrs.getValue("success")));
			if (attrs.getValue("HOF") != null && !attrs.getValue("HOF").equals(""))
				currentAttempt.setHof(Integer.valueOf(attrs.getValue("HOF")));
			if (attrs.getValue("BP") != null && !attrs.getValue("BP").equals(""))
				currentAttempt.setBp(Integer.valueOf(attrs.getValue("BP")));
			if (attrs.getValue("QR") != null && !attrs.getValue("QR").equals(""))
				currentAttempt.setQr(Integer.valueOf(attrs.getValue("QR")));
			if (attrs.getValue("Residue") != null && !attrs.getValue("Residue").equals(""))
				currentAttempt.setResidue(Integer.valueOf(attrs.getValue("Residue")));
			if (attrs.getValue("Skill") != null && !attrs.getValue("Skill").equals(""))
				currentAttempt.setSkill(Integer.valueOf(attrs.getValue("Skill")));
			if (attrs.getValue("Jackpot") != null && !attrs.getValue("Jackpot").equals(""))
				currentAttempt.setJackpot(Integer.valueOf(attrs.getValue("Jackpot")));
		}
		else if (localName.equalsIgnoreCase("row")) {
			currentRow = new RowData("", "");
			
			// Only the first attribute, in the order success, HOF, BP, QR, Residue, Skill,
			// Jackpot, that is present and not "0" sets the icon. For example, success="0" HOF="2"
			// BP="5" gives category hof and icon "2". If none qualifies, the row keeps what the
			// constructor gave it.
			if (attrs.getValue("success") != null && !attrs.getValue("success").equals("0")) {
				currentRow.iconCategory = "success";
				currentRow.icon = attrs.getValue("success");
			}
			else if (attrs.getValue("HOF") != null && !attrs.getValue("HOF").equals("0")) {
				currentRow.iconCategory = "hof";
				currentRow.icon = attrs.getValue("HOF");
			}
			else if (attrs.getValue("BP") != null && !attrs.getValue("BP").equals("0")) {
				currentRow.iconCategory = "bp";
				currentRow.icon = attrs.getValue("BP");
			}
			else if (attrs.getValue("QR") != null && !attrs.getValue("QR").equals("0")) {
				currentRow.iconCategory = "qr";
				currentRow.icon = attrs.getValue("QR");
			}
			else if (attrs.getValue("Residue") != null && !attrs.getValue("Residue").equals("0")) {
				currentRow.iconCategory = "residue";
				currentRow.icon = attrs.getValue("Residue");
			}
			else if (attrs.getValue("Skill") != null && !attrs.getValue("Skill").equals("0")) {
				currentRow.iconCategory = "skill";
				currentRow.icon = attrs.getValue("Skill");
			}
			else if (attrs.getValue("Jackpot") != null && !attrs.getValue("Jackpot").equals("0")) {
				currentRow.iconCategory = "jackpot";
				currentRow.icon = attrs.getValue("Jackpot");
			}
		}
		else if (localName.equalsIgnoreCase("details")) {
			// Each details element replaces the list, so rows from an earlier details block are
			// not carried over; the row handling below needs this list to exist.
			rows = new LinkedList<RowData>();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("result")) {
			attempts.add(currentAttempt);
			currentAttempt = null;
		}
		else if (localName.equalsIgnoreCase("class")) {
			classId = currentText;
		}
		else if (localName.equalsIgnoreCase("number")) {
			// number and value write to currentAttempt, so they are expected only inside a result
			// element.
			currentAttempt.setNumber(Integer.valueOf(currentText));
		}
		else if (localName.equalsIgnoreCase("value")) {
			currentAttempt.setValue(currentText);
		}
		else if (localName.equalsIgnoreCase("row")) {
			rows.add(currentRow);
			currentRow = null;
		}
		else if (localName.equalsIgnoreCase("col")) {
			// colCounter alternates 0 and 1 and is not reset per row, so the title/value pairing
			// relies on every row having exactly two col children.
			if (colCounter == 0) {
				Log.d(TAG, "Setting colTitle to " + currentText);
				currentRow.title = currentText;
			}
			else {
				currentRow.value = currentText;
			}
			colCounter = (colCounter+1)%2;
		}
		else if (localName.equalsIgnoreCase("sort")) {
			sort = currentText;
		}
		
		// Cleared after every end tag so one element's text does not leak into the next; the
		// details check below runs after the clear because it reads no text.
		currentText = "";
		
		if (localName.equalsIgnoreCase("details")) {
			// The rows are attached when details closes, which happens before the enclosing result
			// closes and moves the attempt into attempts.
			currentAttempt.setRows(rows);
			Log.d(TAG, "Added " + rows.size() + " rows to attempt.");
		}
	}
	
}
