/*
 * Holds one profession's identity, category and rank standing; getters and setters pass values
 * through unchanged, with no range checks.
 */
package com.norrinor.eu.virtualtycoon.models;

/**
 * Plain holder for one profession of the avatar. Fields start empty or zero.
 */
public class Profession {
	private long id = 0;
	private String name = "";
	private String description = "";
	/**
	 * Category is kept as a number; a profession that has not been filled in reports category 0.
	 */
	private long category = 0;
	private String rank = "";
	/**
	 * A whole number here, unlike the double rankProgress of Skill, so fractional progress cannot
	 * be stored.
	 */
	private long rankProgress = 0;
	private long level = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCategory() {
		return category;
	}

	public void setCategory(long category) {
		this.category = category;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public long getRankProgress() {
		return rankProgress;
	}

	public void setRankProgress(long rankProgress) {
		this.rankProgress = rankProgress;
	}

	public long getLevel() {
		return level;
	}

	public void setLevel(long level) {
		this.level = level;
	}
}
