/*
 * Holds one notification's text fields, read flag and action, plus an expanded flag that concerns
 * only its row in the list. Getters and setters pass values straight through, with no checks.
 */
package com.norrinor.eu.virtualtycoon.models;

/**
 * Plain holder for one notification. Strings start empty, the action without arguments, and the
 * row collapsed.
 */
public class NorrinorNotification {
	private String id = "";
	private String created = "";
	private String title = "";
	private String body = "";
	private boolean read = false;
	private String actionName = "";
	/**
	 * An empty array rather than null, so code can loop over the arguments of an action that has
	 * none without a null check.
	 */
	private String[] actionArgs = new String[0];
	/**
	 * Whether the row shows its body; kept for the list only.
	 */
	private boolean expanded = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String[] getActionArgs() {
		return actionArgs;
	}

	/**
	 * The array is stored as given, not copied, so later changes the caller makes show through
	 * getActionArgs.
	 */
	public void setActionArgs(String[] actionArgs) {
		this.actionArgs = actionArgs;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
