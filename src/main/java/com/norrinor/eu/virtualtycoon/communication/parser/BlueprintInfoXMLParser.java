/*
 * Builds one Blueprint, with its ingredients, residues and result items, from a blueprint detail
 * reply. Each item element is routed by which list is currently open, tested in this order:
 * ingredients exists from its opening tag to its close, residues likewise for residue_list, and
 * resultItems from result until bp closes. Each list is attached to the blueprint when its
 * enclosing element closes and is then set back to null, so later items fall through to the next
 * list. Plain children such as value or level always go to the blueprint itself.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.Blueprint;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class BlueprintInfoXMLParser extends XMLParser {

	/**
	 * Set when bp closes; remains null if the input held no bp element.
	 */
	public Blueprint blueprint;
	private Blueprint currentBlueprint;
	private Blueprint.Ingredient currentIngredient;
	private Blueprint.Residue currentResidue;
	private Blueprint.ResultItem currentResultItem;
	/**
	 * These lists are public but are null outside their enclosing elements, because endElement
	 * hands them to the blueprint and drops them.
	 */
	public ArrayList<Blueprint.Ingredient> ingredients;
	public ArrayList<Blueprint.Residue> residues;
	public ArrayList<Blueprint.ResultItem> resultItems;
	
	public BlueprintInfoXMLParser() {
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
        
        if(localName.equalsIgnoreCase("bp")) {
    		currentBlueprint = new Blueprint();
    		currentBlueprint.setId(atts.getValue("id"));
    	} else if(localName.equalsIgnoreCase("context")) {
			// Appends a letter for each of the I, M, O, S and A attributes that equals 1, in that
			// order. For example, I="1" and S="1" give "IS"; no matching attributes give an empty
			// string.
			String context = "";
			context += atts.getValue("I")!=null && atts.getValue("I").equals("1") ? "I" : "";
			context += atts.getValue("M")!=null && atts.getValue("M").equals("1") ? "M" : "";  
			context += atts.getValue("O")!=null && atts.getValue("O").equals("1") ? "O" : "";  
			context += atts.getValue("S")!=null && atts.getValue("S").equals("1") ? "S" : "";
			context += atts.getValue("A")!=null && atts.getValue("A").equals("1") ? "A" : "";
			
    	    // The context goes to the most specific open object: the result item first, then the
    	    // residue, the ingredient and finally the blueprint.
    	    if(currentResultItem!=null) {
    	    	currentResultItem.setContext(context);
    	    } else if(currentResidue!=null) {
    	    	currentResidue.setContext(context);
    	    } else if(currentIngredient!=null) {
    	    	currentIngredient.setContext(context);
    	    } else if(currentBlueprint!=null) {
    	    	currentBlueprint.setContext(context);
    	    }
    	} else if(localName.equalsIgnoreCase("result")) {
    		resultItems = new ArrayList<Blueprint.ResultItem>();
    	} else if(localName.equalsIgnoreCase("item")) {
    		if(ingredients!=null) {
        		currentIngredient = currentBlueprint.new Ingredient();
        	} else if(residues!=null) {
        		currentResidue = currentBlueprint.new Residue();
        	} else if(resultItems!=null) {
    			currentResultItem = currentBlueprint.new ResultItem();
    			// Gender is stored only when non-empty, and default is read only in that case; an
    			// empty default becomes "0".
    			if(atts.getValue("gender")!=null && !atts.getValue("gender").equals("")) {
    				currentResultItem.setGender(atts.getValue("gender"));
    				if(atts.getValue("default")!=null) {
    					currentResultItem.setDef(!atts.getValue("default").equals("") ? atts.getValue("default") : "0");
    				}
    			}
    		}
    	} else if(localName.equalsIgnoreCase("ingredients")) {
    		ingredients = new ArrayList<Blueprint.Ingredient>();
    	} else if(localName.equalsIgnoreCase("residue_list")) {
    		residues = new ArrayList<Blueprint.Residue>();
    	}
        
	}
	
	public void endElement(String namespaceURI, String localName, String qName) {
        super.endElement(namespaceURI, localName, qName);
        
        // bp is matched case-sensitively here, though startElement accepts any case.
        if(localName.equals("bp")) {
        	currentBlueprint.setResultItems(resultItems);
        	// Clearing resultItems ends result routing, so items of a later bp are not taken as
        	// result items until its result element opens.
        	resultItems = null;
        	blueprint = currentBlueprint;
        	currentBlueprint = null;
        } else if(localName.equalsIgnoreCase("class")) {
        	// class is checked against the ingredient, residue and result item in a different
        	// order from context, and falls back to the blueprint's own class.
        	if(currentIngredient!=null) {
        		currentIngredient.setCid(currentText);
        	} else if(currentResidue!=null) {
        		currentResidue.setCid(currentText);
        	} else if(currentResultItem!=null) {
        		currentResultItem.setCid(currentText);
        	} else if(currentBlueprint!=null) {
        		Log.d(TAG, "Setting blueprint class to " + currentText);
        		currentBlueprint.setBlueprintClass(currentText);
        	}
        } else if(localName.equalsIgnoreCase("value")) {
        	currentBlueprint.setValue(currentText);
        } else if(localName.equalsIgnoreCase("category")) {
        	currentBlueprint.setCategory(currentText);
        } else if(localName.equalsIgnoreCase("level")) {
        	currentBlueprint.setLevel(currentText);
        } else if(localName.equalsIgnoreCase("qr")) {
        	currentBlueprint.setQr(currentText);
        } else if(localName.equalsIgnoreCase("success")) {
        	currentBlueprint.setSuccess(currentText);
        } else if(localName.equalsIgnoreCase("attempts")) {
        	currentBlueprint.setAttempts(currentText);
        } else if(localName.equalsIgnoreCase("has_condition")) {
        	currentBlueprint.hasCondition(currentText.equals("1"));
        } else if(localName.equals("success_quality_constant")) {
        	currentBlueprint.setSuccessQualityConstant(Float.valueOf(currentText));
        } else if(localName.equalsIgnoreCase("result_item")) {
        	currentResultItem.setCid(currentText);
        	resultItems.add(currentResultItem);
    		currentResultItem = null;
        } else if(localName.equalsIgnoreCase("item")) {
        	if(ingredients!=null) {
        		ingredients.add(currentIngredient);
        		currentIngredient = null;
        	} else if(residues!=null) {
        		residues.add(currentResidue);
        		currentResidue = null;
        	} else if(resultItems!=null) {
    			resultItems.add(currentResultItem);
        		currentResultItem = null;
    		}
        } else if(localName.equalsIgnoreCase("amount")) {
        	// amount and storage_amount apply only to an open ingredient or residue; otherwise
        	// they are dropped.
        	if(currentIngredient!=null) {
        		currentIngredient.setAmount(currentText);
        	} else if(currentResidue!=null) {
        		currentResidue.setAmount(currentText);
        	}
        } else if(localName.equalsIgnoreCase("storage_amount")) {
        	if(currentIngredient!=null) {
        		currentIngredient.setStorageAmount(currentText);
        	} else if(currentResidue!=null) {
        		currentResidue.setStorageAmount(currentText);
        	}
        } else if(localName.equalsIgnoreCase("ingredients")) {
        	currentBlueprint.setIngredients(ingredients);
        	ingredients = null;
        } else if(localName.equalsIgnoreCase("residue_list")) {
        	currentBlueprint.setResidues(residues);
        	residues = null;
        }
        currentText = "";
	}
}
