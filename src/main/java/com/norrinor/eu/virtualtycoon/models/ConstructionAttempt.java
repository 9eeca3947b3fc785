/*
 * Records one construction attempt as integer counters, a value string and a linked list of
 * RowData rows, with identity defined by the attempt number alone.
 */
package com.norrinor.eu.virtualtycoon.models;

import java.util.LinkedList;

public class ConstructionAttempt {
	private int number;
	private int hof;
	private String value;
	private int success;
	private int skill;
	private int bp;
	private int qr;
	private int residue;
	private int jackpot;

	/**
	 * Starts as an empty list, and setRows swaps in the caller's list without copying it.
	 */
	private LinkedList<RowData> rows = new LinkedList<RowData>();

	public ConstructionAttempt(){
		number = 0;
		hof = 0;
		value = "";
		success = 0;
		skill = 0;
		bp = 0;
		qr = 0;
		residue = 0;
		jackpot = 0;
	}


	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}


	public int getHof() {
		return hof;
	}

	public void setHof(int hof) {
		this.hof = hof;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public int getBp() {
		return bp;
	}

	public void setBp(int bp) {
		this.bp = bp;
	}

	public int getQr() {
		return qr;
	}

	public void setQr(int qr) {
		this.qr = qr;
	}

	public int getResidue() {
		return residue;
	}

	public void setResidue(int residue) {
		this.residue = residue;
	}

	public int getJackpot() {
		return jackpot;
	}

	public void setJackpot(int jackpot) {
		this.jackpot = jackpot;
	}


	public int getSkill() {
		return skill;
	}

	public void setSkill(int skill) {
		this.skill = skill;
	}

	public LinkedList<RowData> getRows() {
		return rows;
	}

	public void setRows(LinkedList<RowData> rows) {
		this.rows = rows;
	}


	@Override
	public boolean equals(Object o){
		// Two attempts are equal when their numbers match. An argument of another class makes the
		// cast throw ClassCastException, which is caught and turned into false.
		try {
			ConstructionAttempt c = (ConstructionAttempt)o;
			return (this.number == c.number);  
		} catch  (ClassCastException e) {}

		return false;
	}

	/**
	 * Hashes on the number alone, matching equals.
	 */
	@Override
	public int hashCode(){
		return number;
	}


}
