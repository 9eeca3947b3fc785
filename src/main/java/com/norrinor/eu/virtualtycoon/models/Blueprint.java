/*
 * Holds a blueprint's descriptive values as strings, together with lists of ingredients, residues
 * and result items modelled by three inner classes. Callers fill a Blueprint through its setters,
 * and merge later copies the list references, attempts and condition data from a second blueprint
 * onto this one. Residue carries the only real logic here: display text, copying, and equality and
 * hashing keyed on cid.
 */
package com.norrinor.eu.virtualtycoon.models;

import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

public class Blueprint {
	private String id = "";
	private String blueprintClass = "";
	private String name = "";
	private String value = "";
	private String category = "";
	private String level = "";
	private String qr = "";
	private String success = "";
	private String attempts = "";
	private String context = "";
	private float successQualityConstant = 0f;
	private boolean hasCondition = false;
	
	
	private ArrayList<Ingredient> ingredients = null;
	private ArrayList<Residue> residues = null;
	/**
	 * Starts null, and the constructor creates only the ingredient and residue lists, so
	 * resultItems stays null until setResultItems or merge supplies one.
	 */
	private ArrayList<ResultItem> resultItems = null;

	
	public Blueprint(){
		ingredients = new ArrayList<Ingredient>();
		residues = new ArrayList<Residue>();
	}
	
	/**
	 * Merges with another Blueprint item. Takes over 
	 * ingredients and result items.
	 */
	public void merge(Blueprint blueprint){
		// Copies references, not contents, so both blueprints then share the same ingredient and
		// result lists. Residues, id, name, value, category, level, qr and success keep their
		// current values here.
		this.ingredients = blueprint.ingredients;
		this.resultItems = blueprint.resultItems;
		this.attempts = blueprint.getAttempts();
		this.context = blueprint.context;
		this.successQualityConstant = blueprint.successQualityConstant;
		this.hasCondition = blueprint.hasCondition;
	}

	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBlueprintClass() {
		return blueprintClass;
	}

	public void setBlueprintClass(String blueprintClass) {
		this.blueprintClass = blueprintClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getQr() {
		return qr;
	}

	public void setQr(String qr) {
		this.qr = qr;
	}

	public String getSuccess() {
		return success;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	public String getAttempts() {
		return attempts;
	}
	
	public int getAttemptsInt(){
		// Parses the attempts string and auto-unboxes the Integer. Integer.valueOf throws
		// NumberFormatException for the default empty string or for any non-numeric text.
		return Integer.valueOf(attempts);
	}

	public void setAttempts(String attempts) {
		this.attempts = attempts;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
	
	

	public float getSuccessQualityConstant() {
		return successQualityConstant;
	}

	public void setSuccessQualityConstant(float successQualityConstant) {
		this.successQualityConstant = successQualityConstant;
	}
	
	public ArrayList<Ingredient> getIngredients() {
		return ingredients;
	}

	public void setIngredients(ArrayList<Ingredient> ingredients) {
		this.ingredients = ingredients;
	}

	public ArrayList<Residue> getResidues() {
		return residues;
	}

	public void setResidues(ArrayList<Residue> residues) {
		this.residues = residues;
	}

	public ArrayList<ResultItem> getResultItems() {
		return resultItems;
	}

	public void setResultItems(ArrayList<ResultItem> resultItems) {
		this.resultItems = resultItems;
	}

	
	/**
	 * Setter overload of hasCondition: the boolean argument replaces the flag, and the no-argument
	 * form below reads it.
	 */
	public void hasCondition(boolean hasCondition){
		this.hasCondition = hasCondition;
	}
	
	public boolean hasCondition(){
		return this.hasCondition;
	}
	



	/**
	 * Non-static inner class, so each Ingredient needs an enclosing Blueprint and is created as
	 * blueprint.new Ingredient(). Amounts stay strings, and nothing here parses them.
	 */
	public class Ingredient
	{
		private String cid = "";
		private String amount = "";
		private String storageAmount = "";
		private String context = "";


		public Ingredient(){
			
		}

		public String getCid() {
			return cid;
		}

		public void setCid(String cid) {
			this.cid = cid;
		}

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public String getStorageAmount() {
			return storageAmount;
		}

		public void setStorageAmount(String storageAmount) {
			this.storageAmount = storageAmount;
		}

		public String getContext() {
			return context;
		}

		public void setContext(String context) {
			this.context = context;
		}


	}


	/**
	 * Inner class bound to a Blueprint like Ingredient, adding a display name, a useResidue flag
	 * and equality based on cid alone.
	 */
	public class Residue
	{
		private String name = "";
		private String cid = "";
		private String amount = "";
		private String storageAmount = "";
		private String context = "";
		private boolean useResidue = false;


		public Residue(){
			
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public String getCid() {
			return cid;
		}

		public void setCid(String cid) {
			this.cid = cid;
		}
		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public void setStorageAmount(String storageAmount) {
			this.storageAmount = storageAmount;
		}

		public String getContext() {
			return context;
		}

		public void setContext(String context) {
			this.context = context;
		}
		
		public boolean useResidue(){
			return useResidue;
		}
		
		public void setUseResidue(boolean use){
			useResidue = use;
		}
		
		
		@Override
		public String toString(){
			// Shows the name, or the cid when the name is empty, then the amount. For example,
			// name "", cid "42" and amount "3" give "42 / 3".
			return (name.equals("") ? cid : name) + " / "+amount;
		}
		
		@Override
		public Residue clone(){
			// Here new Residue() binds to the same enclosing Blueprint as this one. All six fields
			// are copied, and since they are Strings and a boolean, the copy shares no mutable
			// state with the original.
			Residue r = new Residue();
			r.amount = this.amount;
			r.storageAmount = this.storageAmount;
			r.context = this.context;
			r.cid = this.cid;
			r.name = this.name;
			r.useResidue = this.useResidue;
			return r;
		}
		
		/**
		 * Matches by cid only, so residues with different names or amounts compare equal. The
		 * parameter type is Residue, so this overload is chosen only when the argument's static
		 * type is Residue. Each call writes a debug log line.
		 */
		public boolean equals(Residue r){
			Log.d("RESIDUE",  "Checking residue equality "+this.cid+" "+r.cid+" "+this.cid.equals(r.cid));
			return this.cid.equals(r.cid); 
		}
		
		@Override
		public int hashCode(){
			// Hashes the cid, which equals also compares, so residues that equals treats as the
			// same give the same hash code.
			return cid.hashCode();
		}


	}


	/**
	 * Inner class bound to a Blueprint. Its def field starts as "0", while its other strings start
	 * empty.
	 */
	public class ResultItem
	{
		private String cid = "";
		private String gender = "";
		private String def = "0";
		private String context = "";


		public ResultItem(){
			
		}

		public String getCid() {
			return cid;
		}

		public void setCid(String cid) {
			this.cid = cid;
		}

		public String getGender() {
			return gender;
		}

		public void setGender(String gender) {
			this.gender = gender;
		}

		public String getDef() {
			return def;
		}

		public void setDef(String def) {
			this.def = def;
		}

		public String getContext() {
			return context;
		}

		public void setContext(String context) {
			this.context = context;
		}


	}
}
